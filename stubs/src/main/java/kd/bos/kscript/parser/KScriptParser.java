/* Stand-in for the Kingdee Cosmic platform: parses KScript text into statements: expressions separated by ';', and { } blocks. */
package kd.bos.kscript.parser;

import java.util.ArrayList;
import java.util.List;

import kd.bos.kscript.dom.expr.ArrayIndexerExpr;
import kd.bos.kscript.dom.expr.BinaryOpExpr;
import kd.bos.kscript.dom.expr.CodeExpr;
import kd.bos.kscript.dom.expr.ConditionExpr;
import kd.bos.kscript.dom.expr.IdentifierExpr;
import kd.bos.kscript.dom.expr.MethodInvokeExpr;
import kd.bos.kscript.dom.expr.PrimitiveExpr;
import kd.bos.kscript.dom.expr.PropertyExpr;
import kd.bos.kscript.dom.expr.UnaryExpr;
import kd.bos.kscript.dom.stmt.BlockStmt;
import kd.bos.kscript.dom.stmt.CodeStmt;
import kd.bos.kscript.dom.stmt.ExprStmt;

// Operators by rising precedence: ?:  ||  &&  == !=  < <= > >=  + -  * / %  then prefix ! - +
public class KScriptParser {

    private static final String[][] BINARY_LEVELS = {
        {"||"}, {"&&"}, {"==", "!="}, {"<", "<=", ">", ">="}, {"+", "-"}, {"*", "/", "%"}
    };

    private final TokenList tokens;

    /** The script's top-level statements, filled by parse(). */
    public List<CodeStmt> stmtList = new ArrayList<>();

    public KScriptParser(TokenList tokens) {
        this.tokens = tokens;
    }

    /** Parses the whole script; a syntax error raises ParserException. */
    public void parse() {
        stmtList = new ArrayList<>();
        while (tokens.peek().kind != Token.Kind.EOF) {
            CodeStmt stmt = statement();
            if (stmt != null) {
                stmtList.add(stmt);
            }
        }
    }

    private CodeStmt statement() {
        if (tokens.peek().is(";")) {
            tokens.next();
            return null;
        }
        if (tokens.peek().is("{")) {
            tokens.next();
            List<CodeStmt> block = new ArrayList<>();
            while (!tokens.peek().is("}")) {
                if (tokens.peek().kind == Token.Kind.EOF) {
                    throw error("'}' expected");
                }
                CodeStmt stmt = statement();
                if (stmt != null) {
                    block.add(stmt);
                }
            }
            tokens.next();
            return new BlockStmt(block);
        }
        CodeExpr expr = expression();
        Token end = tokens.peek();
        if (end.is(";")) {
            tokens.next();
        } else if (!end.is("}") && end.kind != Token.Kind.EOF) {
            throw error("unexpected " + end);
        }
        return new ExprStmt(expr);
    }

    private CodeExpr expression() {
        CodeExpr test = binary(0);
        if (!tokens.peek().is("?")) {
            return test;
        }
        tokens.next();
        CodeExpr whenTrue = expression();
        expect(":");
        return new ConditionExpr(test, whenTrue, expression());
    }

    private CodeExpr binary(int level) {
        if (level == BINARY_LEVELS.length) {
            return unary();
        }
        CodeExpr left = binary(level + 1);
        String op;
        while ((op = operatorOf(BINARY_LEVELS[level])) != null) {
            tokens.next();
            left = new BinaryOpExpr(left, op, binary(level + 1));
        }
        return left;
    }

    private String operatorOf(String[] ops) {
        for (String op : ops) {
            if (tokens.peek().is(op)) {
                return op;
            }
        }
        return null;
    }

    private CodeExpr unary() {
        Token token = tokens.peek();
        if (token.is("!") || token.is("-") || token.is("+")) {
            tokens.next();
            return new UnaryExpr(token.text, unary());
        }
        return postfix(primary());
    }

    private CodeExpr postfix(CodeExpr expr) {
        while (true) {
            if (tokens.peek().is(".")) {
                tokens.next();
                String name = name();
                expr = tokens.peek().is("(") ? new MethodInvokeExpr(expr, name, arguments()) : new PropertyExpr(expr, name);
            } else if (tokens.peek().is("[")) {
                tokens.next();
                CodeExpr index = expression();
                expect("]");
                expr = new ArrayIndexerExpr(expr, index);
            } else {
                return expr;
            }
        }
    }

    private CodeExpr primary() {
        Token token = tokens.next();
        switch (token.kind) {
            case NUMBER:
            case STRING:
                return new PrimitiveExpr(token.value);
            case IDENT:
                if ("true".equals(token.text) || "false".equals(token.text)) {
                    return new PrimitiveExpr(Boolean.valueOf(token.text));
                }
                if ("null".equals(token.text)) {
                    return new PrimitiveExpr(null);
                }
                // name( ... ) is a function call, owner-less
                return tokens.peek().is("(") ? new MethodInvokeExpr(null, token.text, arguments()) : new IdentifierExpr(token.text);
            default:
                if (token.is("(")) {
                    CodeExpr inner = expression();
                    expect(")");
                    return inner;
                }
                throw new ParserException("unexpected " + token, token.position);
        }
    }

    private List<CodeExpr> arguments() {
        expect("(");
        List<CodeExpr> args = new ArrayList<>();
        if (!tokens.peek().is(")")) {
            args.add(expression());
            while (tokens.peek().is(",")) {
                tokens.next();
                args.add(expression());
            }
        }
        expect(")");
        return args;
    }

    private String name() {
        Token token = tokens.next();
        if (token.kind != Token.Kind.IDENT) {
            throw new ParserException("name expected, found " + token, token.position);
        }
        return token.text;
    }

    private void expect(String op) {
        Token token = tokens.next();
        if (!token.is(op)) {
            throw new ParserException("'" + op + "' expected, found " + token, token.position);
        }
    }

    private ParserException error(String message) {
        return new ParserException(message, tokens.peek().position);
    }
}
