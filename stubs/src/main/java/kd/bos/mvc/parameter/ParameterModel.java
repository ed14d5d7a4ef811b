/* Stand-in for the Kingdee Cosmic platform: the data model of an app parameter form, for one org. */
package kd.bos.mvc.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.standin.form.FormModel;
import kd.bos.standin.form.FormView;

public class ParameterModel extends FormModel {

    private final Long orgId;

    public ParameterModel(MainEntityType entityType, DynamicObject dataEntity, FormView view, Long orgId) {
        super(entityType, dataEntity, view);
        this.orgId = orgId;
    }

    public Long getOrgId() {
        return orgId;
    }
}
