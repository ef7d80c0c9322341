package stub.device;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for tracker devices on the local network that answer the UDP multicast discovery and
 * settings commands of SolneVo and smx.tracker.Tracker: old-protocol trackers on port 4000 and
 * TrackerV2 trackers on port 54000. It listens on one NIC only (system property
 * smx.discovery.nic, default lo) in the groups given by smx.discovery.oldGroup and
 * smx.discovery.newGroup (defaults: the program's own groups), and replies to the group there.
 */
public class Discovery
{
    public static final int OLD_PORT = 4000;
    public static final int NEW_PORT = 54000;
    static final String V2_CMD = "TrackerV2 network command ";
    static final String V2_RESP = "TrackerV2 network response ";
    static final String MAC = "000000000000";

    private final List<DiscoveryTracker> trackers;
    private final List<MulticastSocket> sockets = new ArrayList<MulticastSocket>();
    private final List<Thread> threads = new ArrayList<Thread>();

    public Discovery(DiscoveryTracker... trackers)
    {
        this.trackers = Arrays.asList(trackers);
    }

    public synchronized void start() throws IOException
    {
        String name = System.getProperty("smx.discovery.nic", "lo");
        NetworkInterface nic = NetworkInterface.getByName(name);
        if (nic == null)
            throw new SocketException("no such NIC: " + name);
        listen(nic, System.getProperty("smx.discovery.oldGroup", "224.0.0.40"), OLD_PORT);
        listen(nic, System.getProperty("smx.discovery.newGroup", "239.0.0.40"), NEW_PORT);
    }

    public synchronized void stop() throws InterruptedException
    {
        for (MulticastSocket s : sockets)
            s.close();
        for (Thread t : threads)
            t.join();
        sockets.clear();
        threads.clear();
    }

    private void listen(NetworkInterface nic, String groupName, final int port) throws IOException
    {
        final InetAddress group = InetAddress.getByName(groupName);
        final MulticastSocket s = new MulticastSocket(port);
        s.setNetworkInterface(nic);
        s.setLoopbackMode(false); // false turns loopback on: the program runs on this machine
        s.joinGroup(new InetSocketAddress(group, port), nic);
        Thread t = new Thread("Discovery " + port)
        {
            public void run()
            {
                byte[] b = new byte[512];
                try
                {
                    while (true)
                    {
                        DatagramPacket dp = new DatagramPacket(b, b.length);
                        s.receive(dp);
                        String text = new String(b, 0, dp.getLength(), "US-ASCII").trim();
                        for (String reply : answer(text, port == OLD_PORT))
                        {
                            byte[] r = reply.getBytes("US-ASCII");
                            s.send(new DatagramPacket(r, r.length, group, port));
                        }
                    }
                }
                catch (IOException e)
                {
                    // closed by stop()
                }
            }
        };
        sockets.add(s);
        threads.add(t);
        t.start();
    }

    /** The replies to one datagram; our own replies and unknown text get none. */
    synchronized List<String> answer(String text, boolean oldProtocol)
    {
        List<String> out = new ArrayList<String>();
        String[] w = text.split("\\s+");
        for (DiscoveryTracker t : trackers)
        {
            if (t.v2 == oldProtocol)
                continue;
            if (oldProtocol)
                answerOld(t, text, w, out);
            else if (text.startsWith(V2_CMD + "all get eth1"))
                out.add(V2_RESP + t.serial + " eth1 " + cap(t.dhcp) + " " + MAC + " " + t.ip + " " + t.mask + " None None");
            else if (text.startsWith(V2_CMD + "all get wlan0") && t.wifi != DiscoveryTracker.NO_WIFI)
                out.add(V2_RESP + t.serial + " wlan0 False " + MAC + " " + t.wifiIp + " " + t.wifiMask + " None None True True None");
            else if (text.startsWith(V2_CMD + t.serial + " set eth1 "))
                out.add(V2_RESP + t.serial + (setEth1(t, w) ? " Ok" : " Invalid Format"));
        }
        return out;
    }

    private static void answerOld(DiscoveryTracker t, String text, String[] w, List<String> out)
    {
        if (text.equals("Tracker IP Address Identification"))
        {
            String r = "Tracker IP Resp " + field(t.ip) + field(t.mask) + field(dotted(Long.parseLong(t.serial)));
            if (t.wifi != DiscoveryTracker.NO_WIFI)
                r += field(t.wifi == DiscoveryTracker.WIFI_ON ? "WIFI_ON" : "WIFI_OFF") + field(t.wifiIp) + field(MAC);
            out.add(r);
        }
        else if (text.startsWith("Tracker IP Address Set ") && w.length == 7 && w[4].equals(t.serial))
        {
            try
            {
                String ip = dotted(Long.parseLong(w[5]));
                t.mask = dotted(Long.parseLong(w[6]));
                t.ip = ip;
                out.add("Tracker IP Address Set Succeed");
            }
            catch (NumberFormatException e)
            {
                out.add("Tracker IP Address Set Failed");
            }
        }
        else if (text.startsWith("Tracker VMCU ") && w.length == 4 && w[2].equals(t.serial) && t.wifi != DiscoveryTracker.NO_WIFI)
        {
            t.wifi = w[3].equals("wlan0") ? DiscoveryTracker.WIFI_ON : DiscoveryTracker.WIFI_OFF;
            out.add("Tracker VMCU Network Success @" + (t.wifi == DiscoveryTracker.WIFI_ON ? t.wifiIp : t.ip));
        }
    }

    /** "... set eth1 dhcp" or "... set eth1 static <ip> <mask>"; false if malformed. */
    private static boolean setEth1(DiscoveryTracker t, String[] w)
    {
        if (w.length == 7 && w[6].equals("dhcp"))
            t.dhcp = true;
        else if (w.length == 9 && w[6].equals("static") && isAddress(w[7]) && isAddress(w[8]))
        {
            t.dhcp = false;
            t.ip = w[7];
            t.mask = w[8];
        }
        else
            return false;
        return true;
    }

    private static boolean isAddress(String s)
    {
        return s.matches("(\\d{1,3}\\.){3}\\d{1,3}");
    }

    private static String cap(boolean b)
    {
        return b ? "True" : "False";
    }

    /** A 16-character field, padded with spaces. */
    private static String field(String s)
    {
        return String.format("%-16s", s);
    }

    private static String dotted(long n)
    {
        return (n >> 24 & 255) + "." + (n >> 16 & 255) + "." + (n >> 8 & 255) + "." + (n & 255);
    }

    /**
     * Presents two old-protocol trackers and one TrackerV2 until the process is ended; 234567 is at
     * 127.0.0.1, where TrackerDevice listens.
     */
    public static void main(String[] args) throws IOException
    {
        new Discovery(DiscoveryTracker.old(123456, "127.0.0.10", "255.255.255.0", DiscoveryTracker.WIFI_OFF, "127.0.0.11"),
                DiscoveryTracker.old(234567, "127.0.0.1", "255.0.0.0", DiscoveryTracker.NO_WIFI, null),
                DiscoveryTracker.v2("700123", "127.0.0.20", "255.255.255.0", false, "127.0.0.21", "255.255.0.0")).start();
        System.out.println("Discovery stand-in answering on " + System.getProperty("smx.discovery.nic", "lo"));
    }
}
