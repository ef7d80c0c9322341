package smx.tracker;

/**
 * Distances are measured by the interferometer alone.
 */
public class InterferometerOnly extends DistanceMode
{
}
