/* Stand-in for the Kingdee Cosmic platform: a tab container; the plug-in chooses the active page. */
package kd.bos.form.container;

public class Tab extends Container {

    public void activeTab(String tabKey) {
        record("activeTab", tabKey);
    }
}
