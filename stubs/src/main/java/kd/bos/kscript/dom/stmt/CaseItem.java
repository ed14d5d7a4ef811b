/* Stand-in for the Kingdee Cosmic platform: KScript syntax tree, one case of a switch statement and its statements. */
package kd.bos.kscript.dom.stmt;

import java.util.List;

public class CaseItem {

    public List<CodeStmt> stmtList;
}
