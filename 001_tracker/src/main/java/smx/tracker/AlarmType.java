package smx.tracker;

/**
 * Base of the alarm configurations; drivers tell them apart by instanceof.
 */
public abstract class AlarmType
{
}
