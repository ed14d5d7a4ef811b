/* Stand-in for the Kingdee Cosmic platform: the type of an entry nested in another entry. */
package kd.bos.entity;

public class SubEntryType extends EntityType {

    public SubEntryType(String name) {
        super(name);
    }
}
