package smx.ftp;

/**
 * Base of every error raised by the FTP client. Not an IOException: callers catch both apart.
 */
public class FtpException extends Exception
{
    /**
     * text becomes the message. For a failed login it is the reply.
     */
    public FtpException(String text)
    {
        super(text);
    }
}
