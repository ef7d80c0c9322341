/*
 * Wraps an Apache Commons Net FTPClient so callers can exchange command lines for reply codes and
 * stream a remote file's contents as typed values. Each control exchange runs between begin() and
 * end(), which set the busy flag so only one exchange runs at a time. A transfer opened by
 * sendStart() or receiveStart() stays in data/out/in until finish(), and while it is open every
 * begin(true, ...) exchange is refused as busy. abort() and abortTransfer() may run from another
 * thread; they set aborted, which failure(), out() and in() turn into FtpAbortedException. A final
 * reply lost to a timeout is marked owed and read before the next line goes out.
 */
package smx.ftp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * One control connection to a tracker: a command line gets a reply code, and a transfer of a
 * remote file carries text lines (CRLF) or big-endian binary values. The control port is the
 * system property smx.ftp.port (default 21).
 */
public class Ftp
{
    /**
     * Milliseconds. Used for connecting, as the default socket timeout, and for opening and
     * closing transfers unless the caller passes its own.
     */
    private static final int DEFAULT_TIMEOUT = 10000;

    /**
     * Gives access to the control output, to send a line without reading its reply. A transfer's
     * final reply that was not read is read before the next line is sent.
     */
    private static class Client extends FTPClient
    {
        /**
         * Set by finish() when waiting for a transfer's final reply failed. Cleared when that
         * reply is read or the connection is closed.
         */
        boolean replyOwed = false;

        /**
         * Every line sent this way first reads the owed reply, so the reply read next answers this
         * line and not a late transfer.
         */
        public int sendCommand(String command, String args) throws IOException
        {
            readOwedReply();
            return super.sendCommand(command, args);
        }

        /**
         * Writes straight to the control writer and leaves the reply unread. It is read later by
         * responseOnly(), by command()'s waiting thread after ABOR, or by abortTransfer().
         */
        void sendOnly(String line) throws IOException
        {
            if (_controlOutput_ == null) throw new IOException("Connection is not open");
            readOwedReply();
            _controlOutput_.write(line + "\r\n");
            _controlOutput_.flush();
        }

        /**
         * Reads and drops exactly one reply, and only when one is owed.
         */
        private void readOwedReply() throws IOException
        {
            if (!replyOwed) return;
            getReply();
            replyOwed = false;
        }
    }

    private final Client client = new Client();
    /**
     * Read only by connect(), so a change takes effect on the next connection.
     */
    private boolean passive = false;
    /**
     * True while an exchange runs between begin() and end(), or while abortTransfer() runs.
     */
    private boolean busy = false;
    /**
     * True only while command() waits for its reply, the one case abort() acts on.
     */
    private boolean commandPending = false;
    /**
     * Set by abort() or abortTransfer() and cleared only by the next begin(), so failure(), out()
     * and in() still see it after end().
     */
    private boolean aborted = false;
    /**
     * True while abortTransfer() is exchanging ABOR with the device; finish() waits until it is
     * false.
     */
    private boolean aborting = false;
    /**
     * Non-null exactly while a transfer is open. One of out and in wraps it and the other stays
     * null.
     */
    private Closeable data = null;
    private DataOutputStream out = null;
    private DataInputStream in = null;

    /**
     * True: the client opens each data connection to the device (passive). False (default): the
     * device connects back to the client (active).
     */
    public void setDataOrientation(boolean passive)
    {
        this.passive = passive;
    }

    /**
     * A failure at any step closes the socket again, so the object can be connected anew. A
     * rejected login reports the device's reply text.
     */
    public void connect(String host, String user, String password) throws FtpException
    {
        if (client.isConnected()) throw new FtpAlreadyConnectedException("Already connected");
        try {
            client.setConnectTimeout(DEFAULT_TIMEOUT);
            client.setDefaultTimeout(DEFAULT_TIMEOUT);
            client.connect(host, Integer.getInteger("smx.ftp.port", 21).intValue());
            if (!client.login(user, password)) throw new FtpException(getLastResponse());
            // Binary type, so the CRLF written by sendLine() and the binary values pass through
            // unchanged.
            client.setFileType(FTP.BINARY_FILE_TYPE);
            if (passive) client.enterLocalPassiveMode();
            else client.enterLocalActiveMode();
        }
        catch (IOException e) {
            close();
            throw failure(e);
        }
        catch (FtpException e) {
            close();
            throw e;
        }
    }

