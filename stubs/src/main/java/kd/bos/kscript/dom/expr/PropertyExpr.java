/* Stand-in for the Kingdee Cosmic platform: KScript syntax tree, owner.name (a dotted property path). */
package kd.bos.kscript.dom.expr;

public class PropertyExpr extends CodeExpr {

    public CodeExpr owner;
    public String name;

    public PropertyExpr(CodeExpr owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    @Override
    public String toString() {
        return owner + "." + name;
    }
}
