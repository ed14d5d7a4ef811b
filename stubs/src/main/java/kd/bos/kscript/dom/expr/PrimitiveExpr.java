/* Stand-in for the Kingdee Cosmic platform: KScript syntax tree, a literal: string, number, true/false or null. */
package kd.bos.kscript.dom.expr;

import com.alibaba.fastjson.JSON;

public class PrimitiveExpr extends CodeExpr {

    public Object value;

    public PrimitiveExpr(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value instanceof String ? JSON.toJSONString(value) : String.valueOf(value);
    }
}
