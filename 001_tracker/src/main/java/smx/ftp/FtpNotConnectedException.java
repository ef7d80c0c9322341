package smx.ftp;

/**
 * The operation needs a connection and there is none.
 */
public class FtpNotConnectedException extends FtpException
{
    /**
     * Raised before any I/O, so the client's state is left unchanged.
     */
    public FtpNotConnectedException(String text)
    {
        super(text);
    }
}
