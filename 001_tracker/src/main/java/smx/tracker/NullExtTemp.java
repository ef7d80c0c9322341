package smx.tracker;

/**
 * The external sensor is not used.
 */
public class NullExtTemp extends ExtTempType
{
}
