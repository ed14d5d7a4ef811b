/* Stand-in for the Kingdee Cosmic platform: KScript syntax tree, for (init; test; increment) { ... }, a statement form the expressions this code writes never hold, so the parser makes none. */
package kd.bos.kscript.dom.stmt;

import java.util.List;

import kd.bos.kscript.dom.expr.CodeExpr;

public class ForStmt extends CodeStmt {

    public CodeStmt initStmt;
    public CodeExpr testExpr;
    public CodeStmt incrementStmt;
    public List<CodeStmt> stmtList;
}
