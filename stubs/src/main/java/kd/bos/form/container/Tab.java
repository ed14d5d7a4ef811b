/* Stand-in for the Kingdee Cosmic platform: a tab container; the plug-in chooses the active page. */
package kd.bos.form.container;

public class Tab extends Container {

    private String activeTab;

    public void activeTab(String tabKey) {
        activeTab = tabKey;
        record("activeTab", tabKey);
    }

    public String getActiveTab() {
        return activeTab;
    }
}
