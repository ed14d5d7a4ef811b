/*
 * Identifies an attachment recognition template by id alone, so it can serve as a key when
 * attachment fields are grouped.
 */
package kd.macc.iba.data;

import java.io.Serializable;
import java.util.Objects;

/**
 * 附件识别模板，作为附件字段分组的键
 */
public class AITemplate implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Equal only for the same concrete class with equal ids. Two templates with a null id are
     * equal, and hashCode agrees with this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Objects.equals(id, ((AITemplate) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
