/* Stand-in for the Kingdee Cosmic platform: a compare operator as a filter column offers it (id, caption, group). */
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

public class CompareTypeDto {

    private final String id;
    private final LocaleString name;
    private final int groupId;

    public CompareTypeDto(String id, LocaleString name, int groupId) {
        this.id = id;
        this.name = name;
        this.groupId = groupId;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    /** 5: relative dates (today, this week...), 7: organisations, 0: the others. */
    public int getGroupId() {
        return groupId;
    }
}
