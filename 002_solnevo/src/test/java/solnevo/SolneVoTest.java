/*
 * Starts a Discovery instance that publishes two trackers in the old format and one in the v2
 * format with two interfaces, launches SolneVo, and drives it with java.awt.Robot clicks and
 * keystrokes. All Swing state is read through on, which runs a task on the event thread and
 * returns its result. waitFor repeats such reads until they succeed or 60 s pass. find walks every
 * showing window for a component that matches a predicate, so tests reach buttons, menu items and
 * message boxes without held references. tearDown stops the device and disposes every window after
 * each test.
 */
package solnevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.device.Discovery;
import stub.device.DiscoveryTracker;

/**
 * Drives SolneVo with the mouse and keyboard (under xvfb-run -a) against the Discovery stand-in.
 * Everything runs on lo, in groups of this run's own, so that runs at the same time keep apart.
 * Each step waits for its effect to show, so a loaded machine only makes it slower.
 */
public class SolneVoTest
{
    static
    {
        int n = new Random().nextInt(1 << 16);
        System.setProperty("smx.discovery.nic", "lo");
        System.setProperty("smx.discovery.oldGroup", "239.255." + (n >> 8) + "." + (n & 255));
        System.setProperty("smx.discovery.newGroup", "239.254." + (n >> 8) + "." + (n & 255));
        // Windows draw their own title bars: with no window manager the JDK's first fix-up of a
        // new titled window's insets can race with setLocationRelativeTo and leave it believing
        // the window sits where it was before the move, so clicks aimed at it would miss.
        JFrame.setDefaultLookAndFeelDecorated(true);
        JDialog.setDefaultLookAndFeelDecorated(true);
    }

    /**
     * The same bundle SolneVo shows its texts from; a missing key returns the key itself, so the
     * comparisons still line up.
     */
    private static final SafeResourceBundle res = SolneVo.res;
    private Discovery device;
    private Robot robot;
    private SolneVo solneVo;

    @Before
    public void setUp() throws Exception
    {
        device = new Discovery(
                DiscoveryTracker.old(123456, "127.0.0.10", "255.255.255.0", DiscoveryTracker.WIFI_OFF, "127.0.0.11"),
                DiscoveryTracker.old(234567, "127.0.0.12", "255.255.0.0", DiscoveryTracker.NO_WIFI, null),
                DiscoveryTracker.v2("700123", "127.0.0.20", "255.255.255.0", false, "127.0.0.21", "255.255.0.0"));
        device.start();
        robot = new Robot();
        // A 30 ms pause follows every Robot event.
        robot.setAutoDelay(30);
        SolneVo.main(new String[0]);
        // The frame may appear after main returns, so the test waits for a showing SolneVo.
        solneVo = (SolneVo) waitFor(() -> find(c -> c instanceof SolneVo));
    }

