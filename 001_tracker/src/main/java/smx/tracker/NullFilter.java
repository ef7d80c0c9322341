package smx.tracker;

/**
 * No filtering of the samples.
 */
public class NullFilter extends Filter
{
    public boolean equals(Filter filter)
    {
        // Any two are equal because they hold no settings; null gives false.
        return filter instanceof NullFilter;
    }
}
