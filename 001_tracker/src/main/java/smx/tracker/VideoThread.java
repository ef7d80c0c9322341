package smx.tracker;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import smx.tracker.event.EventListenerList;
import smx.tracker.event.VideoDataEvent;
import smx.tracker.event.VideoDataListener;

/**
 * Keeps the frames of a video transfer. Each started transfer gets a daemon thread that reads
 * frames from the driver, keeps them for readVideoData and fires one VideoDataEvent per read.
 * Listeners are called without holding this object's lock.
 */
class VideoThread implements Runnable
{
    VideoThread(TrackerInterface trackerIntf, EventListenerList listenerList)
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
        return frames.size();
    }

    /**
     * cameras holds the camera numbers asked for (Tracker asks for 0 and 1); the driver already
     * has them from the VideoCfg, so they are not used here.
     */
    public synchronized void startVideo(Object[] cameras)
    {
        frames.clear();
        busy = true;
        session++;
        Thread thread = new Thread(this, "Video Thread");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stopVideo()
    {
        busy = false;
        frames.clear();
        notifyAll();
    }

    /**
     * Waits for at least one frame and returns all kept frames, oldest first.
     */
    public synchronized VideoData[] readVideoData() throws IOException
    {
        int mySession = session;
        while(busy && mySession == session && frames.isEmpty())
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
        if(!busy || mySession != session)
            throw new IOException("No video in progress");
        VideoData[] data = frames.toArray(new VideoData[frames.size()]);
        frames.clear();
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

    /**
     * Reads until the transfer it was started for is stopped. A read that fails or finds no video
     * is retried after 100 ms.
     */
    public void run()
    {
        int mySession;
        synchronized(this)
        {
            mySession = session;
        }
        while(true)
        {
            VideoData[] data = null;
            try
            {
                data = trackerIntf.readVideoData();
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
                frames.addAll(Arrays.asList(data));
                notifyAll();
                listeners = dataListenerList.getListenerList();
            }
            try
            {
                VideoDataEvent event = new VideoDataEvent(this);
                for(int i = 0; i < listeners.length; i += 2)
                    if(listeners[i] == VideoDataListener.class)
                        ((VideoDataListener) listeners[i + 1]).dataAvailable(event);
            }
            catch(RuntimeException e)
            {
                PrintException.print(e);
            }
        }
    }

    private TrackerInterface trackerIntf;
    private EventListenerList dataListenerList;
    private boolean eventsFrozen = false;
    private boolean busy = false;
    private int session = 0;
    private List<VideoData> frames = new ArrayList<VideoData>();
}
