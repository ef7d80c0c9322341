package smx.utility;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.LinkedList;

/**
 * Bounded queue of Object[] messages passed between threads. send never blocks: it fails with an
 * IOException when the queue is full or closed. receive and browse wait for a message; once the
 * queue is closed they still hand out what is left and then fail.
 */
public class ThreadComm
{
    /**
     * A capacity of 0 or less makes every send fail with "ThreadComm full".
     */
    private final int capacity;
    private final LinkedList<Object[]> messages = new LinkedList<Object[]>();
    /**
     * Kept index for index with messages, so both always change together.
     */
    private final LinkedList<Integer> priorities = new LinkedList<Integer>();
    private boolean closed = false;

    /**
     * Holds one message, so isFull() tells that a message is waiting.
     */
    public ThreadComm()
    {
        this(1);
    }

    public ThreadComm(int capacity)
    {
        this.capacity = capacity;
    }

    public void send(Object[] data) throws IOException
    {
        send(data, 0);
    }

    /**
     * The message goes ahead of every queued message with a lower priority; send(data) uses 0.
     */
    public synchronized void send(Object[] data, int priority) throws IOException
    {
        if(closed)
            throw new IOException("ThreadComm closed");
        if(messages.size() >= capacity)
            throw new IOException("ThreadComm full");
        // Scans back past lower priorities only, so equal priorities stay in arrival order; with
        // [5, 0, 0] queued, priority 3 goes at index 1 and priority 0 at the end.
        int i = priorities.size();
        while(i > 0 && priorities.get(i - 1) < priority)
            i--;
        messages.add(i, data);
        priorities.add(i, priority);
        notifyAll();
    }

    /**
     * Takes the first message, waiting as long as needed.
     */
    public Object[] receive() throws IOException
    {
        return take(-1, true);
    }

    /**
     * Takes the first message, waiting at most timeout ms; then InterruptedIOException.
     */
    public Object[] receive(int timeout) throws IOException
    {
        return take(timeout, true);
    }

    /**
     * Waits like receive() but leaves the message queued.
     */
    public Object[] browse() throws IOException
    {
        return take(-1, false);
    }

    private synchronized Object[] take(long timeout, boolean remove) throws IOException
    {
        // With timeout -1, end is never used; remaining stays 0 and wait(0) waits with no limit.
        long end = System.currentTimeMillis() + timeout;
        while(messages.isEmpty())
        {
            // Closed is checked only when empty, so messages queued before close are still handed
            // out.
            if(closed)
                throw new IOException("ThreadComm closed");
            long remaining = 0;
            if(timeout >= 0)
            {
                remaining = end - System.currentTimeMillis();
                // receive(0) on an empty queue fails here at once.
                if(remaining <= 0)
                    throw new InterruptedIOException("ThreadComm receive timed out");
            }
            try
            {
                wait(remaining);
            }
            catch(InterruptedException e)
            {
                throw new InterruptedIOException("ThreadComm wait interrupted");
            }
        }
        // browse returns the queued array itself; the next receive returns the same object.
        if(!remove)
            return messages.getFirst();
        priorities.removeFirst();
        return messages.removeFirst();
    }

    public synchronized boolean isEmpty()
    {
        return messages.isEmpty();
    }

    public synchronized boolean isFull()
    {
        return messages.size() >= capacity;
    }

    /**
     * Discards every queued message.
     */
    public synchronized void flush()
    {
        messages.clear();
        priorities.clear();
    }

    /**
     * Refuses further sends and wakes every waiting receiver.
     */
    public synchronized void close()
    {
        closed = true;
        notifyAll();
    }
}
