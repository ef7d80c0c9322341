package stub.device;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for the messages the tracker device sends on its own. After every command and every
 * 20 ms it compares its state with the last one and reports each change as a line: status
 * "S code on|off" (01 motors on, 02 target lost), change "E code value" (01 tracking mode, 03 target
 * type), alarm "A number on|off", diagnostic "D 01 reply reason command" (a refused command); each
 * ends with the device time and a running id (hex); Tracker4xxx lines carry the time of day after
 * the letter. Lines go to \message\stathst.dat, eventhst.dat, alarmhst.dat, diaghst.dat and to the
 * receiver set by "asyncmsg h,h,h,h,p,p" (a UDP datagram per line; TrackerCypher: a binary record
 * per alarm, selector, integer flag, on flag, value) or Tracker4xxx's "statconn h,h,h,h,p,p" (a TCP
 * connection the device opens, which first gets the status, change and alarm lines so far). Alarms:
 * "configure_alarm N enable TAG high|low LIMIT | change" and "configure_alarm N disable", or the
 * alarm tags of the database (temp_alarm_N.* on Tracker4xxx, alarm.N.* on the others) that watch
 * external temperature N; TrackerCypher shows the configured ones in its alarm.config.N.* tags. A
 * lost target (lock) sets the error bit of the position status tags; the 6DOF values (role sixdof)
 * are in error unless the target is the 6DOF probe (type 8).
 */
public class AsyncMessages
{
    private static final String HISTORY = "SEAD";
    private static final String[] FILES = {"stathst", "eventhst", "alarmhst", "diaghst"};
    /** TrackerCypher's tags alarm.config.N.FIELD of a configured alarm; its type is 1 high, 2 low, 3 change. */
    private static final String[] CONFIG = {"enabled", "dbindex", "type", "setpoint"};
    private static final List<String> MODES = Arrays.asList("", "high", "low", "change");

    private final TrackerDevice device;
    private final boolean binary;
    private final boolean clock;
    private final Map<String, Double> last = new HashMap<String, Double>();
    private final Map<String, String> watched = new HashMap<String, String>();
    private final Map<Integer, String[]> alarms = new HashMap<Integer, String[]>();
    private final List<String> replay = new ArrayList<String>();
    private int count = 0;
    private DatagramSocket udp;
    private InetSocketAddress to;
    private Socket tcp;
    private volatile boolean stopped = false;

    AsyncMessages(TrackerDevice device)
    {
        this.device = device;
        binary = device.kind.equals("TrackerCypher");
        clock = device.kind.equals("Tracker4xxx");
        for (int n = 1; binary && n <= 24; n++) {
            for (String field : CONFIG) {
                String type = field.equals("setpoint") ? "double" : "u32";
                device.tags.put("alarm.config." + n + "." + field, new TrackerDevice.Tag(type, 0, "", 1));
            }
        }
        last.putAll(state());
        Thread t = new Thread(new Runnable() {
            public void run()
            {
                try {
                    while (!stopped) {
                        Thread.sleep(20);
                        check();
                    }
                }
                catch (InterruptedException e) {}
            }
        }, "device messages");
        t.setDaemon(true);
        t.start();
    }

    /** A reading of the device's hardware changes, e.g. a probe button or an external temperature. */
    public void set(String tag, double value)
    {
        synchronized (device) {
            device.tags.get(tag).value = value;
        }
        check();
    }

    /** Runs one command line, the device's own or one of the measure and message commands. */
    String command(String line)
    {
        String[] w = line.trim().split("\\s+");
        String verb = w[0].toLowerCase(Locale.ENGLISH);
        String reply;
        if (verb.equals("measure") || verb.equals("bkndmeasure")) reply = device.streams.command(verb, w);
        else if (verb.equals("asyncmsg") || verb.equals("statconn")) reply = receiver(verb, w);
        else if (verb.equals("configure_alarm")) reply = configure(w);
        else reply = device.command(line);
        if (reply.startsWith("5")) {
            String[] r = reply.split("\\s+");
            synchronized (device) {
                report('D', "01 " + r[0] + " " + (r[0].equals("556") ? r[1] : "0") + " " + verb);
            }
        }
        check();
        return reply;
    }

    private String receiver(String verb, String[] w)
    {
        synchronized (device) {
            close();
            if (w.length < 2) return "200 Messages stopped";
            try {
                InetSocketAddress a = Streams.address(w[1]);
                if (verb.equals("statconn")) {
                    tcp = new Socket();
                    tcp.connect(a, 2000);
                    for (String line : replay) send(line);
                }
                else {
                    udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
                    to = a;
                }
            }
            catch (IOException | RuntimeException e) {
                close();
                return "425 Cannot reach " + w[1];
            }
            return "228 Messages on";
        }
    }

    private String configure(String[] w)
    {
        synchronized (device) {
            try {
                int n = Integer.parseInt(w[1]);
                alarms.remove(n);
                last.remove("A" + n);
                if (w.length > 4 && w[2].equalsIgnoreCase("enable")) {
                    if (!device.tags.containsKey(w[3])) return "501 Unknown tag " + w[3];
                    String mode = w[4].toLowerCase(Locale.ENGLISH);
                    String limit = mode.equals("change") ? "0" : String.valueOf(Double.parseDouble(w[5]));
                    alarms.put(n, new String[] {w[3], mode, limit});
                    if (mode.equals("change")) last.put("A" + n, value(w[3]));
                }
                String[] c = alarms.get(n);
                double[] config = c == null ? new double[4]
                    : new double[] {1, new ArrayList<String>(device.tags.keySet()).indexOf(c[0]), MODES.indexOf(c[1]), Double.parseDouble(c[2])};
                for (int i = 0; i < CONFIG.length; i++) {
                    TrackerDevice.Tag t = device.tags.get("alarm.config." + n + "." + CONFIG[i]);
                    if (t != null) t.value = config[i];
                }
                return "200 Alarm configured";
            }
            catch (RuntimeException e) {
                return "501 Bad alarm configuration";
            }
        }
    }

