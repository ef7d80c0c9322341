package smx.tracker;

/**
 * The feature is not supported by this tracker or configuration.
 */
public class UnsupportedFeatureException extends TrackerException
{
    /**
     * Without text, getText and getMessage both return null.
     */
    public UnsupportedFeatureException()
    {
        super();
    }

    public UnsupportedFeatureException(String text)
    {
        super(text);
    }
}
