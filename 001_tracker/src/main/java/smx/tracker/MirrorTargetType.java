package smx.tracker;

/**
 * Plane mirror target.
 */
public class MirrorTargetType extends TargetType
{
}
