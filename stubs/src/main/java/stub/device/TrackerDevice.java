/*
 * Presents a tracker device on the loopback address. The constructor loads the tag table from a
 * resource named after the kind, seeds the file store with empty histories, a capability file and
 * the probe files, and builds the scene, extras and message parts, which share this object's tags
 * through set, get and reset by role. Each accepted control connection runs in its own daemon
 * Session thread, which answers FTP-style verbs after login and passes any other line to the
 * message part. Command handling, tag reads and writes, and file-store access synchronize on the
 * device, and each tag read first lets the scene and extras recompute their tags. File paths are
 * trimmed, given backslashes and lowercased before they are used as keys, so names are matched
 * without regard to case.
 */
package stub.device;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for a laser tracker device (the firmware that Tracker4xxx, TrackerKeystone,
 * TrackerCypher or TrackerVector drive) on 127.0.0.1: its FTP-style control port with logins, a
 * file store, the one-time tag exchange (\data\single.arg, \data\singlbin.dat) over a tag table
 * (resource KIND.tags: name, type, value, role, unit), and the commands that change its state.
 * Start: java -cp stubs.jar stub.device.TrackerDevice [KIND] [PORT] [USER:PASSWORD ...]
 */
public class TrackerDevice
{
    /** The target types by their number; 7 is none of the drivers'. */
    private static final String[] TARGETS = {"smr_1_1/2", "mirror", "smr_1/2", "smr_7/8", "smr_user",
        "smr_1_1/2_windowed", "smr_7/8_windowed", null, "sixdof"};
    /** The distance modes by their number (system.distance_mode). */
    private static final String[] DISTANCE_MODES = {"user", "ifm", "ifm/adm", "adm"};
    private static final String CAPABILITY = "[APPS]\r\nCompIT, stub.app.CompIT, \"\\apps\\compit.jar\"\r\n\r\n[OPTIONAL HARDWARE]\r\nIFM is 1\r\nADM is 1\r\nLEVEL is 0\r\n";
    private static final String[] FILES = {"\\signatur\\capability.dat", "\\message\\stathst.dat",
        "\\message\\eventhst.dat", "\\message\\diaghst.dat", "\\message\\alarmhst.dat"};

    static class Tag
    {
        final String type;
        final String role;
        /** Device units per unit of its role (radian, metre), e.g. arcseconds per radian. */
        final double unit;
        final double home;
        double value;

        Tag(String type, double value, String role, double unit)
        {
            this.type = type;
            this.value = value;
            this.home = value;
            this.role = role;
            this.unit = unit;
        }
    }

    final String kind;
    private final Map<String, String> logins = new HashMap<String, String>();
    final Map<String, Tag> tags = new LinkedHashMap<String, Tag>();
    final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final List<Socket> sockets = new ArrayList<Socket>();
    private ServerSocket server;
    private boolean initialized = false;
    private final Scene scene;
    private final Video video = new Video(this);
    private final Extras extras;
    final Streams streams = new Streams(this);
    private final AsyncMessages messages;

