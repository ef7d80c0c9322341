package smx.tracker;

/**
 * Base of the uses an external temperature sensor can be put to; drivers tell them apart by
 * instanceof.
 */
public abstract class ExtTempType
{
}
