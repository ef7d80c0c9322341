/*
 * Routes each action event from the button it is registered on to the dialog's
 * okButton_actionPerformed, which checks the fields before closing the dialog.
 */
package solnevo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ChangeConfigurationsDlg_okButton_actionAdapter implements java.awt.event.ActionListener
{
    private ChangeIPSettingsDlg adaptee;

    ChangeConfigurationsDlg_okButton_actionAdapter(ChangeIPSettingsDlg adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.okButton_actionPerformed(e);
    }
}
