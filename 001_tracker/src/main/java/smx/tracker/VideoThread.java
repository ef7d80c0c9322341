package smx.tracker;

import java.io.IOException;
import java.io.InterruptedIOException;

import smx.tracker.event.EventListenerList;
import smx.tracker.event.VideoDataEvent;
import smx.tracker.event.VideoDataListener;

/**
 * Keeps the frames of a video transfer for readVideoData and fires one VideoDataEvent per read.
 */
class VideoThread extends RecordThread
{
    VideoThread(TrackerInterface trackerIntf, EventListenerList listenerList)
    {
        super(trackerIntf, listenerList);
    }

    /**
     * cameras holds the camera numbers asked for (Tracker asks for 0 and 1); the driver already
     * has them from the VideoCfg, so they are not used here.
     */
    public void startVideo(Object[] cameras)
    {
        start("Video Thread");
    }

    public void stopVideo()
    {
        stop();
        awaitRead();
    }

    /**
     * Waits for at least one frame and returns all kept frames, oldest first.
     */
    public synchronized VideoData[] readVideoData() throws IOException
    {
        // Noted before waiting; if session changes meanwhile, the read fails instead of returning
        // frames of a later transfer.
        int mySession = session;
        while(busy && mySession == session && records.isEmpty())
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
        // Once not busy, kept frames are not returned; the caller gets an IOException instead.
        if(!busy || mySession != session)
            throw new IOException("No video in progress");
        // Copying and clearing under the same lock hands each frame to exactly one caller.
        VideoData[] data = records.toArray(new VideoData[records.size()]);
        records.clear();
        return data;
    }

    protected Object[] read() throws TrackerException
    {
        return trackerIntf.readVideoData();
    }

    protected void fire(Object[] listeners)
    {
        VideoDataEvent event = new VideoDataEvent(this);
        // The list holds [class, listener] pairs, so even slots are classes and odd slots
        // listeners; one event serves all.
        for(int i = 0; i < listeners.length; i += 2)
            if(listeners[i] == VideoDataListener.class)
                ((VideoDataListener) listeners[i + 1]).dataAvailable(event);
    }
}
