package smx.ftp;

/**
 * The command or transfer was ended by an abort.
 */
public class FtpAbortedException extends FtpException
{
    /**
     * Ftp reports this in place of any I/O error that follows an abort.
     */
    public FtpAbortedException(String text)
    {
        super(text);
    }
}
