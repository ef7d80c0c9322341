package smx.tracker;

/**
 * Base of the statistics a MeasurePointData carries.
 */
public abstract class MeasurePointStats
{
}
