/* Stand-in for the Kingdee Cosmic platform: an operation run on a form; the event source of before/afterDoOperation. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
