package smx.tracker;

/**
 * Starts the measurement immediately, without waiting for a trigger.
 */
public class NullStartTrigger extends StartTrigger
{
    public boolean equals(StartTrigger st)
    {
        // Any two are equal because they hold no settings; null gives false.
        return st instanceof NullStartTrigger;
    }
}
