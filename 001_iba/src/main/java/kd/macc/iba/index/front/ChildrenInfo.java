/*
 * Immutable node parsed from an index relation formula, either an index card or an operator. It
 * keeps the formula text that sits before and after it, so the formula can be rebuilt in order.
 */
package kd.macc.iba.index.front;

/**
 * 指标关系公式解析出的节点：指标卡片（card）或运算符（operator）
 */
public class ChildrenInfo {
    private String id;

    private String name;

    private String type;

    private String value;

    /**
     * 节点前的公式片段（如左括号）
     */
    private String prev;

    /**
     * 节点后的公式片段（如右括号、运算符）
     */
    private String append;

    /**
     * All six values are fixed here and there are no setters, so a changed node needs a new
     * object.
     */
    public ChildrenInfo(String id, String name, String type, String value, String prev, String append) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.value = value;
        this.prev = prev;
        this.append = append;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getPrev() {
        return prev;
    }

    public String getAppend() {
        return append;
    }
}
