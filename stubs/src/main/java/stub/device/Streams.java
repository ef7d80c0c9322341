package stub.device;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the measurement output of the tracker device. A foreground ("measure"),
 * background ("bkndmeasure 1") or factory background ("bkndmeasure 2") measurement, set up by its
 * configuration file (\data\measure.arg, \data\bkndmeas1.arg, \data\bkndmeas2.arg), sends one UDP
 * datagram per record to the address given with it; Tracker4xxx instead downloads the endless
 * \data\measure.dat or \data\bkndmeas.dat (set up by \data\measure.arg, \data\bkndmeas.arg). A
 * record is the time (seconds, microseconds) and one 8-byte slot per configured tag, read from the
 * device's state when it is sent; the stddev filter adds a slot per tag with the deviation of the
 * samples, 0 as the state holds still between samples. Records come every obsrate seconds
 * (nth_type=time), else every nsamps samples; start and continue triggers from the digital input
 * and the distance trigger are not served (no input, no motion).
 */
class Streams
{
    private static final long START = System.nanoTime();
    private static final double SAMPLES_PER_SECOND = 1000;

    private final TrackerDevice device;
    private final Map<Object, Stream> running = new HashMap<Object, Stream>();

    Streams(TrackerDevice device)
    {
        this.device = device;
    }

    /** The device clock: seconds since the stand-in was loaded. */
    static double time()
    {
        return (System.nanoTime() - START) / 1e9;
    }

    /** h1,h2,h3,h4,p1,p2 as in an FTP PORT command. */
    static InetSocketAddress address(String arg) throws IOException
    {
        String[] n = arg.split(",");
        return new InetSocketAddress(InetAddress.getByName(n[0] + "." + n[1] + "." + n[2] + "." + n[3]),
            Integer.parseInt(n[4]) * 256 + Integer.parseInt(n[5]));
    }

    /** measure [h,h,h,h,p,p] and bkndmeasure 1|2 [h,h,h,h,p,p]: starts or stops a UDP stream. */
    String command(String verb, String[] w)
    {
        boolean bknd = verb.equals("bkndmeasure");
        int a = bknd ? 2 : 1;
        if (w.length < a) return "501 Missing channel";
        String channel = bknd ? verb + " " + w[1] : verb;
        stop(channel);
        if (w.length == a) return "200 Measurement stopped";
        Stream s = configure(bknd ? "\\data\\bkndmeas" + w[1] + ".arg" : "\\data\\measure.arg");
        if (s == null) return "557 No valid measurement configuration";
        try {
            s.to = address(w[a]);
            s.udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        }
        catch (IOException | RuntimeException e) {
            return "501 Bad address " + w[a];
        }
        start(channel, s);
        return "200 Measurement started";
    }

    /** The stream a download of path gives, null if path is none or its configuration is not valid. */
    Stream download(String path)
    {
        if (!path.equals("\\data\\measure.dat") && !path.equals("\\data\\bkndmeas.dat")) return null;
        return configure(path.substring(0, path.length() - 3) + "arg");
    }

    private Stream configure(String argPath)
    {
        byte[] file;
        synchronized (device) {
            file = device.files.get(argPath);
        }
        if (file == null) return null;
        Stream s = new Stream();
        double nsamps = 1;
        for (String line : new String(file, StandardCharsets.ISO_8859_1).split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq < 0) continue;
            String k = line.substring(0, eq).trim();
            String v = line.substring(eq + 1).trim();
            if (k.equals("tag") || k.equals("point")) {
                if (!device.tags.containsKey(v)) return null;
                s.tags.add(v);
            }
            else if (k.equals("nsamps")) nsamps = Double.parseDouble(v);
            else if (k.equals("obsrate")) s.period = Double.parseDouble(v);
            else if (k.equals("filter")) s.stddev = v.equals("stddev");
        }
        if (s.period == 0) s.period = nsamps / SAMPLES_PER_SECOND;
        return s;
    }

    /** Sends the records of a download over its data connection until it is aborted. */
    void start(Socket control, Stream s, Socket data)
    {
        s.data = data;
        start((Object) control, s);
    }

    private synchronized void start(Object key, Stream s)
    {
        stop(key);
        running.put(key, s);
        s.setDaemon(true);
        s.start();
    }

    /** Stops the stream of a channel or of a session's download; false if there was none. */
    synchronized boolean stop(Object key)
    {
        Stream s = running.remove(key);
        if (s != null) s.halt();
        return s != null;
    }

    synchronized void stop()
    {
        for (Stream s : running.values()) s.halt();
        running.clear();
    }

    class Stream extends Thread
    {
        private final List<String> tags = new ArrayList<String>();
        private double period = 0;
        private boolean stddev = false;
        private InetSocketAddress to;
        private DatagramSocket udp;
        private Socket data;
        private volatile boolean halted = false;

        public void run()
        {
            try {
                OutputStream out = data == null ? null : data.getOutputStream();
                while (!halted) {
                    Thread.sleep(Math.max(1, Math.round(period * 1000)));
                    byte[] values = device.readTags(tags);
                    double t = time();
                    ByteBuffer b = ByteBuffer.allocate(8 + values.length * (stddev ? 2 : 1));
                    b.putInt((int) t).putInt((int) ((t - (int) t) * 1e6)).put(values);
                    if (out == null) udp.send(new DatagramPacket(b.array(), b.capacity(), to));
                    else out.write(b.array());
                }
            }
            catch (IOException | InterruptedException e) {}
        }

        void halt()
        {
            halted = true;
            interrupt();
            try {
                if (udp != null) udp.close();
                if (data != null) data.close();
            }
            catch (IOException e) {}
        }
    }
}
