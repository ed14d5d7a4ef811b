/* Stand-in for the Kingdee Cosmic platform: how a shown form is opened (recorded with the shown form). */
package kd.bos.form;

public enum ShowType {
    Modal,
    InContainer,
    MainNewTabPage
}
