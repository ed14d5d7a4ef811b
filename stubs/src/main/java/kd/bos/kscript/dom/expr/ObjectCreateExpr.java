/* Stand-in for the Kingdee Cosmic platform: KScript syntax tree, new Type(params) {init}; the expressions this code writes hold none, so the parser makes none. */
package kd.bos.kscript.dom.expr;

import java.util.List;

public class ObjectCreateExpr extends CodeExpr {

    public List<CodeExpr> paramList;
    public List<CodeExpr> initExprList;
}
