/* Stand-in for the Kingdee Cosmic platform: whether an entity (form) number is known to the run. */
package kd.bos.metadata.dao;

import kd.bos.standin.data.Metadata;

public final class MetadataDao {

    private MetadataDao() {
    }

    public static boolean checkNumber(String number) {
        return Metadata.exists(number);
    }
}
