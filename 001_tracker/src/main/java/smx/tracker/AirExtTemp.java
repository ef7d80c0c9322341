package smx.tracker;

/**
 * The external sensor measures air temperature.
 */
public class AirExtTemp extends ExtTempType
{
}
