/*
 * Runs a daemon thread that reads asynchronous messages from the tracker interface and sends them
 * by type to diagnostic, status, alarm, change and probe-button listeners. startAsync and shutdown
 * steer the loop through Boolean tokens in startStop. stopAsync raises a flag and waits on
 * threadSuspendLock for the worker to signal from the top of its loop. While events are frozen,
 * every fire method waits on this object's monitor until unfreezeEvents. When the worker exits it
 * releases both lock flags so that waiting callers return.
 */
package smx.tracker;

import java.io.IOException;

import smx.tracker.event.AlarmEvent;
import smx.tracker.event.AlarmListener;
import smx.tracker.event.ChangeEvent;
import smx.tracker.event.ChangeListener;
import smx.tracker.event.DiagnosticEvent;
import smx.tracker.event.DiagnosticListener;
import smx.tracker.event.EventListenerList;
import smx.tracker.event.ProbeButtonEvent;
import smx.tracker.event.ProbeButtonListener;
import smx.tracker.event.StatusEvent;
import smx.tracker.event.StatusListener;
import smx.utility.ThreadComm;

/**
 * This class is responsible for asynchronous messages from the tracker.
 */

class AsyncThread implements Runnable
{
    /**
     * The exit flag is set to 0 before the thread starts, so waitTillShutDown waits only while the
     * worker has not yet reached releaseAllLocks; as a daemon, the thread does not keep the JVM
     * alive.
     */
    AsyncThread(TrackerInterface trackerIntf, EventListenerList listenerList)
    {
        this.trackerIntf = trackerIntf;
        asyncListenerList = listenerList;

        threadExitLock[0] = 0;
        thread = new Thread(this, "Async Thread");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Checks the asynchronous messages queue
     */
    public boolean isBusy()
    {
        return startStop.isFull();
    }

    /**
     * Resume async activity
     */
    public void startAsync()
    {
        synchronized(threadSuspendLock) // A suspend that stopAsync did not wait for is spent
        {
            // Clearing the flag before sending means the next stopAsync waits for a new suspend
            // instead of returning on the old flag.
            threadSuspendLock[0] = 0;
        }
        try
        {
            startStop.send(new Boolean[] { new Boolean(true) });
        }
        catch(IOException e)
        {
            PrintException.print(e);
        }
    }

    /**
     * Stopping async activity
     */
    public void stopAsync()
    {
        // The worker checks this flag only at the top of its loop, so a read already in progress
        // completes and may still fire events before the suspend.
        stopAsyncActivity = true;
        synchronized(threadSuspendLock) // To wait till Async thread suspends!
        {
            try
            {
                // If the worker already suspended, wait is skipped and the flag is left at 1 until
                // the next startAsync.
                if(threadSuspendLock[0] == 0)
                {
                    threadSuspendLock.wait();
                    threadSuspendLock[0] = 0; // Reset the suspend lock
                }
            }
            catch(InterruptedException iExp)
            {
            }
        }
    }

    // Called by async thread ( itself )
    private void suspendAsync()
    {
        try
        {
            // Takes the current token out of startStop before signalling, so stopAsync returns
            // only after the worker has done so.
            startStop.receive();
        }
        catch(IOException e)
        {
            PrintException.print(e);
        }
        // Cleared before the signal so that, once the loop resumes, it does not suspend again on
        // the same request.
        stopAsyncActivity = false;

        synchronized(threadSuspendLock)
        {
            // Setting the flag together with the notify lets a stopAsync that reaches its check
            // after this point skip the wait instead of missing the signal.
            threadSuspendLock[0] = 1;
            threadSuspendLock.notify();
        }
    }

    public synchronized void freezeEvents()
    {
        eventsFrozen = true;
    }

    public synchronized void unfreezeEvents()
    {
        eventsFrozen = false;
        // One notify is enough because the fire methods are private and run only on the worker
        // thread, so at most one thread waits here.
        this.notify();
    }

    public synchronized void updateListeners(EventListenerList listenerList)
    {
        // Each fire method reads the list under the same monitor, so a swap lands between
        // dispatches; while a fire method waits on frozen events the monitor is free, and the new
        // list is used for that pending event.
        asyncListenerList = listenerList;
    }

    /**
     * Fires a diagnostic event as it was recieved from telescope and passes it on so that the caller can parse it.
     * 
     * @param message Diagnostic message to get fired
     */
    private synchronized void fireDiagnostic(Diagnostic message)
    {
        if(eventsFrozen)
        {
            do
            {
                try
                {
                    // wait releases the monitor so unfreezeEvents can run; the loop checks the
                    // flag again after every wakeup or interrupt.
                    this.wait();
                }
                catch(InterruptedException e)
                {
                }
            }
            while(eventsFrozen);
        }
        DiagnosticEvent event = new DiagnosticEvent(this, message);
        Object[] listeners = asyncListenerList.getListenerList();
        int count = listeners.length;
        // The array holds class and listener pairs, so each even index is compared with the
        // listener class and the odd index after it is the listener.
        for(int i = 0; i < count; i = i + 2)
        {
            if(listeners[i] == DiagnosticListener.class)
            {
                ((DiagnosticListener) listeners[i + 1]).diagnosticReported(event);
            }
        }
    }

    private synchronized void fireStatus(Status status)
    {
        if(eventsFrozen)
        {
            do
            {
                try
                {
                    this.wait();
                }
                catch(InterruptedException e)
                {
                }
            }
            while(eventsFrozen);
        }
        StatusEvent event = new StatusEvent(this, status);
        Object[] listeners = asyncListenerList.getListenerList();
        int count = listeners.length;
        for(int i = 0; i < count; i = i + 2)
        {
            if(listeners[i] == StatusListener.class)
            {
                ((StatusListener) listeners[i + 1]).statusChanged(event);
            }
        }
    }

    private synchronized void fireAlarm(Alarm alarm)
    {
        if(eventsFrozen)
        {
            do
            {
                try
                {
                    this.wait();
                }
                catch(InterruptedException e)
                {
                }
            }
            while(eventsFrozen);
        }
        AlarmEvent event = new AlarmEvent(this, alarm);
        Object[] listeners = asyncListenerList.getListenerList();
        int count = listeners.length;
        for(int i = 0; i < count; i = i + 2)
        {
            if(listeners[i] == AlarmListener.class)
            {
                ((AlarmListener) listeners[i + 1]).alarmChanged(event);
            }
        }
    }

    private synchronized void fireChange(Change change)
    {
        if(eventsFrozen)
        {
            do
            {
                try
                {
                    this.wait();
                }
                catch(InterruptedException e)
                {
                }
            }
            while(eventsFrozen);
        }
        ChangeEvent event = new ChangeEvent(this, change);
        Object[] listeners = asyncListenerList.getListenerList();
        int count = listeners.length;
        for(int i = 0; i < count; i = i + 2)
        {
            if(listeners[i] == ChangeListener.class)
            {
                ((ChangeListener) listeners[i + 1]).changeOccurred(event);
            }
        }
    }

    private synchronized void fireProbeChange(ProbeButtonChange change)
    {
        if(eventsFrozen)
        {
            do
            {
                try
                {
                    this.wait();
                }
                catch(InterruptedException e)
                {
                }
            }
            while(eventsFrozen);
        }
        // Probe button changes arrive numbered in AlarmIndex's probe button range.
        int buttonNumber = change.getAlarmNumber();
        boolean status = change.getState();
        ProbeButtonEvent event;
        change.getID();
        double timeStamp = change.getTimeStamp();
        String trackerSpecifics = change.getTrackerSpecifics();
        // Numbers outside 21 to 24 fire no event.
        if(buttonNumber >= AlarmIndex.PROBE_BUTTON_ALARM_INDEX_START && buttonNumber <= AlarmIndex.PROBE_BUTTON_ALARM_INDEX_END)
        {
            // Converts the number to a zero-based button and the state to 1 or 0; for example,
            // alarm number 23 with state true becomes button 2, state 1.
            event = new ProbeButtonEvent(this, buttonNumber - AlarmIndex.PROBE_BUTTON_ALARM_INDEX_START, timeStamp, status ? 1 : 0, trackerSpecifics);
            Object[] listeners = asyncListenerList.getListenerList();
            int count = listeners.length;
            for(int i = 0; i < count; i = i + 2)
            {
                if(listeners[i] == ProbeButtonListener.class)
                {
                    ((ProbeButtonListener) listeners[i + 1]).buttonStatusChanged(event);
                }
            }
        }
    }

    /**
     * This is the code that gets executed asynchronously
     */
    public void run()
    {
        try
        {
            // shutdown sets this field before it sends false, so the false token leads back to
            // this test and ends the loop.
            while(shutdown != true)
            {
                if(stopAsyncActivity)
                {
                    suspendAsync();
                }

                // Only a true token lets this pass read from the tracker; a false token, sent by
                // shutdown, returns to the loop test.
                if(!(Boolean) startStop.browse()[0])
                    continue;

                AsyncMsg message = null;
                try
                {
                    // A TrackerException skips this pass and the loop tries again; a null message
                    // matches none of the checks below and fires nothing.
                    message = trackerIntf.readAsyncMsg();
                }
                catch(TrackerException exp)
                {
                    continue;
                }

                // An exception from any listener is swallowed so the worker keeps running, but the
                // remaining checks for that message are skipped.
                try
                {
                    // The checks are separate ifs, so a message that matches more than one type
                    // fires each matching event in this order.
                    if(message instanceof Diagnostic)
                    {
                        // fires diagnostic event
                        fireDiagnostic((Diagnostic) message);
                    }
                    // Status messages with code 0 are dropped without an event.
                    if((message instanceof Status) && (((Status) message).getCode() != 0))
                    {
                        // fires status event
                        fireStatus((Status) message);
                    }
                    if(message instanceof Alarm)
                    {
                        // fires alarm event
                        fireAlarm((Alarm) message);
                    }
                    if(message instanceof Change)
                    {
                        // fires change event
                        fireChange((Change) message);
                    }
                    if(message instanceof ProbeButtonChange)
                    {
                        // fires probe button change event
                        fireProbeChange((ProbeButtonChange) message);
                    }
                }
                catch(Exception e)
                {

                }
            }
        }
        catch(Exception e)
        {
            // Reached only for exceptions outside the dispatch block, such as from the startStop
            // calls; the thread then ends.
            System.err.println("Strange Async exp : " + e.toString());
        }
        finally
        {
            // Runs however the loop ends, so callers blocked in stopAsync or waitTillShutDown are
            // woken.
            releaseAllLocks();
        }
    }

    private void releaseAllLocks()
    {
        synchronized(threadSuspendLock) // Reset the suspend lock
        {
            // Setting the suspend flag lets a later stopAsync skip its wait, since no worker
            // remains to suspend.
            threadSuspendLock[0] = 1;
            threadSuspendLock.notify();
        }

        synchronized(threadExitLock) // Reset the exit lock
        {
            threadExitLock[0] = 1;
            // notifyAll wakes every waiter on the exit lock, and the flag tells callers that
            // arrive later that the thread has ended.
            threadExitLock.notifyAll();
        }
    }

    // Shutdown Async Thread
    public void shutdown()
    {
        // Send a false boolean object
        // to the start stop thread comm. The async
        // thread will then end immediately
        shutdown = true;
        Boolean[] data = new Boolean[] { new Boolean(false) };
        try
        {
            startStop.send(data);
        }
        catch(IOException e)
        {
            PrintException.print(e);
        }

        waitTillShutDown(); // Waiting till all the messages are
        // Flushed only after the wait, so the false token is not cleared before the worker can see
        // it.
        startStop.flush();
        // processed and thread shuts down
    }

    private void waitTillShutDown()
    {
        synchronized(threadExitLock)
        {
            try
            {
                // Skips the wait if the worker has already exited; otherwise it waits at most ten
                // seconds, so shutdown returns even if the worker has not finished.
                if(threadExitLock[0] == 0)
                    threadExitLock.wait(10000L); // 10 Seconds wait
            }
            catch(InterruptedException e)
            {
            }
        }
    }

    private boolean shutdown = false;
    private TrackerInterface trackerIntf = null;
    private EventListenerList asyncListenerList;
    private boolean eventsFrozen = false;
    private Thread thread;
    /**
     * Used both as monitor and flag: 0 while the worker runs, 1 after releaseAllLocks.
     */
    private int[] threadExitLock = new int[1];
    private ThreadComm startStop = new ThreadComm();
    /**
     * Monitor and flag: 1 means the worker has suspended or exited and stopAsync need not wait;
     * startAsync and stopAsync reset it to 0.
     */
    private int[] threadSuspendLock = new int[1];
    /**
     * Set by stopAsync and cleared by the worker in suspendAsync.
     */
    private boolean stopAsyncActivity = false;
}
