/* Stand-in for the Kingdee Cosmic platform: KScript syntax tree, base of every statement node. */
package kd.bos.kscript.dom.stmt;

public abstract class CodeStmt {
}
