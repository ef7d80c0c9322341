package smx.tracker;

/**
 * Spherically mounted retroreflector of a given diameter.
 */
public class SMRTargetType extends TargetType
{
    /**
     * @param diameter ball diameter in metres (0.0 for a user defined size)
     */
    public SMRTargetType(double diameter)
    {
        this.diameter = diameter;
    }

    /**
     * Gets the ball diameter in metres.
     */
    public double getDiameter()
    {
        return diameter;
    }

    /**
     * Set only by the constructor, so a different ball size needs a new instance.
     */
    private double diameter;
}
