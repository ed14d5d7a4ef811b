/* Stand-in for the Kingdee Cosmic platform: an operation run on a form's view; the event source of before/afterDoOperation. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {

    private final IFormView view;

    public FormOperate(String operateKey, OperateOption option, IFormView view) {
        super(operateKey, option);
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }
}
