package smx.tracker;

/**
 * Base of the messages a tracker sends on its own (status, alarm, change, diagnostic). History
 * readers keep a message only when its class is exactly the one asked for.
 */
public abstract class AsyncMsg
{
}