    /**
     * close() runs even when logout fails, so the object always ends disconnected.
     */
    public void disconnect() throws FtpException
    {
        if (!client.isConnected()) throw new FtpNotConnectedException("Not connected");
        try {
            client.logout();
        }
        catch (IOException e) {
            throw failure(e);
        }
        finally {
            close();
        }
    }

    /**
     * Drops the transfer and any owed reply before closing the socket. Errors on the way out are
     * ignored.
     */
    private void close()
    {
        closeData();
        client.replyOwed = false;
        try {
            client.disconnect();
        }
        catch (IOException e) {}
    }

    /**
     * Local end of the control connection.
     */
    public InetAddress getIPAddress() throws FtpException
    {
        if (!client.isConnected()) throw new FtpNotConnectedException("Not connected");
        return client.getLocalAddress();
    }

    public InetAddress getRemoteIPAddress() throws FtpException
    {
        if (!client.isConnected()) throw new FtpNotConnectedException("Not connected");
        return client.getRemoteAddress();
    }

    /** The whole text of the last reply, starting with its code. */
    public String getLastResponse() throws FtpException
    {
        return client.getReplyString().trim();
    }

    /** Marks a control exchange; idle: no transfer may be open; command: abort() may end it. */
    private synchronized void begin(boolean idle, boolean command) throws FtpException
    {
        if (!client.isConnected()) throw new FtpNotConnectedException("Not connected");
        // A second exchange, or an idle one while a transfer is open, is refused rather than
        // queued.
        if (busy || (idle && data != null)) throw new FtpBusyException("Busy");
        busy = true;
        commandPending = command;
        // Clearing here limits an abort to the exchange it interrupted.
        aborted = false;
    }

    /**
     * Returns whether an abort hit this exchange; the flag itself stays set.
     */
    private synchronized boolean end()
    {
        busy = false;
        commandPending = false;
        return aborted;
    }

    /**
     * An IOException caused by an abort, such as a stream closed by abortTransfer(), is reported
     * as the abort. A timeout becomes FtpNoResponseException, and anything else becomes
     * FtpIOException.
     */
    private FtpException failure(IOException e)
    {
        if (aborted) return new FtpAbortedException("Aborted");
        if (e instanceof SocketTimeoutException) return new FtpNoResponseException(e.toString());
        return new FtpIOException(e.toString());
    }

    /** Sends one command line and returns the reply code; waits at most timeoutMs for it. */
    public int command(String cmd, int timeoutMs) throws FtpException
    {
        begin(true, true);
        boolean wasAborted = false;
        try {
            client.setSoTimeout(timeoutMs);
            int code = client.sendCommand(cmd);
            // When abort() ran, its ABOR gets a reply of its own. Reading one more reply consumes
            // it, so it is not taken as the answer to a later line.
            wasAborted = end();
            if (!wasAborted) return code;
            client.getReply();
        }
        catch (IOException e) {
            throw failure(e);
        }
        finally {
            // When aborted, end() has already run. Otherwise this covers both the normal return
            // and any exception; a second end() only clears flags again.
            if (!wasAborted) end();
        }
        throw new FtpAbortedException("Aborted");
    }

    /** Makes a command() waiting in another thread return with FtpAbortedException. */
    public synchronized void abort() throws FtpException
    {
        // Acts only while command() waits and only once. The waiting thread reads ABOR's reply, so
        // no reply is read here.
        if (!commandPending || aborted) return;
        aborted = true;
        try {
            client.sendOnly("ABOR");
        }
        catch (IOException e) {
            throw new FtpIOException(e.toString());
        }
    }

    /**
     * Sends without waiting for a reply and cannot be ended by abort(). Pair it with
     * responseOnly() to read the answer.
     */
    public void commandOnly(String cmd) throws FtpException
    {
        begin(true, false);
        try {
            client.sendOnly(cmd);
        }
        catch (IOException e) {
            throw failure(e);
        }
        finally {
            end();
        }
    }

    /**
     * Reads the next reply on the control connection, whatever line it answers.
     */
    public int responseOnly(int timeoutMs) throws FtpException
    {
        begin(true, false);
        try {
            client.setSoTimeout(timeoutMs);
            return client.getReply();
        }
        catch (IOException e) {
            throw failure(e);
        }
        finally {
            end();
        }
    }

