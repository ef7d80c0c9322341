package smx.ftp;

/**
 * No reply or data arrived within the timeout.
 */
public class FtpNoResponseException extends FtpException
{
    /**
     * Raised when a socket read exceeds the timeout in force for the call.
     */
    public FtpNoResponseException(String text)
    {
        super(text);
    }
}
