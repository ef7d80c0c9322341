package smx.tracker;

/**
 * No continue trigger: one observation per start.
 */
public class NullContinueTrigger extends ContinueTrigger
{
    public boolean equals(ContinueTrigger ct)
    {
        // Any two are equal because they hold no settings; null gives false.
        return ct instanceof NullContinueTrigger;
    }
}
