/* Stand-in for the Kingdee Cosmic platform: all tokens of a script, read ahead from the lexer, with a cursor for the parser. */
package kd.bos.kscript.parser;

import java.util.ArrayList;
import java.util.List;

public class TokenList {

    private final List<Token> tokens = new ArrayList<>();
    private int index;

    public TokenList(Lexer lexer) {
        Token token;
        do {
            token = lexer.next();
            tokens.add(token);
        } while (token.kind != Token.Kind.EOF);
    }

    /** The current token (the last one is always EOF). */
    public Token peek() {
        return tokens.get(index);
    }

    public Token next() {
        Token token = tokens.get(index);
        if (index < tokens.size() - 1) {
            index++;
        }
        return token;
    }
}
