package solnevo;

import java.awt.event.ActionEvent;

/**
 * Forwards Abort button clicks to the dialog, which aborts the tracker operation.
 */
class PleaseWait_Abort_actionAdapter implements java.awt.event.ActionListener
{
    /**
     * The button holds this adapter, which holds the dialog.
     */
    private PleaseWait adaptee;

    PleaseWait_Abort_actionAdapter(PleaseWait adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        // Adds no logic; the dialog decides what Abort does.
        adaptee.Abort_actionPerformed(e);
    }
}
