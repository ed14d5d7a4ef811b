/*
 * Index details sent to the front end. id, name and the sub-index flag are fixed at construction,
 * and only value can be replaced later.
 */
package kd.macc.iba.index.front;

/**
 * 发送给前端的指标信息
 */
public class IndexInfo {
    private String id;

    private String name;

    private String value;

    /**
     * 是否子指标（顶格指标为 false）
     */
    private boolean isSub;

    public IndexInfo(String id, String name, String value, boolean isSub) {
        this.id = id;
        this.name = name;
        this.value = value;
        this.isSub = isSub;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * The only setter, so a refreshed value updates this object in place.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public boolean isSub() {
        return isSub;
    }
}
