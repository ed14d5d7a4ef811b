/* Stand-in for the Kingdee Cosmic platform: KScript syntax tree, if / else if / else, a statement form the expressions this code writes never hold, so the parser makes none. */
package kd.bos.kscript.dom.stmt;

import java.util.List;

import kd.bos.kscript.dom.expr.CodeExpr;

public class IfStmt extends CodeStmt {

    public CodeExpr testExpr;
    public List<CodeStmt> trueStmtList;
    public List<CodeStmt> elseIfList;
    public List<CodeStmt> elseStmtList;
}
