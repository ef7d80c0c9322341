/*
 * Shows a dialog for editing a dotted four-part IP address, mask and optional gateway, with one
 * small text field per part, and hands the edited dotted strings back to the caller. The
 * constructor stores the old values, builds the layout in jbInit, fills the fields in setValues
 * and then shows the dialog. A modal dialog blocks at that point until it is disposed. Each field
 * uses a ValidatingDocument that accepts at most three characters that parse as an integer. A
 * shared MyDocumentListener moves focus onward once a field reaches three characters. OK runs the
 * three validators in order and, only if all pass, builds the new strings and clears the cancelled
 * flag, while Cancel or closing the window leaves that flag set.
 */
package solnevo;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class ChangeIPSettingsDlg extends JDialog
{
    static SafeResourceBundle res = SolneVo.res;
    JPanel mainPanel = new JPanel();
    GridBagLayout gridBagLayout1 = new GridBagLayout();

    JPanel ipAddPanel = new JPanel();
    JPanel ipMaskPanel = new JPanel();
    JPanel wifiPanel = new JPanel();
    JPanel commandButtonPanel = new JPanel();
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    Component component1 = Box.createHorizontalStrut(8);
    GridBagLayout gridBagLayout3 = new GridBagLayout();
    GridBagLayout gridBagLayout4 = new GridBagLayout();
    GridBagLayout gridBagLayout5 = new GridBagLayout();

    GridBagLayout gridBagLayout6 = new GridBagLayout();
    JLabel ipAddLabel = new JLabel();
    JLabel ipMaskLabel = new JLabel();
    JButton okButton = new JButton();
    JButton cancelButton = new JButton();
    Component component2 = Box.createHorizontalStrut(8);
    MyDocumentListener myDocumentListener = new MyDocumentListener();

    /**
     * Indexes into the three four-element field arrays; FIELD1 holds the leftmost part of the
     * dotted string.
     */
    private static int FIELD1 = 0, FIELD2 = 1, FIELD3 = 2, FIELD4 = 3;
    private static int NO_OF_FIELDS = 4;

    /**
     * Filled in jbInit with one text field per dotted part. All three arrays are built even when
     * the gateway row is hidden, so setValues and okButton_actionPerformed can read gtWay
     * unconditionally.
     */
    JTextField[] ipAdd = new JTextField[NO_OF_FIELDS];
    JTextField[] ipMask = new JTextField[NO_OF_FIELDS];
    JTextField[] gtWay = new JTextField[NO_OF_FIELDS];

    private String oldIPAddress = new String();
    private String newIPAddress = new String();
    private String oldIPMask = new String();
    private String newIPMask = new String();
    private Frame frame = null;
    /**
     * Starts true so that a dialog closed with the window's close box, which only disposes it,
     * still reports cancelled; only a fully validated OK sets it false.
     */
    boolean cancelled = true;
    JPanel gtWayPanel = new JPanel();
    GridBagLayout gridBagLayout7 = new GridBagLayout();
    /**
     * Decides in jbInit whether the gateway row is added, and makes validateGtWayFields pass
     * without checking anything when false.
     */
    boolean showGateWay = false;
    String oldGateWay = "";
    String newGateWay = "";
    JLabel gatewayLabel = new JLabel();

    /**
     * With modal true, setVisible blocks until OK, Cancel or the close box disposes the dialog, so
     * the caller can read isCancelled and the getNew values as soon as the constructor returns.
     */
    public ChangeIPSettingsDlg(Frame frame, String title, boolean modal,
                               String ipAddress, String ipMask,
                               boolean wifiOn, int wifiState, boolean gtWayEnable, String oldGtWay)
    {
        super(frame, title, modal);
        try
        {
            // These assignments come before jbInit because jbInit reads showGateWay; setValues
            // must follow jbInit, which creates the text fields it fills.
            oldIPAddress = ipAddress;
            oldIPMask = ipMask;
            this.frame = frame;
            showGateWay = gtWayEnable;
            oldGateWay = oldGtWay;
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            jbInit();
            setValues();
            // pack sizes the dialog before it is centred over the frame, since centring uses the
            // dialog's current size.
            pack();
            setLocationRelativeTo(frame);
            setVisible(true);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public ChangeIPSettingsDlg()
    {
        // Non-modal with empty values, so this constructor returns as soon as the dialog is shown.
        this(new Frame(), "ChangeConfigurationsDlg", false, "", "", false, -1, false, "");
    }

    private void jbInit() throws Exception
    {
        gtWayPanel.setLayout(gridBagLayout6);
        component2 = Box.createHorizontalStrut(8);
        component1 = Box.createHorizontalStrut(8);
        mainPanel.setLayout(gridBagLayout1);
        getContentPane().setLayout(gridBagLayout2);
        ipAddPanel.setLayout(gridBagLayout3);
        ipMaskPanel.setLayout(gridBagLayout4);
        wifiPanel.setLayout(gridBagLayout5);
        commandButtonPanel.setLayout(gridBagLayout6);
        ipAddLabel.setText(res.getString("IP_Address"));
        ipMaskLabel.setText(res.getString("IP_Mask"));
        gatewayLabel.setText(res.getString("Gateway"));
        okButton.setText(res.getString("OK"));
        okButton.addActionListener(new
                ChangeConfigurationsDlg_okButton_actionAdapter(this));
        cancelButton.setText(res.getString("Cancel"));
        cancelButton.addActionListener(new
                ChangeConfigurationsDlg_cancelButton_actionAdapter(this));
        // The strut in column 0 takes all spare width (weightx 1.0), pushing OK and Cancel to the
        // right end of the button row.
        commandButtonPanel.add(component1,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        getContentPane().add(mainPanel,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                        , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(12, 12, 12, 12), 0, 0));
        commandButtonPanel.add(okButton,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                        , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        // mainPanel rows are 0 address, 1 mask, 2 gateway (added only when showGateWay), 3
        // buttons; row 2 stays empty otherwise.
        mainPanel.add(commandButtonPanel,
                new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0
                        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        commandButtonPanel.add(cancelButton,
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                        , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        ipAddPanel.add(ipAddLabel,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                        , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        // The three labels get different right insets (5, 21, 15), which offsets the text fields
        // that follow each one.
        ipMaskPanel.add(ipMaskLabel,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                        , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 21), 0, 0));
        mainPanel.add(ipAddPanel,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                        , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 12, 0), 0, 0));
        mainPanel.add(ipMaskPanel,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
                        , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 12, 0), 0, 0));
        gtWayPanel.add(gatewayLabel,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                        , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 15), 0, 0));
        if (showGateWay)
            mainPanel.add(gtWayPanel,
                    new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
                            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 12, 0), 0, 0));

        // Text fields take columns 1 to 4 after the label in column 0. Each field gets its own
        // ValidatingDocument, and its "name" property, e.g. "ipMask2", is how the shared listener
        // later tells which array and index fired.
        for (int loop = 0; loop < NO_OF_FIELDS; loop++)
        {
            ipAdd[loop] = new JTextField();
            ipAddPanel.add(ipAdd[loop],
                    new GridBagConstraints(loop + 1, 0, 1, 1, 1.0, 0.0
                            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
            ipAdd[loop].setDocument(new ValidatingDocument(this));
            ipAdd[loop].getDocument().addDocumentListener(myDocumentListener);
            ipAdd[loop].getDocument().putProperty("name", "ipAdd" + loop);
            ipAdd[loop].setPreferredSize(new Dimension(45, 23));

            ipMask[loop] = new JTextField();
            ipMaskPanel.add(ipMask[loop],
                    new GridBagConstraints(loop + 1, 0, 1, 1, 1.0, 0.0
                            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
            ipMask[loop].setDocument(new ValidatingDocument(this));
            ipMask[loop].getDocument().addDocumentListener(myDocumentListener);
            ipMask[loop].getDocument().putProperty("name", "ipMask" + loop);
            ipMask[loop].setPreferredSize(new Dimension(45, 23));

            gtWay[loop] = new JTextField();
            gtWayPanel.add(gtWay[loop],
                    new GridBagConstraints(loop + 1, 0, 1, 1, 1.0, 0.0
                            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
            gtWay[loop].setDocument(new ValidatingDocument(this));
            gtWay[loop].getDocument().addDocumentListener(myDocumentListener);
            gtWay[loop].getDocument().putProperty("name", "gtWay" + loop);
            gtWay[loop].setPreferredSize(new Dimension(45, 23));
        }
    }

    /**
     * Fills fields from the dotted strings given to the constructor; more than four dot-separated
     * parts would index past the four-element arrays. The gateway fields are filled from the old
     * gateway when one is given.
     */
    private void setValues()
    {
        int i = 0;
        oldIPAddress = oldIPAddress.trim();
        // StringTokenizer skips empty tokens, so "10..1" fills only the first two fields, and an
        // empty string leaves all four blank.
        StringTokenizer stringTokenizer = new StringTokenizer(oldIPAddress, ".");
        while (stringTokenizer.hasMoreTokens())
            ipAdd[i++].setText(stringTokenizer.nextToken());

        i = 0;
        oldIPMask = oldIPMask.trim();
        stringTokenizer = new StringTokenizer(oldIPMask, ".");
        while (stringTokenizer.hasMoreTokens())
            ipMask[i++].setText(stringTokenizer.nextToken());

        // A null old gateway leaves the gateway fields blank.
        if (oldGateWay != null)
        {
            i = 0;
            oldGateWay = oldGateWay.trim();
            stringTokenizer = new StringTokenizer(oldGateWay, ".");
            while (stringTokenizer.hasMoreTokens())
                gtWay[i++].setText(stringTokenizer.nextToken());
        }
    }

    /**
     * Returns false at the first blank or out-of-range part after showing one error, so each OK
     * press shows at most one message from here.
     */
    private boolean validateIPAddressFields()
    {
        int value;
        String fieldValue;
        for (int i = 0; i < NO_OF_FIELDS; i++)
        {
            fieldValue = ipAdd[i].getText();
            if (fieldValue == null || fieldValue.equals(""))
            {
                ShowErrorMessage(res.getString("Invalid_IP_Address") + res.getString("Restriction"));
                return false;
            }

            // Insertion accepts any text that parses as an integer, so a signed entry such as "-5"
            // gets this far and is rejected by the range check.
            value = Integer.valueOf(fieldValue).intValue();
            if (value < 0 || value > 255)
            {
                ShowErrorMessage(res.getString("Invalid_IP_Address") + res.getString("Restriction"));
                return false;
            }
        }

        value = Integer.valueOf(ipAdd[FIELD4].getText()).intValue();
        // A last octet of 0 or 255 is only accepted unless the user explicitly answers "No"
        if ((value == 0) || (value == 255))
        {
            if (JOptionPane.showConfirmDialog(frame, res.getString("Invalid_Number_Warning"), res.getString("Warning"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
                return false;
        }
        return true;
    }

    /**
     * Same blank and 0 to 255 checks as the address, but with no confirmation step for the last
     * part.
     */
    private boolean validateIPMaskFields()
    {
        int value;
        String fieldValue;
        for (int i = 0; i < NO_OF_FIELDS; i++)
        {
            fieldValue = ipMask[i].getText();
            if (fieldValue == null || fieldValue.equals(""))
            {
                ShowErrorMessage(res.getString("Invalid_IP_Mask") + res.getString("Restriction"));
                return false;
            }

            value = Integer.valueOf(fieldValue).intValue();
            if (value < 0 || value > 255)
            {
                ShowErrorMessage(res.getString("Invalid_IP_Mask") + res.getString("Restriction"));
                return false;
            }
        }
        return true;
    }

    private boolean validateGtWayFields()
    {
        // A hidden gateway row is never validated, whatever its fields hold.
        if (!showGateWay)
            return true;
        int value;
        String fieldValue;
        for (int i = 0; i < NO_OF_FIELDS; i++)
        {
            fieldValue = gtWay[i].getText();
            if (fieldValue == null || fieldValue.equals(""))
            {
                ShowErrorMessage(res.getString("Invalid_Gateway") + res.getString("Restriction"));
                return false;
            }

            value = Integer.valueOf(fieldValue).intValue();
            if (value < 0 || value > 255)
            {
                ShowErrorMessage(res.getString("Invalid_Gateway") + res.getString("Restriction"));
                return false;
            }

        }
        return true;
    }

    private void ShowErrorMessage(String message)
    {
        JOptionPane.showMessageDialog(frame, message, res.getString("Error"), JOptionPane.ERROR_MESSAGE);
    }

    public String getNewIpAddress()
    {
        return newIPAddress;
    }

    public String getNewIpMask()
    {
        return newIPMask;
    }

    public String getNewGateway()
    {
        return newGateWay;
    }

    public int getWifiState()
    {
        return 0;
    }

    public void okButton_actionPerformed(ActionEvent actionEvent)
    {
        // Validators run address, mask, gateway and stop at the first failure, leaving the dialog
        // open and the previous new values unchanged.
        if (!validateIPAddressFields())
            return;

        if (!validateIPMaskFields())
            return;

        if (!validateGtWayFields())
            return;

        newIPAddress = ipAdd[FIELD1].getText() + "." +
                ipAdd[FIELD2].getText() + "." +
                ipAdd[FIELD3].getText() + "." +
                ipAdd[FIELD4].getText();

        newIPMask = ipMask[FIELD1].getText() + "." +
                ipMask[FIELD2].getText() + "." +
                ipMask[FIELD3].getText() + "." +
                ipMask[FIELD4].getText();

        // Built even when the gateway row is hidden; the fields then hold whatever setValues
        // loaded, and with no old gateway the result is "...".
        newGateWay = gtWay[FIELD1].getText() + "." +
                gtWay[FIELD2].getText() + "." +
                gtWay[FIELD3].getText() + "." +
                gtWay[FIELD4].getText();

        // Reached only after every enabled validator has passed.
        cancelled = false;
        dispose();
    }

    public void cancelButton_actionPerformed(ActionEvent actionEvent)
    {
        cancelled = true;
        dispose();
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    /**
     * Reacts to inserts only; removals and attribute changes do nothing, so deleting characters
     * never moves focus.
     */
    protected class MyDocumentListener implements DocumentListener
    {
        public void insertUpdate(DocumentEvent e)
        {
            EvaluateIPAddress(e);
        }

        public void removeUpdate(DocumentEvent e)
        {
        }

        public void changedUpdate(DocumentEvent e)
        {
        }

        /**
         * Runs after an insert into ipAdd[index]. Reaching three characters, the document's
         * maximum, moves focus either to the next part with its text selected, so typing replaces
         * it, or from the last part to the next component in focus order. E.g. typing 1, 9, 2 into
         * part 0 jumps to part 1 on the 2.
         */
        private void EvaluateIPAddFieldValue(int index)
        {
            String fieldValue = ipAdd[index].getText();
            Integer.valueOf(fieldValue).intValue();

            if (fieldValue.length() == 3)
            {
                if (index == FIELD4)
                {
                    ipAdd[index].transferFocus();
                }
                else
                {
                    ipAdd[index + 1].selectAll();
                    ipAdd[index + 1].requestFocus();
                }
            }
        }

        /**
         * Same focus advance as EvaluateIPAddFieldValue, applied to the mask fields.
         */
        private void EvaluateIPMaskFieldValue(int index)
        {
            String fieldValue = ipMask[index].getText();
            Integer.valueOf(fieldValue).intValue();

            if (fieldValue.length() == 3)
            {
                if (index == FIELD4)
                {
                    ipMask[index].transferFocus();
                }
                else
                {
                    ipMask[index + 1].selectAll();
                    ipMask[index + 1].requestFocus();
                }
            }
        }

        /**
         * Same focus advance as EvaluateIPAddFieldValue, applied to the gateway fields.
         */
        private void EvaluateGtWayFieldValue(int index)
        {
            String fieldValue = gtWay[index].getText();
            Integer.valueOf(fieldValue).intValue();

            if (fieldValue.length() == 3)
            {
                if (index == FIELD4)
                {
                    gtWay[index].transferFocus();
                }
                else
                {
                    gtWay[index + 1].selectAll();
                    gtWay[index + 1].requestFocus();
                }
            }
        }

        /**
         * Compares the changed document's name with every "ipAdd", "ipMask" and "gtWay" name for
         * indexes 0 to 3; each name is unique, so at most one handler runs per event.
         */
        private void EvaluateIPAddress(DocumentEvent e)
        {
            Document doc = e.getDocument();

            for (int i = 0; i < NO_OF_FIELDS; i++)
            {
                if (doc.getProperty("name").equals("ipAdd" + i))
                {
                    EvaluateIPAddFieldValue(i);
                }
                if (doc.getProperty("name").equals("ipMask" + i))
                {
                    EvaluateIPMaskFieldValue(i);
                }
                if (doc.getProperty("name").equals("gtWay" + i))
                {
                    EvaluateGtWayFieldValue(i);
                }
            }
        }
    }

    /**
     * Limits a field to maxCharacters characters whose whole text parses as an int; rejected input
     * beeps and leaves the document unchanged.
     */
    public static class ValidatingDocument extends PlainDocument
    {
        int maxCharacters;
        private final ChangeIPSettingsDlg dialog;

        public ValidatingDocument(ChangeIPSettingsDlg dialog)
        {
            this.dialog = dialog;
            maxCharacters = 3;
        }

        void parseValue(String value) throws NumberFormatException
        {
            Integer.parseInt(value);
        }

        public void insertString(int offset, String string, AttributeSet attributeSet) throws BadLocationException
        {
            if (string == null)
            {
                return;
            }
            // Builds the text the document would hold after the insert, so the parse checks the
            // whole result rather than only the typed characters.
            int length = getLength();
            String text;

            // An empty document skips the length comparison, and only the parse below applies.
            if (length == 0)
            {
                text = string;
            }
            else
            {
                text = getText(0, length);

                // E.g. holding "25" and typing "5" gives length 3, which is allowed, while typing
                // into "255" gives 4 and beeps.
                if ((length + string.length()) > maxCharacters)
                {
                    Toolkit.getDefaultToolkit().beep();
                    // Emptying the string makes the parse below test the unchanged text, and
                    // inserting an empty string adds nothing.
                    string = "";
                }
                else
                {
                    StringBuffer sb = new StringBuffer(text);
                    sb.insert(offset, string);
                    text = sb.toString();
                }
            }

            try
            {
                // A NumberFormatException skips super.insertString, so the characters never reach
                // the document, e.g. "25a" or a lone "-"; Integer.parseInt also rejects an empty
                // string.
                parseValue(text);
                super.insertString(offset, string, attributeSet);
            }
            catch (NumberFormatException exception)
            {
                Toolkit.getDefaultToolkit().beep();
            }
        }
    }
}
