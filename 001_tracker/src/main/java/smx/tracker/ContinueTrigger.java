package smx.tracker;

/**
 * Base of the continue trigger settings of a MeasureCfg.
 */
public abstract class ContinueTrigger
{
    /**
     * Tells whether the given one has the same type and settings; drivers use it to skip resending
     * an unchanged configuration.
     */
    public abstract boolean equals(ContinueTrigger ct);
}
