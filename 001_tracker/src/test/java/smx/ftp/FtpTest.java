/*
 * A server thread on loopback answers each control line, offers a second socket through PASV, and
 * after STOR drains the data connection and sends its 226 only 600 ms later. The client uploads
 * one line in passive mode and gives sendEnd() 200 ms, which must time out. A following NOOP must
 * then return its own 200, not the late 226.
 */
package smx.ftp;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** A transfer's final reply that comes after the wait is not taken as the next command's reply. */
public class FtpTest
{
    @Test
    public void lateTransferReplyIsNotTakenForTheNextCommand() throws Exception
    {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 picks a free port, read back for the system property and the PASV reply.
        final ServerSocket control = new ServerSocket(0, 1, loopback);
        final ServerSocket data = new ServerSocket(0, 1, loopback);
        Thread device = new Thread(new Runnable() {
            public void run()
            {
                try {
                    Socket s = control.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                    Writer out = new OutputStreamWriter(s.getOutputStream(), "ISO-8859-1");
                    out.write("220 Ready\r\n");
                    out.flush();
                    for (String line; (line = in.readLine()) != null; ) {
                        String reply = "200 Ok";
                        // Lines other than USER, PASS, PASV and STOR, such as TYPE and NOOP, get
                        // 200. PASV gives the port as high and low byte: port 50000 gives 195,80,
                        // since 195 * 256 + 80 = 50000.
                        if (line.startsWith("USER")) reply = "331 Password";
                        else if (line.startsWith("PASS")) reply = "230 Logged in";
                        else if (line.startsWith("PASV")) reply = "227 Passive (127,0,0,1,"
                                + (data.getLocalPort() >> 8) + "," + (data.getLocalPort() & 255) + ")";
                        else if (line.startsWith("STOR")) {
                            Socket d = data.accept();
                            out.write("150 Open\r\n");
                            out.flush();
                            // Reads until the client closes the data connection, which finish()
                            // does before waiting for the final reply.
                            while (d.getInputStream().read() >= 0) {}
                            d.close();
                            // Longer than the 200 ms that sendEnd() waits, so the 226 arrives
                            // after its timeout.
                            Thread.sleep(600);
                            reply = "226 Stored";
                        }
                        out.write(reply + "\r\n");
                        out.flush();
                    }
                    s.close();
                }
                catch (Exception e) {}
            }
        });
        device.setDaemon(true);
        device.start();
        // connect() reads the control port from this property.
        System.setProperty("smx.ftp.port", Integer.toString(control.getLocalPort()));
        Ftp ftp = new Ftp();
        // Passive, so the client connects to the data socket named in the PASV reply.
        ftp.setDataOrientation(true);
        ftp.connect("127.0.0.1", "user", "password");
        assertEquals(150, ftp.sendStart("\\user\\late.dat"));
        ftp.sendLine("1");
        try {
            ftp.sendEnd(200);
            fail("a late final reply was not reported");
        }
        catch (FtpNoResponseException e) {}
        // The owed 226 is read and dropped before NOOP goes out, within NOOP's 2000 ms, so NOOP's
        // own 200 is returned.
        assertEquals(200, ftp.command("NOOP", 2000));
        control.close();
        data.close();
    }
}
