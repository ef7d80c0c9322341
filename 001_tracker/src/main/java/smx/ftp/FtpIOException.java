package smx.ftp;

/**
 * Socket I/O failed, e.g. the peer closed the connection.
 */
public class FtpIOException extends FtpException
{
    /**
     * text is the toString of the IOException, including its class name.
     */
    public FtpIOException(String text)
    {
        super(text);
    }
}
