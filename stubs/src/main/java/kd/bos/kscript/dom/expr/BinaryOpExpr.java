/* Stand-in for the Kingdee Cosmic platform: KScript syntax tree, left operator right (arithmetic, comparison, && and ||). */
package kd.bos.kscript.dom.expr;

public class BinaryOpExpr extends CodeExpr {

    public CodeExpr left;
    public String operator;
    public CodeExpr right;

    public BinaryOpExpr(CodeExpr left, String operator, CodeExpr right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    @Override
    public String toString() {
        return "(" + left + " " + operator + " " + right + ")";
    }
}
