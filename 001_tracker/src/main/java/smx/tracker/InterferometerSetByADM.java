package smx.tracker;

/**
 * The interferometer measures, with its distance set by the absolute distance meter.
 */
public class InterferometerSetByADM extends DistanceMode
{
}
