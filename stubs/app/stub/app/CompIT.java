package stub.app;

import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JLabel;

import smx.tracker.Tracker;
import smx.tracker.TrackerApp;
import smx.tracker.TrackerException;

/**
 * Stands in for the tracker's compensation application (CompIT), a separate program that a
 * tracker lists in \signatur\capability.dat [APPS] and the drivers load from its jar. It computes
 * no compensation: it shows the parameters it is given; given a *_NO_UI mode it shows nothing,
 * works for RUN_MILLIS unless abortApp is called, and exits through its tracker with exit code
 * 0 (closed) or 1 (cancelled). It extends smx.tracker.TrackerApp, so it is not part of the stubs
 * module: the tests compile it and pack it into the jar the device serves.
 */
public class CompIT extends CompITBase
{
    private static final long RUN_MILLIS = 11000;
    private final JLabel shown;
    private boolean aborted = false;

    public CompIT(String param, Tracker tracker, JFrame appFrame)
    {
        super(param, tracker, appFrame);
        shown = new JLabel(param);
        add(shown);
        if (param.toUpperCase(Locale.ENGLISH).indexOf("_NO_UI") < 0) return;
        setVisible(false);
        Thread t = new Thread(new Runnable() {
            public void run()
            {
                work();
            }
        }, "CompIT stand-in");
        t.setDaemon(true);
        t.start();
    }

    private void work()
    {
        long end = System.currentTimeMillis() + RUN_MILLIS;
        Tracker tracker;
        synchronized (this) {
            for (long left; !aborted && (left = end - System.currentTimeMillis()) > 0; ) {
                try {
                    wait(left);
                }
                catch (InterruptedException e) {
                    break;
                }
            }
            tracker = trk;
        }
        try {
            if (tracker != null) tracker.stopApplication("CompIT");
        }
        catch (TrackerException e) {}
    }

    public synchronized void abortApp()
    {
        aborted = true;
        notifyAll();
    }

    /** 2 while running, then 1 if aborted, else 0. */
    public synchronized int applicationExitCode()
    {
        return trk != null ? 2 : aborted ? 1 : 0;
    }

    public synchronized void modifyParameters(String parameters)
    {
        super.modifyParameters(parameters);
        shown.setText(parameters);
    }
}

/** The part of the compensation application the drivers ask for its no-UI capabilities. */
class CompITBase extends TrackerApp
{
    CompITBase(String param, Tracker tracker, JFrame appFrame)
    {
        super(param, tracker, appFrame);
    }

    public boolean isSelfCompNoUICapable()
    {
        return true;
    }

    public boolean isQuickCompNoUICapable()
    {
        return true;
    }

    public boolean isAACNoUICapable()
    {
        return true;
    }

    public boolean isNoUICompCalCapable()
    {
        return true;
    }
}
