/* Stand-in for the Kingdee Cosmic platform: one item of a combo field (stored value and caption). */
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String imageKey;
    private final String value;
    private final LocaleString name;
    private final boolean itemVisible;

    public ValueMapItem(String imageKey, String value, LocaleString name, boolean itemVisible) {
        this.imageKey = imageKey;
        this.value = value;
        this.name = name;
        this.itemVisible = itemVisible;
    }

    public String getImageKey() {
        return imageKey;
    }

    public boolean isItemVisible() {
        return itemVisible;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }
}
