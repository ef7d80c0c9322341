package smx.ftp;

/**
 * Another operation is in progress on this client.
 */
public class FtpBusyException extends FtpException
{
    /**
     * Also raised when a command is sent while a transfer is open.
     */
    public FtpBusyException(String text)
    {
        super(text);
    }
}
