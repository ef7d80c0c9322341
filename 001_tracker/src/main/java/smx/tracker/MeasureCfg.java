/*
 * Carries the four measurement settings from the constructor to whoever reads them. There are no
 * setters, so a MeasureCfg keeps the values it was built with, but the Filter and trigger objects
 * are stored by reference, not copied.
 */
package smx.tracker;

/**
 * Configuration of a measurement: samples per observation, filter, start and continue trigger.
 */
public class MeasureCfg
{
    private int samplesPerObservation;
    private Filter filter;
    private StartTrigger startTrigger;
    private ContinueTrigger continueTrigger;

    /**
     * No argument is checked: a zero or negative sample count, or a null filter or trigger, is
     * stored as given.
     */
    public MeasureCfg(int samplesPerObservation, Filter filter, StartTrigger startTrigger,
                      ContinueTrigger continueTrigger)
    {
        this.samplesPerObservation = samplesPerObservation;
        this.filter = filter;
        this.startTrigger = startTrigger;
        this.continueTrigger = continueTrigger;
    }

    public int getSamplesPerObservation()
    {
        return samplesPerObservation;
    }

    public Filter getFilter()
    {
        return filter;
    }

    public StartTrigger getStartTrigger()
    {
        return startTrigger;
    }

    public ContinueTrigger getContinueTrigger()
    {
        return continueTrigger;
    }
}
