package ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.websocket;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Seq-stamped redo queue for messages relayed by ms_ws.
 *
 * Each payload is assigned a monotonically increasing <code>seq</code>; entries strictly after a
 * given seq can be replayed.
 *
 * This class is NOT thread-safe on its own: every mutation must happen on the serial lane owned
 * by {@link WsConnectionManager}.
 */
public class WsMessageQueue
{
    /** A queued (seq, payload) pair. */
    public static class Entry
    {
        public final long seq;

        public final String payload;

        Entry(long seq, String payload)
        {
            this.seq = seq;
            this.payload = payload;
        }
    }

    private final int capacity;

    private final ArrayDeque<Entry> entries = new ArrayDeque<>();

    private long nextSeq = 1L;

    private long droppedThrough = 0L;

    public WsMessageQueue(int capacity)
    {
        this.capacity = capacity;
    }

    /**
     * Enqueues a payload, assigns the next seq and returns it. Evicts the oldest entries when the
     * capacity is exceeded, remembering the highest evicted seq so older replays can be detected
     * as a gap (see {@link #isDropped(long)}).
     */
    public long append(String payload)
    {
        long seq = nextSeq++;
        entries.addLast(new Entry(seq, payload));
        while (entries.size() > capacity)
        {
            Entry removed = entries.pollFirst();
            if (removed != null)
            {
                droppedThrough = removed.seq;
            }
        }
        return seq;
    }

    /** Highest seq assigned so far, or 0 when nothing was enqueued yet. */
    public long getLastSeq()
    {
        return nextSeq - 1L;
    }

    public int size()
    {
        return entries.size();
    }

    /** Returns the entries strictly after <code>afterSeq</code>, in FIFO order. */
    public List<Entry> after(long afterSeq)
    {
        List<Entry> result = new ArrayList<>();
        for (Entry entry : entries)
        {
            if (entry.seq > afterSeq)
            {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * True when the caller asked to replay from a point older than what is still retained, i.e.
     * the queue overflowed and entries the caller missed were dropped.
     */
    public boolean isDropped(long afterSeq)
    {
        return afterSeq < droppedThrough;
    }

    /** Highest seq that was evicted by overflow, 0 when nothing was dropped. */
    public long getDroppedThrough()
    {
        return droppedThrough;
    }
}