    /** Opens an upload of remotePath; 150 when the data connection is open. */
    public int sendStart(String remotePath) throws FtpException
    {
        begin(true, false);
        try {
            client.setSoTimeout(DEFAULT_TIMEOUT);
            // Null when the device refused the file: no transfer is opened and the refusal code is
            // returned.
            OutputStream os = client.storeFileStream(remotePath);
            if (os != null) open(os, new DataOutputStream(new BufferedOutputStream(os)), null);
            // end() in finally clears busy, but the open transfer still blocks idle exchanges
            // until sendEnd() or sendAbort().
            return client.getReplyCode();
        }
        catch (IOException e) {
            throw failure(e);
        }
        finally {
            end();
        }
    }

    /** Opens a download of remotePath; 150 when the data connection is open. */
    public int receiveStart(String remotePath) throws FtpException
    {
        begin(true, false);
        try {
            client.setSoTimeout(DEFAULT_TIMEOUT);
            InputStream is = client.retrieveFileStream(remotePath);
            if (is != null) open(is, null, new DataInputStream(new BufferedInputStream(is)));
            return client.getReplyCode();
        }
        catch (IOException e) {
            throw failure(e);
        }
        finally {
            end();
        }
    }

    /**
     * Synchronized so that abortTransfer() sees all three fields set together.
     */
    private synchronized void open(Closeable data, DataOutputStream out, DataInputStream in)
    {
        this.data = data;
        this.out = out;
        this.in = in;
    }

    /**
     * Closing the stream ends an upload on the device side and makes blocked transfer calls in
     * another thread fail.
     */
    private synchronized void closeData()
    {
        if (data != null) {
            try {
                data.close();
            }
            catch (IOException e) {}
        }
        data = null;
        out = null;
        in = null;
    }

    public int sendEnd() throws FtpException
    {
        return finish(DEFAULT_TIMEOUT);
    }

    /** Closes the upload and returns the final reply, 226 when the file was taken. */
    public int sendEnd(int timeoutMs) throws FtpException
    {
        return finish(timeoutMs);
    }

    /** Closes the download and returns the final reply, 226 when it completed. */
    public int receiveEnd() throws FtpException
    {
        return finish(DEFAULT_TIMEOUT);
    }

    private int finish(int timeoutMs) throws FtpException
    {
        synchronized (this) {
            // Waits out an abortTransfer() in progress, so its replies are read before this call
            // reads.
            while (aborting) {
                try {
                    wait();
                }
                catch (InterruptedException e) {
                    throw new FtpAbortedException("Interrupted");
                }
            }
        }
        // idle is false because this is the one exchange allowed while a transfer is open.
        begin(false, false);
        try {
            DataOutputStream o;
            synchronized (this) {
                // With no transfer (never opened, or ended by abortTransfer()), the last reply
                // code is returned without reading.
                if (data == null) return client.getReplyCode();
                o = out;
            }
            // The buffered wrapper is not closed by closeData(), so unflushed bytes would never
            // reach the device.
            if (o != null) o.flush();
            // The device sends its final reply after the data connection closes, so closing comes
            // before waiting for it.
            closeData();
            client.setSoTimeout(timeoutMs);
            client.completePendingCommand();
            return client.getReplyCode();
        }
        catch (IOException e) {
            closeData();
            // The final reply may still arrive. Marking it owed makes the next sent line read and
            // drop it first, so a 226 that arrives after a 200 ms timeout is not returned as the
            // reply to a following NOOP.
            client.replyOwed = true;
            throw failure(e);
        }
        finally {
            end();
        }
    }

    /** Ends an upload; may be called from another thread, whose transfer calls then fail. */
    public void sendAbort() throws FtpException
    {
        abortTransfer();
    }

    /** Ends a download; may be called from another thread, whose transfer calls then fail. */
    public void receiveAbort() throws FtpException
    {
        abortTransfer();
    }

    private void abortTransfer() throws FtpException
    {
        synchronized (this) {
            // Returns without acting if there is no transfer, or if another exchange such as
            // finish() holds the connection.
            if (data == null || busy) return;
            // busy refuses new exchanges, aborting holds finish(), and aborted turns the other
            // thread's failing transfer calls into FtpAbortedException.
            busy = true;
            aborting = true;
            aborted = true;
            closeData();
        }
        try {
            client.setSoTimeout(DEFAULT_TIMEOUT);
            client.sendOnly("ABOR");
            // Two replies are read after ABOR on an open transfer, so neither is left over to
            // answer a later line.
            client.getReply();
            client.getReply();
        }
        catch (IOException e) {
            throw new FtpIOException(e.toString());
        }
        finally {
            // Runs even on failure, so finish() waiters wake and the connection is not left busy.
            synchronized (this) {
                end();
                aborting = false;
                notifyAll();
            }
        }
    }

