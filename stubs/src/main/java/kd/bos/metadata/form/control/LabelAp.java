/* Stand-in for the Kingdee Cosmic platform: the design of a label built at run time. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {

    @Override
    protected String getType() {
        return "label";
    }
}
