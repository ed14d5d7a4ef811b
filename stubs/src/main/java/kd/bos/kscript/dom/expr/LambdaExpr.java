/* Stand-in for the Kingdee Cosmic platform: KScript syntax tree, a lambda (params => expr); the expressions this code writes hold none, so the parser makes none. */
package kd.bos.kscript.dom.expr;

import java.util.List;

public class LambdaExpr extends CodeExpr {

    public List<CodeExpr> paramList;
    public CodeExpr expr;
}
