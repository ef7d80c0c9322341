package smx.tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import smx.tracker.event.EventListenerList;

/**
 * Base of MeasureThread and VideoThread. Each started transfer gets a daemon thread that reads
 * records from the driver, keeps them for the blocking reads and fires one event per read.
 * Listeners are called without holding this object's lock, so they may read or stop.
 */
abstract class RecordThread
{
    RecordThread(TrackerInterface trackerIntf, EventListenerList listenerList)
    {
        this.trackerIntf = trackerIntf;
        dataListenerList = listenerList;
    }

    public synchronized boolean isBusy()
    {
        return busy;
    }

    public synchronized int recordsAvailable()
    {
        return records.size();
    }

    protected synchronized void start(String name)
    {
        // Records of an earlier transfer are dropped before the new one begins.
        records.clear();
        busy = true;
        // The new session number lets a thread of an earlier transfer, still blocked in a driver
        // read, see that it is stale and end without keeping its records.
        final int mySession = ++session;
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                readUntilStopped(mySession);
            }
        }, name);
        // A daemon thread does not keep the JVM alive when a transfer is never stopped.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Kept records are dropped; waiting readers fail. A driver read still running ends its thread
     * when it returns.
     */
    protected synchronized void stop()
    {
        busy = false;
        records.clear();
        // Wakes readers blocked in take and a reader thread waiting between reads, so both see
        // busy is false.
        notifyAll();
    }

    /**
     * Returns once a driver read still running has returned, for a stop that closes the driver's
     * streams after this; a reader thread busy with its listeners is not waited for.
     */
    protected synchronized void awaitRead()
    {
        while(reading)
        {
            try
            {
                // An interrupt is ignored; the loop keeps waiting until the driver read returns.
                wait();
            }
            catch(InterruptedException e)
            {
            }
        }
    }

    public synchronized void freezeEvents()
    {
        eventsFrozen = true;
    }

    public synchronized void unfreezeEvents()
    {
        eventsFrozen = false;
        notifyAll();
    }

    public synchronized void updateListeners(EventListenerList listenerList)
    {
        dataListenerList = listenerList;
    }

    /** Reads the next records of the running transfer from the driver. */
    protected abstract Object[] read() throws TrackerException;

    /** Tells the listeners of this kind of data that records were kept. */
    protected abstract void fire(Object[] listeners);

    /**
     * Reads until the transfer it was started for is stopped. A failed read, or one that finds
     * nothing, is retried after 100 ms; the driver refuses reads once it has been told to stop.
     */
    private void readUntilStopped(int mySession)
    {
        while(true)
        {
            synchronized(this)
            {
                if(!busy || mySession != session)
                    return;
                // Set under the lock, so awaitRead waits for this driver read to return.
                reading = true;
            }
            Object[] data = null;
            try
            {
                // Any failure of the driver read leaves data null, which is handled below as an
                // empty read.
                data = read();
            }
            catch(Exception e)
            {
            }
            Object[] listeners;
            synchronized(this)
            {
                reading = false;
                // Releases a stop blocked in awaitRead as soon as the driver read has returned.
                notifyAll();
                try
                {
                    if(busy && mySession == session && data == null)
                        wait(100);
                    // While events are frozen, the records of this read are held back, neither
                    // kept nor fired, until unfreezeEvents, stop or a restart.
                    while(busy && mySession == session && eventsFrozen)
                        wait();
                }
                catch(InterruptedException e)
                {
                }
                if(!busy || mySession != session)
                    return;
                if(data == null)
                    continue;
                records.addAll(Arrays.asList(data));
                notifyAll();
                // The listener array is taken under the lock, and fire runs after it is released.
                listeners = dataListenerList.getListenerList();
            }
            try
            {
                fire(listeners);
            }
            catch(RuntimeException e)
            {
                // A listener failure is printed, and the thread keeps reading.
                PrintException.print(e);
            }
        }
    }

    protected TrackerInterface trackerIntf;
    private EventListenerList dataListenerList;
    private boolean eventsFrozen = false;
    private boolean reading = false;
    protected boolean busy = false;
    protected int session = 0;
    protected List<Object> records = new ArrayList<Object>();
}
