package solnevo;

/**
 * Told by SolneVoThread, on its own thread, that the reply to the last command is queued.
 */
public interface ThreadListener
{
    /**
     * Called on SolneVoThread's thread, not Swing's, so Swing updates from here must go through
     * the event thread.
     */
    void commandComplete();
}