    @After
    public void tearDown() throws Exception
    {
        device.stop();
        // Windows are disposed on the event thread, so the next test starts with none.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }

    @Test
    public void findTrackersListsBothProtocols() throws Exception
    {
        findTrackers();
        // The status shows four trackers because the v2 tracker yields one row per interface.
        assertEquals(" 4" + res.getString("Trackers_found"), on(() -> solneVo.statusBar.getText()));
        // Rows are sorted, so the order of the replies does not matter; the tracker without Wi-Fi
        // has an empty last column.
        assertEquals(sorted("123456 127.0.0.10 255.255.255.0 Wifi Off", "234567 127.0.0.12 255.255.0.0 ",
                "700123 127.0.0.20 255.255.255.0 Wired", "700123 127.0.0.21 255.255.0.0 Wifi"), rows());
    }

    @Test
    public void findTrackersSkipsRepliesWithoutAddress() throws Exception
    {
        // A settings reply of another tracker answers the search too.
        NetworkInterface lo = NetworkInterface.getByName("lo");
        // The test joins the v2 group itself, waits for the search command, and answers it with a
        // reply that carries no address.
        InetSocketAddress group = new InetSocketAddress(SolneVoThread.NEW_GROUP, SolneVoThread.NEW_PORT);
        try (MulticastSocket s = new MulticastSocket(SolneVoThread.NEW_PORT))
        {
            s.setNetworkInterface(lo);
            // false enables loopback, which is needed because the application and this socket
            // share lo.
            s.setLoopbackMode(false);
            s.joinGroup(group, lo);
            // receive fails after 60 s without a datagram.
            s.setSoTimeout(60000);
            click(solneVo.findTrackerButton);
            DatagramPacket p = new DatagramPacket(new byte[512], 512);
            // Skips every datagram, such as the device's replies, until the search command's text
            // arrives.
            do
                s.receive(p);
            while (!new String(p.getData(), 0, p.getLength(), "US-ASCII").startsWith("TrackerV2 network command all get eth1"));
            byte[] reply = "TrackerV2 network response 700123 Ok".getBytes("US-ASCII");
            s.send(new DatagramPacket(reply, reply.length, group));
        }
        waitFor(() -> solneVo.findTrackerButton.isEnabled() && find(c -> c instanceof PleaseWait) == null);
        // The count stays at 4, so the reply without an address added no row.
        assertEquals(" 4" + res.getString("Trackers_found"), on(() -> solneVo.statusBar.getText()));
    }

    @Test
    public void changeIpSettings() throws Exception
    {
        findTrackers();
        rightClickRow("123456 127.0.0.10");
        click(menuItem(res.getString("Change_IP_Settings") + "..."));
        ChangeIPSettingsDlg dlg = (ChangeIPSettingsDlg) waitFor(() -> find(c -> c instanceof ChangeIPSettingsDlg));
        // 300 exceeds 255, so OK must bring the Invalid_IP_Address message while the dialog stays
        // open.
        type(dlg.ipAdd[3], "300");
        click(dlg.okButton);
        assertTrue(acceptMessage().startsWith(res.getString("Invalid_IP_Address")));
        assertTrue(on(() -> dlg.isShowing()));
        // 99 is accepted. After the reboot message, a new search shows the new address with the
        // mask and Wi-Fi state unchanged.
        type(dlg.ipAdd[3], "99");
        click(dlg.okButton);
        assertEquals(res.getString("Reboot_Tracker_New"), acceptMessage());
        findTrackers();
        assertTrue(rows().contains("123456 127.0.0.99 255.255.255.0 Wifi Off"));
    }

    @Test
    public void switchDhcpAndStatic() throws Exception
    {
        findTrackers();
        rightClickRow("700123 127.0.0.20 255.255.255.0 Wired");
        click(menuItem(res.getString("DHCP")));
        assertEquals(res.getString("Reboot_Tracker_New"), acceptMessage());
        findTrackers();
        rightClickRow("700123 127.0.0.20 255.255.255.0 Wired");
        click(menuItem(res.getString("Static") + "..."));
        ChangeIPSettingsDlg dlg = (ChangeIPSettingsDlg) waitFor(() -> find(c -> c instanceof ChangeIPSettingsDlg));
        // Fills all four octets of both the address and the mask.
        String[] address = {"127", "0", "0", "30"}, mask = {"255", "255", "255", "0"};
        for (int i = 0; i < 4; i++)
        {
            type(dlg.ipAdd[i], address[i]);
            type(dlg.ipMask[i], mask[i]);
        }
        click(dlg.okButton);
        assertEquals(res.getString("Reboot_Tracker_New"), acceptMessage());
        rightClickRow("234567 127.0.0.12 255.255.0.0 ");
        // Only waits until this item is present and enabled for the old-format row; it is not
        // clicked.
        menuItem(res.getString("Change_IP_Settings") + "...");
        findTrackers();
        // After the static change the row carries 127.0.0.30.
        rightClickRow("700123 127.0.0.30 255.255.255.0 Wired");
        menuItem(res.getString("DHCP"));
    }

    @Test
    public void turnWirelessOnAndOff() throws Exception
    {
        findTrackers();
        rightClickRow("123456 127.0.0.10 255.255.255.0 Wifi Off");
        click(menuItem(res.getString("Turn_Wireless_On")));
        assertEquals(MessageFormat.format(res.getString("Reboot_Tracker_Wireless_On"), "127.0.0.11"), acceptMessage());
        findTrackers();
        // With Wi-Fi on, the row shows the wireless address.
        rightClickRow("123456 127.0.0.11 255.255.255.0 Wifi On");
        click(menuItem(res.getString("Turn_Wireless_Off")));
        assertEquals(res.getString("Reboot_Tracker_Wireless_Off"), acceptMessage());
        findTrackers();
        assertTrue(rows().contains("123456 127.0.0.10 255.255.255.0 Wifi Off"));
    }

    /** Clicks Find Trackers and waits until the search has started and is over. */
    private void findTrackers() throws Exception
    {
        click(solneVo.findTrackerButton);
        // Waiting first for the button to be disabled keeps the next wait from seeing the state
        // before the search began.
        waitFor(() -> !solneVo.findTrackerButton.isEnabled());
        // The search is over once the button is enabled again and no PleaseWait dialog is showing.
        waitFor(() -> solneVo.findTrackerButton.isEnabled() && find(c -> c instanceof PleaseWait) == null);
    }

    /** The table's rows, each as "serial ip mask configuration", sorted. */
    private List<String> rows() throws Exception
    {
        List<String> rows = on(() -> rowsOf(table()));
        Collections.sort(rows);
        return rows;
    }

    /** Right-clicks the first row that starts with the given text. */
    private void rightClickRow(String start) throws Exception
    {
        Point p = on(() -> {
            List<String> rows = rowsOf(table());
            int r = 0;
            // If no row starts with start, get throws, and on rethrows the error wrapped.
            while (!rows.get(r).startsWith(start))
                r++;
            // The centre of the row's column 2 cell.
            Rectangle cell = table().getCellRect(r, 2, true);
            return new Point((int) cell.getCenterX(), (int) cell.getCenterY());
        });
        click(table(), p, InputEvent.BUTTON3_DOWN_MASK);
    }

    private static List<String> rowsOf(JTable table)
    {
        List<String> rows = new ArrayList<String>();
        for (int r = 0; r < table.getRowCount(); r++)
            rows.add(table.getValueAt(r, 1) + " " + table.getValueAt(r, 2) + " " + table.getValueAt(r, 3) + " " + table.getValueAt(r, 4));
        return rows;
    }

    private JTable table()
    {
        // The first showing JTable inside the SolneVo frame.
        return (JTable) find(solneVo, c -> c instanceof JTable);
    }

    private JMenuItem menuItem(String text) throws Exception
    {
        // The item must be both showing and enabled, since find visits only showing components.
        return (JMenuItem) waitFor(() -> find(c -> c instanceof JMenuItem && ((JMenuItem) c).isEnabled() && text.equals(((JMenuItem) c).getText())));
    }

    /** Waits for a message box, clicks its OK, waits for it to close and returns its text. */
    private String acceptMessage() throws Exception
    {
        JOptionPane pane = (JOptionPane) waitFor(() -> find(c -> c instanceof JOptionPane));
        // The text is read on the event thread before the box is closed.
        String message = on(() -> String.valueOf(pane.getMessage()));
        // The OK button is searched for only inside this pane.
        click(waitFor(() -> find(pane, c -> c instanceof AbstractButton && "OK".equals(((AbstractButton) c).getText()))));
        waitFor(() -> !pane.isShowing());
        return message;
    }

    /** Replaces the field's text as typed at the keyboard and waits until it shows. */
    private void type(JTextField field, String digits) throws Exception
    {
        click(field);
        waitFor(() -> field.isFocusOwner());
        // Ctrl+A selects the existing text, so the typed digits replace it.
        robot.keyPress(KeyEvent.VK_CONTROL);
        robot.keyPress(KeyEvent.VK_A);
        robot.keyRelease(KeyEvent.VK_A);
        robot.keyRelease(KeyEvent.VK_CONTROL);
        for (char c : digits.toCharArray())
        {
            // VK_0 to VK_9 are consecutive, so '7' gives VK_0 + 7 = VK_7; only digit characters
            // map correctly.
            robot.keyPress(KeyEvent.VK_0 + c - '0');
            robot.keyRelease(KeyEvent.VK_0 + c - '0');
        }
        // Waits until the field shows exactly the typed digits.
        waitFor(() -> digits.equals(field.getText()));
    }

    private void click(Component c) throws Exception
    {
        click(c, null, InputEvent.BUTTON1_DOWN_MASK);
    }

    /** Clicks c at p (its middle if null) once the display has the pointer over c. */
    private void click(Component c, Point p, int button) throws Exception
    {
        waitFor(() -> c.isShowing());
        Point q = on(() -> {
            // Copies p so the caller's point is not converted in place; otherwise it uses the
            // centre, for example (50, 15) for a 100 by 30 component.
            Point r = p != null ? new Point(p) : new Point(c.getWidth() / 2, c.getHeight() / 2);
            SwingUtilities.convertPointToScreen(r, c);
            return r;
        });
        robot.mouseMove(q.x, q.y);
        // getMousePosition is non-null only once the pointer is actually over c, so the press
        // cannot land elsewhere.
        waitFor(() -> c.getMousePosition() != null);
        robot.mousePress(button);
        robot.mouseRelease(button);
        // Lets the event queue process the click before the next step.
        robot.waitForIdle();
    }

    /** The first showing component that matches, in any window. */
    private static Component find(Predicate<Component> m)
    {
        for (Window w : Window.getWindows())
        {
            Component c = find(w, m);
            if (c != null)
                return c;
        }
        return null;
    }

    private static Component find(Component c, Predicate<Component> m)
    {
        // A hidden component ends the search of its whole subtree.
        if (!c.isShowing())
            return null;
        if (m.test(c))
            return c;
        // Searches depth-first, testing the parent before its children.
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
            {
                Component found = find(child, m);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static <T> T on(Callable<T> task) throws Exception
    {
        // The lambda cannot assign a local, so the result is carried out in a list.
        List<T> result = new ArrayList<T>(1);
        SwingUtilities.invokeAndWait(() -> {
            try
            {
                result.add(task.call());
            }
            catch (Exception e)
            {
                // invokeAndWait rethrows this wrapped in an InvocationTargetException.
                throw new RuntimeException(e);
            }
        });
        return result.get(0);
    }

    /** Polls on the event thread until the task gives something other than null or false (at most 60 s). */
    private static <T> T waitFor(Callable<T> task) throws Exception
    {
        long end = System.currentTimeMillis() + 60000;
        while (true)
        {
            T t = on(task);
            // Boolean.FALSE.equals covers tasks that return a Boolean as well as those that return
            // a component.
            if (t != null && !Boolean.FALSE.equals(t))
                return t;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // Polls every 100 ms.
            Thread.sleep(100);
        }
    }

    private static List<String> sorted(String... rows)
    {
        List<String> list = new ArrayList<String>();
        // Sorted the same way as rows(), so the lists compare equal regardless of order.
        Collections.addAll(list, rows);
        Collections.sort(list);
        return list;
    }
}
