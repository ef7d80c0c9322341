package smx.tracker;

/**
 * Base of the start trigger settings of a MeasureCfg.
 */
public abstract class StartTrigger
{
    /**
     * Tells whether the given one has the same type and settings; drivers use it to skip resending
     * an unchanged configuration.
     */
    public abstract boolean equals(StartTrigger st);
}
