/* Stand-in for the Kingdee Cosmic platform: the kind of a confirm box (recorded with it). */
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
