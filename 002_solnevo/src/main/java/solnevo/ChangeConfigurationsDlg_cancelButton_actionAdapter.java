/*
 * Routes each action event from the button it is registered on to the dialog's
 * cancelButton_actionPerformed, which marks the dialog cancelled and disposes it.
 */
package solnevo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ChangeConfigurationsDlg_cancelButton_actionAdapter implements java.awt.event.ActionListener
{
    private ChangeIPSettingsDlg adaptee;

    ChangeConfigurationsDlg_cancelButton_actionAdapter(ChangeIPSettingsDlg adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.cancelButton_actionPerformed(e);
    }
}
