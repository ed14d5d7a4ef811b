/* Stand-in for the Kingdee Cosmic platform: KScript syntax tree, var a = x, b = y, a statement form the expressions this code writes never hold, so the parser makes none. */
package kd.bos.kscript.dom.stmt;

import java.util.List;

public class VarDeclStmt extends CodeStmt {

    public List<VarDeclItem> varDeclList;
}
