/*
 * Runs one measurement slot on top of RecordThread. startMeasurements sets the type and block size
 * under this object's lock and starts a new session. The base reader thread then calls read(),
 * which pulls eventRate records of that type through the matching driver call, keeps them and
 * calls fire(). Callers drain the kept records with readData or readPointData, which block in take
 * until enough records exist. They fail once the session ends or is replaced, or once the type no
 * longer matches. The two mode flags are fixed at construction and choose both the driver call and
 * the listener class.
 */
package smx.tracker;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;

import smx.tracker.event.BkndMeasureDataEvent;
import smx.tracker.event.BkndMeasureDataListener;
import smx.tracker.event.EventListenerList;
import smx.tracker.event.FactoryBkndMeasureDataListener;
import smx.tracker.event.MeasureDataEvent;
import smx.tracker.event.MeasureDataListener;

/**
 * Keeps the records of one measurement slot: foreground, background or factory background. Its
 * thread reads the records from the driver in blocks of the event rate, keeps them for
 * readData/readPointData and fires one data event per block.
 */
class MeasureThread extends RecordThread
{
    /**
     * When both flags are true, factoryMode wins, in readRecords and in fire alike.
     */
    MeasureThread(TrackerInterface trackerIntf, boolean bkndMode, boolean factoryMode, EventListenerList listenerList)
    {
        super(trackerIntf, listenerList);
        this.bkndMode = bkndMode;
        this.factoryMode = factoryMode;
    }

    public synchronized int type()
    {
        return type;
    }

    /**
     * args: [0] measurement type (Integer, CommandThread.GENERAL_MEASUREMENT or
     * POINT_MEASUREMENT), [1] event rate (Integer), the records read per event.
     */
    public synchronized void startMeasurements(Object[] args)
    {
        // args must hold two Integers, or the casts throw before any session starts. Both fields
        // are set before start, and read() takes this lock, so the new thread's first driver call
        // sees them.
        type = ((Integer) args[0]).intValue();
        eventRate = ((Integer) args[1]).intValue();
        start("Measure Thread");
    }

    public void stopMeasurements()
    {
        stop();
    }

    public void shutdown()
    {
        stopMeasurements();
    }

    public MeasureData[] readData(int count) throws IOException
    {
        // The array is sized to count. A count of 0 returns an empty array at once while a general
        // measurement runs, and a negative count throws NegativeArraySizeException.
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
        // Keeping the session number means a stop and a new start during the wait make this reader
        // fail instead of taking records from the new run.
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
        // Checked again after the loop because any of these conditions can end the wait. Only
        // records.size() >= count with the same running session and type gets past here.
        if(!busy || mySession != session || type != wantedType)
            throw new IOException("No matching measurement in progress");
        // The subList is a view: toArray copies the oldest count records and clear removes them,
        // so the rest move to the front. For example, with 5 kept and count 3, records 0 to 2 are
        // returned and 2 remain.
        List<Object> oldest = records.subList(0, count);
        oldest.toArray(data);
        oldest.clear();
        return data;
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

    protected Object[] read() throws TrackerException
    {
        int measureType, count;
        // Type and rate are read together under the lock so the driver call gets a matching pair.
        // The call itself runs unlocked, so take and stop are not held up by it.
        synchronized(this)
        {
            measureType = type;
            count = eventRate;
        }
        return readRecords(measureType, count);
    }

    /**
     * Listeners come as class/listener pairs at even/odd indices. The factory mode also sends a
     * BkndMeasureDataEvent, but only to FactoryBkndMeasureDataListener instances.
     */
    protected void fire(Object[] listeners)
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

    private boolean bkndMode;
    private boolean factoryMode;
    private int type = CommandThread.GENERAL_MEASUREMENT;
    private int eventRate = 1;
}
