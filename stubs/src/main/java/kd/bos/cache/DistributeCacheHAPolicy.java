/* Stand-in for the Kingdee Cosmic platform: high-availability flags of a distributed cache region (accepted; one process here). */
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean enable, boolean failover) {
    }
}
