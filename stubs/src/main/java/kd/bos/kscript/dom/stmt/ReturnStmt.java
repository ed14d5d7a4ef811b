/* Stand-in for the Kingdee Cosmic platform: KScript syntax tree, return expr, a statement form the expressions this code writes never hold, so the parser makes none. */
package kd.bos.kscript.dom.stmt;

import kd.bos.kscript.dom.expr.CodeExpr;

public class ReturnStmt extends CodeStmt {

    public CodeExpr expr;
}