    /**
     * Reads the field without locking. Null means no upload is open, or one was ended by an abort,
     * which is reported as such.
     */
    private DataOutputStream out() throws FtpException
    {
        DataOutputStream o = out;
        if (o == null) throw aborted ? new FtpAbortedException("Aborted") : new FtpException("No upload open");
        return o;
    }

    private DataInputStream in() throws FtpException
    {
        DataInputStream i = in;
        if (i == null) throw aborted ? new FtpAbortedException("Aborted") : new FtpException("No download open");
        return i;
    }

    /**
     * Each char becomes one ISO-8859-1 byte, and characters outside that set are written as '?'.
     * Bytes stay buffered until the buffer fills or finish() flushes.
     */
    public void sendLine(String line) throws FtpException
    {
        try {
            out().write((line + "\r\n").getBytes("ISO-8859-1"));
        }
        catch (IOException e) {
            throw failure(e);
        }
    }

    public void sendByte(byte b) throws FtpException
    {
        try {
            out().writeByte(b);
        }
        catch (IOException e) {
            throw failure(e);
        }
    }

    /**
     * writeShort keeps the low 16 bits, so 65535 goes out as FF FF.
     */
    public void sendUnsignedShort(int value) throws FtpException
    {
        try {
            out().writeShort(value);
        }
        catch (IOException e) {
            throw failure(e);
        }
    }

    /**
     * The cast keeps the low 32 bits, so 4294967295 goes out as FF FF FF FF. Larger values lose
     * their high bits.
     */
    public void sendUnsignedInt(long value) throws FtpException
    {
        try {
            out().writeInt((int) value);
        }
        catch (IOException e) {
            throw failure(e);
        }
    }

    /**
     * Eight bytes, IEEE 754, high byte first.
     */
    public void sendDouble(double value) throws FtpException
    {
        try {
            out().writeDouble(value);
        }
        catch (IOException e) {
            throw failure(e);
        }
    }

    public void sendBuffer(byte[] buffer) throws FtpException
    {
        try {
            out().write(buffer);
        }
        catch (IOException e) {
            throw failure(e);
        }
    }

    /** The next line without its terminator, or null at the end of the file. */
    public String receiveLine() throws FtpException
    {
        DataInputStream i = in();
        StringBuilder line = new StringBuilder();
        try {
            int c;
            // Each byte maps to the char of the same value. Every CR is dropped wherever it
            // appears, and LF ends the line. A last line without LF is still returned, and an
            // empty line gives "" rather than null.
            while ((c = i.read()) != -1 && c != '\n') {
                if (c != '\r') line.append((char) c);
            }
            return (c == -1 && line.length() == 0) ? null : line.toString();
        }
        catch (IOException e) {
            throw failure(e);
        }
    }

    public byte receiveByte() throws FtpException
    {
        try {
            return in().readByte();
        }
        catch (IOException e) {
            throw failure(e);
        }
    }

    /**
     * Two bytes read as 0 to 65535.
     */
    public int receiveUnsignedShort() throws FtpException
    {
        try {
            return in().readUnsignedShort();
        }
        catch (IOException e) {
            throw failure(e);
        }
    }

    /**
     * The mask widens without sign: FF FF FF FF reads as -1 and is returned as 4294967295.
     */
    public long receiveUnsignedInt() throws FtpException
    {
        try {
            return in().readInt() & 0xFFFFFFFFL;
        }
        catch (IOException e) {
            throw failure(e);
        }
    }

    public double receiveDouble() throws FtpException
    {
        try {
            return in().readDouble();
        }
        catch (IOException e) {
            throw failure(e);
        }
    }

    /** Bytes read into buffer, or -1 at the end of the file. */
    public int receiveBuffer(byte[] buffer) throws FtpException
    {
        try {
            // May fill less than the whole buffer, and returns 0 for an empty buffer.
            return in().read(buffer);
        }
        catch (IOException e) {
            throw failure(e);
        }
    }

    /**
     * Reads and discards exactly n bytes, and n = 0 reads nothing. An end of file before n bytes
     * gives FtpIOException, and a negative n throws from the array allocation.
     */
    public void receiveSkip(int n) throws FtpException
    {
        try {
            in().readFully(new byte[n]);
        }
        catch (IOException e) {
            throw failure(e);
        }
    }
}
