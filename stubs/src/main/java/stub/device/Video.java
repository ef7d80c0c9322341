package stub.device;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * Stands in for the camera stream of a TrackerCypher ("target_data h1,h2,h3,h4,p1,p2") or
 * TrackerVector ("video h1,h2,h3,h4,p1,p2") device: it connects back by TCP to port p1*256+p2 of
 * the client and sends ten frames a second (word 0x12345678, length, time in ms, then a PGM
 * picture of what the camera sees: dark, the lit SMR a bright disc) until the bare command
 * stops it.
 */
class Video implements Runnable
{
    private final TrackerDevice device;
    private Socket socket;

    Video(TrackerDevice device)
    {
        this.device = device;
    }

    synchronized String command(String arg, InetAddress client)
    {
        stop();
        String[] n = arg.trim().split(",");
        if (n.length < 6) return "200 Video stopped";
        try {
            socket = new Socket(client, Integer.parseInt(n[4].trim()) * 256 + Integer.parseInt(n[5].trim()));
        }
        catch (IOException e) {
            return "425 Cannot open the video connection";
        }
        Thread t = new Thread(this, "device video");
        t.setDaemon(true);
        t.start();
        return "222 Video started";
    }

    synchronized void stop()
    {
        try {
            if (socket != null) socket.close();
        }
        catch (IOException e) {}
        socket = null;
    }

    private byte[] picture()
    {
        double[] p;
        synchronized (device) {
            p = device.scene().pixel();
        }
        byte[] header = ("P5\n" + Scene.WIDTH + " " + Scene.HEIGHT + "\n255\n").getBytes();
        byte[] image = Arrays.copyOf(header, header.length + Scene.WIDTH * Scene.HEIGHT);
        for (int i = 0; i < Scene.WIDTH * Scene.HEIGHT; i++) {
            boolean lit = p != null && Math.hypot(i % Scene.WIDTH - p[0], i / Scene.WIDTH - p[1]) < 6;
            image[header.length + i] = (byte) (lit ? 255 : 24);
        }
        return image;
    }

    public void run()
    {
        Socket s;
        synchronized (this) {
            s = socket;
        }
        long start = System.currentTimeMillis();
        try {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                byte[] image = picture();
                out.writeInt(0x12345678);
                out.writeInt(image.length);
                out.writeInt((int) (System.currentTimeMillis() - start));
                out.write(image);
                out.flush();
                Thread.sleep(100);
            }
        }
        catch (IOException e) {}
        catch (InterruptedException e) {}
        finally {
            try {
                s.close();
            }
            catch (IOException e) {}
        }
    }
}