    private double value(String tag)
    {
        TrackerDevice.Tag t = device.tags.get(tag);
        return t == null ? Double.NaN : t.value;
    }

    private static Double on(boolean b)
    {
        return b ? 1.0 : 0.0;
    }

    /** What the messages watch: statuses, changes and alarm states (a change alarm: the value). */
    private Map<String, Double> state()
    {
        Map<String, Double> s = new TreeMap<String, Double>();
        device.readTags(new ArrayList<String>());
        device.set("sixdof", device.get("target") == 8 ? 0 : 1);
        s.put("S1", on(device.get("motors") == 1));
        s.put("S2", on(device.get("lock") != 2));
        s.put("E1", device.get("tracking"));
        s.put("E3", device.get("target"));
        for (int n = 1; n <= 8; n++) {
            String p = clock ? "temp_alarm_" + n : "alarm." + n;
            double type = value(p + (clock ? ".alarm_type" : ".type"));
            if (Double.isNaN(type)) continue;
            if (clock && value(p + ".input_selector") != 3) type = 0;
            String tag = clock ? "temp_input_" + ((int) value(p + ".point") - 27) + ".output"
                : "weather.device.temperature.ext" + n + ".reading.value";
            double v = value(tag);
            double sp = value(p + ".setpoint");
            double off = Math.abs(v - sp) - value(p + (clock ? ".tolerance" : ".deviation"));
            s.put("A" + n, on(type == 1 && off > 0 || type == 2 && v > sp || type == 3 && v < sp));
            watched.put("A" + n, tag);
        }
        for (Map.Entry<Integer, String[]> a : alarms.entrySet()) {
            String[] c = a.getValue();
            double v = value(c[0]);
            double limit = Double.parseDouble(c[2]);
            s.put("A" + a.getKey(), c[1].equals("change") ? v : on(c[1].equals("high") ? v > limit : v < limit));
            watched.put("A" + a.getKey(), c[0]);
        }
        return s;
    }

    /** Reports what changed since the last check. */
    void check()
    {
        synchronized (device) {
            for (Map.Entry<String, Double> e : state().entrySet()) {
                Double was = last.put(e.getKey(), e.getValue());
                if (e.getValue().equals(was == null ? 0.0 : was)) continue;
                int n = Integer.parseInt(e.getKey().substring(1));
                double v = e.getValue();
                if (e.getKey().startsWith("E")) report('E', String.format(Locale.ENGLISH, "%02X %d", n, (long) v));
                else if (e.getKey().startsWith("S")) {
                    if (n == 2) device.set("status", v == 1 ? (clock ? 2 : 1) : 0);
                    report('S', String.format(Locale.ENGLISH, "%02X %s", n, v == 1 ? "on" : "off"));
                }
                else {
                    String[] c = alarms.get(n);
                    boolean on = c != null && c[1].equals("change") ? v != 0 : v == 1;
                    report('A', n + (on ? " on" : " off"));
                    if (binary) alarm(n, on, device.tags.get(watched.get(e.getKey())));
                }
            }
        }
    }

    /** Keeps a message in its history and sends it as a line (not to TrackerCypher). */
    private void report(char type, String fields)
    {
        String line = type + (clock ? String.format(Locale.ENGLISH, " %tT", System.currentTimeMillis()) : "") + " " + fields
            + String.format(Locale.ENGLISH, " %.3f %X", Streams.time(), ++count);
        String file = "\\message\\" + FILES[HISTORY.indexOf(type)] + ".dat";
        byte[] old = device.files.get(file);
        byte[] add = (line + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
        byte[] all = Arrays.copyOf(old, old.length + add.length);
        System.arraycopy(add, 0, all, old.length, add.length);
        device.files.put(file, all);
        if (type != 'D') replay.add(line);
        if (!binary) send(line);
    }

    private void send(String line)
    {
        byte[] b = (line + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
        try {
            if (tcp != null) tcp.getOutputStream().write(b);
            else if (udp != null) udp.send(new DatagramPacket(b, b.length, to));
        }
        catch (IOException e) {
            close();
        }
    }

    /** TrackerCypher's record of alarm n: selector, integer flag, on flag, the watched tag's value. */
    private void alarm(int n, boolean on, TrackerDevice.Tag t)
    {
        boolean integer = !t.type.equals("double");
        ByteBuffer b = ByteBuffer.allocate(12).putShort((short) n).put((byte) (integer ? 1 : 0)).put((byte) (on ? 1 : 0));
        if (integer) b.putInt((int) (long) t.value).putInt(0);
        else b.putDouble(t.value);
        try {
            if (udp != null) udp.send(new DatagramPacket(b.array(), 12, to));
        }
        catch (IOException e) {
            close();
        }
    }

    void stop()
    {
        stopped = true;
        synchronized (device) {
            close();
        }
    }

    private void close()
    {
        try {
            if (udp != null) udp.close();
            if (tcp != null) tcp.close();
        }
        catch (IOException e) {}
        udp = null;
        tcp = null;
    }
}
