/* Stand-in for the Kingdee Cosmic platform: KScript syntax tree, a prefix operator (!, -, +) on an expression. */
package kd.bos.kscript.dom.expr;

public class UnaryExpr extends CodeExpr {

    public String operator;
    public CodeExpr expr;

    public UnaryExpr(String operator, CodeExpr expr) {
        this.operator = operator;
        this.expr = expr;
    }

    @Override
    public String toString() {
        return operator + expr;
    }
}
