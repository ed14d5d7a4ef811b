/* Stand-in for the Kingdee Cosmic platform: KScript syntax tree, do { ... } while (test), a statement form the expressions this code writes never hold, so the parser makes none. */
package kd.bos.kscript.dom.stmt;

import java.util.List;

import kd.bos.kscript.dom.expr.CodeExpr;

public class DoStmt extends CodeStmt {

    public CodeExpr testExpr;
    public List<CodeStmt> stmtList;
}
