/* Stand-in for the Kingdee Cosmic platform: the buttons a confirm box offers (recorded with it). */
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel,
    YesNo
}
