/* Stand-in for the Kingdee Cosmic platform: KScript syntax tree, a comma-separated expression list (a, b), a statement form the expressions this code writes never hold, so the parser makes none. */
package kd.bos.kscript.dom.stmt;

import java.util.List;

import kd.bos.kscript.dom.expr.CodeExpr;

public class ExprListStmt extends CodeStmt {

    public List<CodeExpr> exprList;
}
