/* Stand-in for the Kingdee Cosmic platform: a list is about to open one of its bills; plug-ins adjust the bill's parameter. */
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;

public class BeforeShowBillFormEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final BaseShowParameter parameter;

    public BeforeShowBillFormEvent(Object source, BaseShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    public BaseShowParameter getParameter() {
        return parameter;
    }
}
