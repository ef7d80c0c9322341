package solnevo;

import java.awt.event.WindowEvent;

/**
 * Forwards the window closing event to the dialog.
 */
class PleaseWait_this_windowAdapter extends java.awt.event.WindowAdapter
{
    private PleaseWait adaptee;

    PleaseWait_this_windowAdapter(PleaseWait adaptee)
    {
        this.adaptee = adaptee;
    }

    /**
     * Only closing is forwarded; other window events keep WindowAdapter's empty handlers.
     */
    public void windowClosing(WindowEvent e)
    {
        adaptee.this_windowClosing(e);
    }
}
