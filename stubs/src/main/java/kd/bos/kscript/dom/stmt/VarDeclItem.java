/* Stand-in for the Kingdee Cosmic platform: KScript syntax tree, one declared variable of a var statement (its initial value). */
package kd.bos.kscript.dom.stmt;

import kd.bos.kscript.dom.expr.CodeExpr;

public class VarDeclItem {

    public CodeExpr initExpr;
}
