/*
 * Checks how the message queue cache reads under one session key. Messages come out in the order
 * they were added, a read past the last one answers null, and the "<end>" marker is not consumed.
 * Loading an empty JSON object before each test empties all cached data.
 */
package kd.macc.iba.diagnosis.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.StandinData;

class DistributedMsgQueueCacheTest {

    private static final String KEY = "COSMIC_MSG_session1";

    @BeforeEach
    void emptyCaches() {
        StandinData.load(new JSONObject());
    }

    @Test
    void readerTakesMessagesInOrderAndStopsOnTheEndMarker() {
        assertNull(DistributedMsgQueueCache.getQueue(KEY));

        DistributedMsgQueueCache.addQueue(KEY, "first");
        DistributedMsgQueueCache.addQueue(KEY, "second");
        assertEquals("first", DistributedMsgQueueCache.getQueue(KEY));
        assertEquals("second", DistributedMsgQueueCache.getQueue(KEY));
        // nothing new yet: the reader waits
        assertNull(DistributedMsgQueueCache.getQueue(KEY));

        DistributedMsgQueueCache.addQueue(KEY, "<end>");
        assertEquals("<end>", DistributedMsgQueueCache.getQueue(KEY));
        // the marker is not consumed: every later read sees the end again
        assertEquals("<end>", DistributedMsgQueueCache.getQueue(KEY));
        // Reads leave the entries in place: all three stored messages, the marker included, still
        // count toward the size.
        assertEquals(3, DistributedMsgQueueCache.getQueueSize(KEY));

        // After remove, the key behaves as if it was never used: reads answer null and the size is
        // zero.
        DistributedMsgQueueCache.remove(KEY);
        assertNull(DistributedMsgQueueCache.getQueue(KEY));
        assertEquals(0, DistributedMsgQueueCache.getQueueSize(KEY));
    }
}
