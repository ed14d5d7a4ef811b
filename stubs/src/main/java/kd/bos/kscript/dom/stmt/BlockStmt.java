/* Stand-in for the Kingdee Cosmic platform: KScript syntax tree, a braced block { ... }. */
package kd.bos.kscript.dom.stmt;

import java.util.List;

public class BlockStmt extends CodeStmt {

    public List<CodeStmt> stmtList;

    public BlockStmt(List<CodeStmt> stmtList) {
        this.stmtList = stmtList;
    }
}
