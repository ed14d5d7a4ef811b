/* Stand-in for the Kingdee Cosmic platform: the GAI platform's queued asynchronous callbacks, which the host runner delivers after each step. */
package kd.bos.standin;

import java.util.ArrayDeque;
import java.util.Deque;

public final class Callbacks {

    // a callback may queue further ones (a stream, a next task); a run that never settles stops here
    private static final int MAX_DELIVERIES = 500;
    private static final Deque<Runnable> QUEUE = new ArrayDeque<>();

    static {
        StandinData.onLoad(Callbacks::clear);
    }

    private Callbacks() {
    }

    public static synchronized void queue(Runnable callback) {
        QUEUE.add(callback);
    }

    /** Delivers every queued callback, and those they queue, in order; answers how many were delivered. */
    public static int deliverAll() {
        int delivered = 0;
        Runnable next;
        while (delivered < MAX_DELIVERIES && (next = poll()) != null) {
            next.run();
            delivered++;
        }
        return delivered;
    }

    private static synchronized Runnable poll() {
        return QUEUE.poll();
    }

    private static synchronized void clear() {
        QUEUE.clear();
    }
}
