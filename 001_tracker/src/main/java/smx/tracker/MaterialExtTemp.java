package smx.tracker;

/**
 * The external sensor measures material temperature.
 */
public class MaterialExtTemp extends ExtTempType
{
}