    /** kind: the driver whose device this presents, e.g. "TrackerKeystone". */
    public TrackerDevice(String kind) throws IOException
    {
        this.kind = kind;
        logins.put("user", "");
        InputStream in = TrackerDevice.class.getResourceAsStream(kind + ".tags");
        if (in == null) throw new IOException("Unknown kind of device: " + kind);
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
        for (String line; (line = r.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            if (w.length < 3 || w[0].startsWith("#")) continue;
            double v = w[2].startsWith("0x") ? Long.parseLong(w[2].substring(2), 16) : Double.parseDouble(w[2]);
            tags.put(w[0], new Tag(w[1], v, w.length > 3 ? w[3] : "", w.length > 4 ? Double.parseDouble(w[4]) : 1));
        }
        r.close();
        for (String f : FILES) files.put(key(f), new byte[0]);
        files.put(key(FILES[0]), CAPABILITY.getBytes("ISO-8859-1"));
        Probes.install(files);
        scene = new Scene(this, kind.equals("TrackerCypher"), new double[] {get("az"), get("zen"), get("dist")});
        extras = new Extras(this);
        messages = new AsyncMessages(this);
    }

    /** Accepts name with password (names ignore case). */
    public void addLogin(String name, String password)
    {
        logins.put(name.toLowerCase(Locale.ENGLISH), password);
    }

    /** The SMR in front of the device and what its cameras see. */
    public Scene scene()
    {
        return scene;
    }

    /** Messages, histories, alarms and hardware readings (see AsyncMessages). */
    public AsyncMessages messages()
    {
        return messages;
    }

    /** Clock, weather, batteries, LEDs, reboot (see Extras). */
    public Extras extras()
    {
        return extras;
    }

    /** Listens on 127.0.0.1; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException
    {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            public void run()
            {
                try {
                    while (true) {
                        final Socket s = server.accept();
                        synchronized (sockets) {
                            sockets.add(s);
                        }
                        Thread session = new Thread(new Session(s), "device session");
                        session.setDaemon(true);
                        session.start();
                    }
                }
                catch (IOException e) {}
            }
        }, "device " + kind);
        t.start();
        return server.getLocalPort();
    }

    public void stop() throws IOException
    {
        video.stop();
        streams.stop();
        messages.stop();
        server.close();
        synchronized (sockets) {
            for (Socket s : sockets) s.close();
            sockets.clear();
        }
    }

    private static String key(String path)
    {
        return path.trim().replace('/', '\\').toLowerCase(Locale.ENGLISH);
    }

    void set(String role, double value)
    {
        for (Tag t : tags.values()) if (t.role.equals(role)) t.value = value * t.unit;
    }

    /** Puts the tags of a role back to their power-up value. */
    void reset(String role)
    {
        for (Tag t : tags.values()) if (t.role.equals(role)) t.value = t.home;
    }

    double get(String role)
    {
        for (Tag t : tags.values()) if (t.role.equals(role)) return t.value / t.unit;
        return 0;
    }

    /** Runs one command line and gives the reply. */
    synchronized String command(String line)
    {
        String[] w = line.trim().toLowerCase(Locale.ENGLISH).split("\\s+");
        String arg = w.length > 1 ? w[1] : "";
        if (w[0].equals("reboot")) initialized = false;
        String extra = extras.command(w);
        if (extra != null) return extra;
        if (w[0].equals("init") || (w[0].equals("calibrate") && arg.equals("startup"))) {
            initialized = true;
            set("encoder", 0);
            set("motors", 1);
            return "200 Initialized";
        }
        if (w[0].equals("motors") || w[0].equals("servo") && (arg.equals("on") || arg.equals("off"))) {
            set("motors", arg.equals("on") ? 1 : 0);
            return "200 OK";
        }
        if (w[0].equals("tracking") || w[0].equals("servo") && (arg.equals("track") || arg.equals("notrack"))) {
            set("tracking", arg.equals("on") || arg.equals("track") ? 0 : 1);
            return "200 OK";
        }
        if (w[0].equals("target")) {
            for (int i = 0; i < TARGETS.length; i++) {
                if (arg.equals(TARGETS[i])) {
                    set("target", i);
                    return "200 OK";
                }
            }
            return "501 Unknown target " + arg;
        }
        if (w[0].equals("dist_mode")) {
            int mode = Arrays.asList(DISTANCE_MODES).indexOf(arg);
            if (mode < 0) return "501 Unknown distance mode " + arg;
            set("distmode", mode);
            return "200 OK";
        }
        if (w[0].equals("home") || w[0].equals("move") || w[0].equals("moveto")) {
            if (!initialized || get("motors") != 1) return "556 05 Motors are off";
            if (w[0].equals("home")) {
                for (Tag t : tags.values()) {
                    if (t.role.equals("az")) t.value = arg.equals("b") ? t.home + Math.PI * t.unit : t.home;
                    if (t.role.equals("zen")) t.value = arg.equals("b") ? -t.home : t.home;
                    if (t.role.equals("dist")) t.value = t.home;
                }
                return extras.homed(w);
            }
            if (w.length < 5) return "501 Missing arguments";
            boolean relative = w[4].equals("r");
            try {
                String[] roles = {"az", "zen", "dist"};
                for (int i = 0; i < 3; i++) {
                    double v = Double.parseDouble(w[i + 1].replace("?", ""));
                    set(roles[i], relative ? get(roles[i]) + v : v);
                }
            }
            catch (NumberFormatException e) {
                return "501 Bad number";
            }
            return "200 Moved";
        }
        String reply = scene.command(w);
        if (reply != null) return reply;
        return "500 Unknown command " + w[0];
    }

    /** The 8-byte big-endian slots of the named tags' values. */
    synchronized byte[] readTags(List<String> names)
    {
        scene.see();
        extras.refresh();
        ByteBuffer b = ByteBuffer.allocate(8 * names.size());
        for (int i = 0; i < names.size(); i++) {
            Tag t = tags.get(names.get(i));
            b.position(8 * i);
            if (t.type.equals("u8")) b.put((byte) t.value);
            else if (t.type.equals("u16")) b.putShort((short) t.value);
            else if (t.type.equals("u32")) b.putInt((int) (long) t.value);
            else b.putDouble(t.value);
        }
        return b.array();
    }

    synchronized String writeTags(List<String> names, byte[] data)
    {
        if (data.length != 8 * names.size()) return "557 Expected " + names.size() + " values";
        ByteBuffer b = ByteBuffer.wrap(data);
        for (int i = 0; i < names.size(); i++) {
            Tag t = tags.get(names.get(i));
            b.position(8 * i);
            if (t.type.equals("u8")) t.value = b.get() & 0xFF;
            else if (t.type.equals("u16")) t.value = b.getShort() & 0xFFFF;
            else if (t.type.equals("u32")) t.value = b.getInt() & 0xFFFFFFFFL;
            else t.value = b.getDouble();
        }
        return "226 Values written";
    }

    /** One control connection: login, data connections, transfers and commands. */
    private class Session implements Runnable
    {
        private final Socket control;
        private Writer out;
        private String user = null;
        private boolean loggedIn = false;
        private int activePort = -1;
        private ServerSocket passive = null;
        private List<String> selection = null;

        Session(Socket control)
        {
            this.control = control;
        }

        private void reply(String text) throws IOException
        {
            out.write(text + "\r\n");
            out.flush();
        }

        public void run()
        {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(control.getInputStream(), "ISO-8859-1"));
                out = new OutputStreamWriter(control.getOutputStream(), "ISO-8859-1");
                reply("220 " + kind + " ready");
                for (String line; (line = in.readLine()) != null; ) {
                    int sp = line.indexOf(' ');
                    String verb = (sp < 0 ? line : line.substring(0, sp)).toUpperCase(Locale.ENGLISH);
                    String arg = sp < 0 ? "" : line.substring(sp + 1);
                    if (verb.equals("QUIT")) {
                        reply("221 Bye");
                        break;
                    }
                    else if (verb.equals("USER")) {
                        user = arg.trim().toLowerCase(Locale.ENGLISH);
                        loggedIn = false;
                        reply("331 Password required");
                    }
                    else if (verb.equals("PASS")) {
                        loggedIn = user != null && arg.equals(logins.get(user));
                        reply(loggedIn ? "230 Logged in" : "530 Login incorrect");
                    }
                    else if (!loggedIn) reply("530 Not logged in");
                    else if (verb.equals("TYPE") || verb.equals("NOOP")) reply("200 OK");
                    else if (verb.equals("ABOR")) {
                        if (streams.stop(control)) reply("426 Transfer aborted");
                        reply("226 Abort complete");
                    }
                    else if (verb.equals("PORT")) port(arg);
                    else if (verb.equals("PASV")) pasv();
                    else if (verb.equals("STOR")) store(key(arg));
                    else if (verb.equals("RETR")) retrieve(key(arg));
                    else if (verb.equals("VIDEO") || verb.equals("TARGET_DATA")) reply(video.command(arg, control.getInetAddress()));
                    else reply(messages.command(line));
                }
            }
            catch (IOException e) {}
            finally {
                try {
                    control.close();
                    if (passive != null) passive.close();
                }
                catch (IOException e) {}
            }
        }

