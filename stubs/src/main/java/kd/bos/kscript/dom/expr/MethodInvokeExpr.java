/* Stand-in for the Kingdee Cosmic platform: KScript syntax tree, a call: owner.method(params), or a function call method(params) when owner is null. */
package kd.bos.kscript.dom.expr;

import java.util.List;
import java.util.stream.Collectors;

public class MethodInvokeExpr extends CodeExpr {

    public CodeExpr owner;
    public String methodName;
    public List<CodeExpr> paramList;

    public MethodInvokeExpr(CodeExpr owner, String methodName, List<CodeExpr> paramList) {
        this.owner = owner;
        this.methodName = methodName;
        this.paramList = paramList;
    }

    @Override
    public String toString() {
        String args = paramList.stream().map(String::valueOf).collect(Collectors.joining(", "));
        return (owner == null ? "" : owner + ".") + methodName + "(" + args + ")";
    }
}
