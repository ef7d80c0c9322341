package smx.ftp;

/**
 * connect() was called on a connected client.
 */
public class FtpAlreadyConnectedException extends FtpException
{
    /**
     * Raised before anything is done, so the existing connection stays open.
     */
    public FtpAlreadyConnectedException(String text)
    {
        super(text);
    }
}
