package smx.tracker;

/**
 * Spherically mounted retroreflector with a protective window. Deliberately not a subclass of
 * SMRTargetType: drivers test for SMRTargetType first.
 */
public class WindowedSMRTargetType extends TargetType
{
    /**
     * @param diameter ball diameter in metres
     */
    public WindowedSMRTargetType(double diameter)
    {
        // A separate TargetType, so an instanceof SMRTargetType test never matches it, whatever
        // the diameter.
        this.diameter = diameter;
    }

    /**
     * Gets the ball diameter in metres.
     */
    public double getDiameter()
    {
        return diameter;
    }

    private double diameter;
}
