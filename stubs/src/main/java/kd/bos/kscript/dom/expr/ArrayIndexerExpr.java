/* Stand-in for the Kingdee Cosmic platform: KScript syntax tree, target[index]. */
package kd.bos.kscript.dom.expr;

public class ArrayIndexerExpr extends CodeExpr {

    public CodeExpr targetObjExpr;
    public CodeExpr indexExpr;

    public ArrayIndexerExpr(CodeExpr targetObjExpr, CodeExpr indexExpr) {
        this.targetObjExpr = targetObjExpr;
        this.indexExpr = indexExpr;
    }

    @Override
    public String toString() {
        return targetObjExpr + "[" + indexExpr + "]";
    }
}
