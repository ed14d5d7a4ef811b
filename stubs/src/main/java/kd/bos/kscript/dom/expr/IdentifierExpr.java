/* Stand-in for the Kingdee Cosmic platform: KScript syntax tree, a bare name (a variable). */
package kd.bos.kscript.dom.expr;

public class IdentifierExpr extends CodeExpr {

    public String value;

    public IdentifierExpr(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
