/* Stand-in for the Kingdee Cosmic platform: the view of a list form: the values chosen in its filter panel. */
package kd.bos.mvc.list;

import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.FormShowParameter;
import kd.bos.standin.form.FormLayout;
import kd.bos.standin.form.FormView;

public class ListView extends FormView {

    private final ControlFilters controlFilters = new ControlFilters();

    public ListView(FormLayout layout, FormShowParameter parameter, FormView parent) {
        super(layout, parameter, parent);
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }
}
