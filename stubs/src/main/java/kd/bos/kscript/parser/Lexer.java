/* Stand-in for the Kingdee Cosmic platform: splits KScript text into tokens (names, numbers, quoted strings, operators). */
package kd.bos.kscript.parser;

import java.math.BigDecimal;

public class Lexer {

    // Longest first, so "&&" is read before "&" would be tried.
    private static final String[] OPERATORS = {
        "&&", "||", "==", "!=", "<=", ">=",
        "(", ")", "[", "]", "{", "}", ".", ",", ";", "?", ":", "!", "+", "-", "*", "/", "%", "<", ">"
    };

    private final String text;
    private int pos;

    public Lexer(String script) {
        this.text = script == null ? "" : script;
    }

    /** The next token; an EOF token once the text is used up. */
    public Token next() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        int start = pos;
        if (pos >= text.length()) {
            return new Token(Token.Kind.EOF, "", null, start);
        }
        char c = text.charAt(pos);
        if (Character.isJavaIdentifierStart(c)) {
            while (pos < text.length() && Character.isJavaIdentifierPart(text.charAt(pos))) {
                pos++;
            }
            return new Token(Token.Kind.IDENT, text.substring(start, pos), null, start);
        }
        if (Character.isDigit(c)) {
            return number(start);
        }
        if (c == '"' || c == '\'') {
            return string(start, c);
        }
        for (String op : OPERATORS) {
            if (text.startsWith(op, pos)) {
                pos += op.length();
                return new Token(Token.Kind.OP, op, null, start);
            }
        }
        throw new ParserException("unexpected character '" + c + "'", start);
    }

    private Token number(int start) {
        while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
            pos++;
        }
        if (pos + 1 < text.length() && text.charAt(pos) == '.' && Character.isDigit(text.charAt(pos + 1))) {
            pos++;
            while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                pos++;
            }
        }
        String digits = text.substring(start, pos);
        Object value;
        if (digits.indexOf('.') >= 0) {
            value = new BigDecimal(digits);
        } else if (digits.length() < 10) {
            value = Integer.valueOf(digits);
        } else if (digits.length() < 19) {
            value = Long.valueOf(digits);
        } else {
            value = new BigDecimal(digits);
        }
        return new Token(Token.Kind.NUMBER, digits, value, start);
    }

    private Token string(int start, char quote) {
        StringBuilder value = new StringBuilder();
        pos++;
        while (pos < text.length() && text.charAt(pos) != quote) {
            char c = text.charAt(pos++);
            if (c == '\\' && pos < text.length()) {
                char e = text.charAt(pos++);
                value.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e);
            } else {
                value.append(c);
            }
        }
        if (pos >= text.length()) {
            throw new ParserException("unterminated string", start);
        }
        pos++;
        return new Token(Token.Kind.STRING, text.substring(start, pos), value.toString(), start);
    }
}
