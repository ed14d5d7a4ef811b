/* Stand-in for the Kingdee Cosmic platform: base of a bill (entity edit form) plug-in. */
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