        private void port(String arg) throws IOException
        {
            String[] n = arg.trim().split(",");
            // Only the two port numbers of the PORT argument are used, and data connections are
            // made back to the host of the control connection. In FTP, the first four numbers name
            // the host to connect to, so a client that points the data connection at another host
            // is not served that way here.
            activePort = Integer.parseInt(n[4]) * 256 + Integer.parseInt(n[5]);
            if (passive != null) passive.close();
            passive = null;
            reply("200 PORT command successful");
        }

        private void pasv() throws IOException
        {
            if (passive != null) passive.close();
            passive = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            int p = passive.getLocalPort();
            reply("227 Entering Passive Mode (127,0,0,1," + p / 256 + "," + p % 256 + ")");
        }

        /** The data connection: accepted (passive), or made back to the client's host (PORT). */
        private Socket data() throws IOException
        {
            if (passive != null) {
                try {
                    passive.setSoTimeout(10000);
                    return passive.accept();
                }
                finally {
                    passive.close();
                    passive = null;
                }
            }
            Socket s = new Socket();
            s.connect(new InetSocketAddress(control.getInetAddress(), activePort), 10000);
            return s;
        }

        private void store(String path) throws IOException
        {
            if (passive == null && activePort < 0) {
                reply("425 Use PORT or PASV first");
                return;
            }
            Socket s = data();
            reply("150 Opening data connection for " + path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = s.getInputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
            s.close();
            byte[] content = bytes.toByteArray();
            if (path.equals("\\data\\singlbin.dat")) {
                reply(selection == null ? "557 No tags selected" : writeTags(selection, content));
                return;
            }
            if (path.equals("\\data\\single.arg")) {
                selection = new ArrayList<String>();
                for (String name : new String(content, "ISO-8859-1").split("\r?\n")) {
                    if (name.trim().length() == 0) continue;
                    if (!tags.containsKey(name.trim())) {
                        selection = null;
                        reply("557 Unknown tag " + name.trim());
                        return;
                    }
                    selection.add(name.trim());
                }
            }
            synchronized (TrackerDevice.this) {
                files.put(path, content);
                Probes.stored(files, path, content);
            }
            reply("226 Transfer complete");
        }

        private void retrieve(String path) throws IOException
        {
            Streams.Stream stream = streams.download(path);
            if (stream != null) {
                streams.start(control, stream, data());
                reply("150 Opening data connection for " + path);
                return;
            }
            byte[] content;
            if (path.equals("\\data\\singlbin.dat")) content = selection == null ? null : readTags(selection);
            else synchronized (TrackerDevice.this) {
                content = files.get(path);
            }
            if (content == null || (passive == null && activePort < 0)) {
                if (passive != null) passive.close();
                passive = null;
                reply(content == null ? "557 No such file " + path : "425 Use PORT or PASV first");
                return;
            }
            Socket s = data();
            reply("150 Opening data connection for " + path);
            try {
                OutputStream o = s.getOutputStream();
                o.write(content);
                o.flush();
                s.close();
                reply("226 Transfer complete");
            }
            catch (IOException e) {
                s.close();
                reply("426 Transfer aborted");
            }
        }
    }

    public static void main(String[] args) throws IOException
    {
        TrackerDevice device = new TrackerDevice(args.length > 0 ? args[0] : "TrackerKeystone");
        for (int i = 2; i < args.length; i++) {
            int c = args[i].indexOf(':');
            device.addLogin(args[i].substring(0, c), args[i].substring(c + 1));
        }
        int port = device.start(args.length > 1 ? Integer.parseInt(args[1]) : 21);
        System.out.println(device.kind + " device stand-in listening on 127.0.0.1:" + port);
    }
}
