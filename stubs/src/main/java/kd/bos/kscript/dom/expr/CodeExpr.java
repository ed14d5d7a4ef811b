/* Stand-in for the Kingdee Cosmic platform: KScript syntax tree, base of every expression node; toString gives the node back as script text. */
package kd.bos.kscript.dom.expr;

public abstract class CodeExpr {
}
