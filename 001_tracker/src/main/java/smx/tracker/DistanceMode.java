package smx.tracker;

/**
 * Base of the distance measure modes; drivers tell them apart by instanceof.
 */
public abstract class DistanceMode
{
}
