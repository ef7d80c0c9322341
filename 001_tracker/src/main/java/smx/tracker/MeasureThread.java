package smx.tracker;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import smx.tracker.event.BkndMeasureDataEvent;
import smx.tracker.event.BkndMeasureDataListener;
import smx.tracker.event.EventListenerList;
import smx.tracker.event.FactoryBkndMeasureDataListener;
import smx.tracker.event.MeasureDataEvent;
import smx.tracker.event.MeasureDataListener;

/**
 * Keeps the records of one measurement slot: foreground, background or factory background. Each
 * started measurement gets a daemon thread that reads the records from the driver in blocks of
 * the event rate, keeps them for readData/readPointData and fires one data event per block.
 * Listeners are called without holding this object's lock, so they may read or stop.
 */
class MeasureThread implements Runnable
{
    MeasureThread(TrackerInterface trackerIntf, boolean bkndMode, boolean factoryMode, EventListenerList listenerList)
    {
        this.trackerIntf = trackerIntf;
        this.bkndMode = bkndMode;
        this.factoryMode = factoryMode;
        dataListenerList = listenerList;
    }

    public synchronized boolean isBusy()
    {
        return busy;
    }

    public synchronized int type()
    {
        return type;
    }

    public synchronized int recordsAvailable()
    {
        return records.size();
    }

    /**
     * args: [0] measurement type (Integer, CommandThread.GENERAL_MEASUREMENT or
     * POINT_MEASUREMENT), [1] event rate (Integer), the records read per event.
     */
    public synchronized void startMeasurements(Object[] args)
    {
        type = ((Integer) args[0]).intValue();
        eventRate = ((Integer) args[1]).intValue();
        records.clear();
        busy = true;
        session++;
        Thread thread = new Thread(this, "Measure Thread");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Kept records are dropped; waiting readers get IOException. A driver read still running ends
     * its thread when it returns.
     */
    public synchronized void stopMeasurements()
    {
        busy = false;
        records.clear();
        notifyAll();
    }

    public void shutdown()
    {
        stopMeasurements();
    }

    public MeasureData[] readData(int count) throws IOException
    {
        return (MeasureData[]) take(count, CommandThread.GENERAL_MEASUREMENT, new MeasureData[count]);
    }

    public MeasurePointData[] readPointData(int count) throws IOException
    {
        return (MeasurePointData[]) take(count, CommandThread.POINT_MEASUREMENT, new MeasurePointData[count]);
    }

    /**
     * Waits until count records are kept and moves the oldest into data. Fails when no
     * measurement of the wanted type runs, or it stops while waiting.
     */
    private synchronized Object[] take(int count, int wantedType, Object[] data) throws IOException
    {
        int mySession = session;
        while(busy && mySession == session && type == wantedType && records.size() < count)
        {
            try
            {
                wait();
            }
            catch(InterruptedException e)
            {
                throw new InterruptedIOException();
            }
        }
        if(!busy || mySession != session || type != wantedType)
            throw new IOException("No matching measurement in progress");
        List<Object> oldest = records.subList(0, count);
        oldest.toArray(data);
        oldest.clear();
        return data;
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

    private Object[] readRecords(int measureType, int count) throws TrackerException
    {
        if(measureType == CommandThread.POINT_MEASUREMENT)
        {
            if(factoryMode)
                return trackerIntf.readFactoryBkndMeasurePointData(count);
            if(bkndMode)
                return trackerIntf.readBkndMeasurePointData(count);
            return trackerIntf.readMeasurePointData(count);
        }
        if(factoryMode)
            return trackerIntf.readFactoryBkndMeasureData(count);
        if(bkndMode)
            return trackerIntf.readBkndMeasureData(count);
        return trackerIntf.readMeasureData(count);
    }

    /**
     * Reads blocks until the measurement it was started for is stopped. A failed read is retried
     * after 100 ms; the driver refuses reads once it has been told to stop.
     */
    public void run()
    {
        int mySession;
        int measureType;
        int count;
        synchronized(this)
        {
            mySession = session;
            measureType = type;
            count = eventRate;
        }
        while(true)
        {
            Object[] data = null;
            try
            {
                data = readRecords(measureType, count);
            }
            catch(Exception e)
            {
            }
            Object[] listeners;
            synchronized(this)
            {
                try
                {
                    if(busy && mySession == session && data == null)
                        wait(100);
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
                listeners = dataListenerList.getListenerList();
            }
            fireData(listeners);
        }
    }

    private void fireData(Object[] listeners)
    {
        try
        {
            if(factoryMode)
            {
                BkndMeasureDataEvent event = new BkndMeasureDataEvent(this);
                for(int i = 0; i < listeners.length; i += 2)
                    if(listeners[i] == FactoryBkndMeasureDataListener.class)
                        ((FactoryBkndMeasureDataListener) listeners[i + 1]).dataAvailable(event);
            }
            else if(bkndMode)
            {
                BkndMeasureDataEvent event = new BkndMeasureDataEvent(this);
                for(int i = 0; i < listeners.length; i += 2)
                    if(listeners[i] == BkndMeasureDataListener.class)
                        ((BkndMeasureDataListener) listeners[i + 1]).dataAvailable(event);
            }
            else
            {
                MeasureDataEvent event = new MeasureDataEvent(this);
                for(int i = 0; i < listeners.length; i += 2)
                    if(listeners[i] == MeasureDataListener.class)
                        ((MeasureDataListener) listeners[i + 1]).dataAvailable(event);
            }
        }
        catch(RuntimeException e)
        {
            PrintException.print(e);
        }
    }

    private TrackerInterface trackerIntf;
    private boolean bkndMode;
    private boolean factoryMode;
    private EventListenerList dataListenerList;
    private boolean eventsFrozen = false;
    private boolean busy = false;
    private int type = CommandThread.GENERAL_MEASUREMENT;
    private int eventRate = 1;
    private int session = 0;
    private List<Object> records = new ArrayList<Object>();
}
