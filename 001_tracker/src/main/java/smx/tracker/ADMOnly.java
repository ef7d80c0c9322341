package smx.tracker;

/**
 * Distances are measured by the absolute distance meter alone.
 */
public class ADMOnly extends DistanceMode
{
}
