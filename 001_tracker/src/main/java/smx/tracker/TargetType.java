package smx.tracker;

/**
 * Base of the target kinds a tracker can follow; drivers tell them apart by instanceof.
 */
public abstract class TargetType
{
}
