package smx.tracker;

/**
 * The interface already has a connection.
 */
public class AlreadyConnectedException extends TrackerException
{
    public AlreadyConnectedException()
    {
        // Carries no message. The type alone identifies the case.
        super();
    }
}
