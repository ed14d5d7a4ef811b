/* Stand-in for the Kingdee Cosmic platform: background tasks, run at once in the calling thread so runs are repeatable. */
package kd.bos.threads;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ThreadPools {

    private static final Log LOG = LogFactory.getLog(ThreadPools.class);

    private ThreadPools() {
    }

    public static void executeOnce(String name, Runnable task) {
        // A pool thread's failure does not reach the caller; it is only logged.
        try {
            task.run();
        } catch (RuntimeException e) {
            LOG.error("task " + name + " failed", e);
        }
    }
}
