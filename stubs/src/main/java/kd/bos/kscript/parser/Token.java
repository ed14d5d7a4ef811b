/* Stand-in for the Kingdee Cosmic platform: one KScript token (kind, source text, literal value, position). */
package kd.bos.kscript.parser;

public class Token {

    public enum Kind { IDENT, NUMBER, STRING, OP, EOF }

    public final Kind kind;
    public final String text;
    public final Object value;
    public final int position;

    public Token(Kind kind, String text, Object value, int position) {
        this.kind = kind;
        this.text = text;
        this.value = value;
        this.position = position;
    }

    public boolean is(String op) {
        return kind == Kind.OP && text.equals(op);
    }

    @Override
    public String toString() {
        return kind == Kind.EOF ? "end of script" : "'" + text + "'";
    }
}
