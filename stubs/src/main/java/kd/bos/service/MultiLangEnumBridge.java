/* Stand-in for the Kingdee Cosmic platform: an enum constant's display text, kept with its resource id (as kd.bos.bundle.util's). */
package kd.bos.service;

public class MultiLangEnumBridge extends kd.bos.bundle.util.MultiLangEnumBridge {

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        super(description, resourceID, systemType);
    }
}
