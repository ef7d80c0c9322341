package smx.tracker;

/**
 * Base of the filter settings of a MeasureCfg.
 */
public abstract class Filter
{
    /**
     * Tells whether the given one has the same type and settings; drivers use it to skip resending
     * an unchanged configuration.
     */
    public abstract boolean equals(Filter filter);
}
