package smx.tracker;

/**
 * Reports exceptions that are handled by logging only.
 */
public class PrintException
{
    /**
     * Prints the stack trace of t to standard error.
     */
    public static void print(Throwable t)
    {
        // Only prints; nothing is rethrown, so the caller carries on.
        t.printStackTrace();
    }
}
