package smx.tracker;

/**
 * Tag of a double (Double) value.
 */
public class DataTagDouble extends DataTag
{
    public DataTagDouble(String name)
    {
        // Values of this tag arrive boxed as Double in MeasureData.
        super(name);
    }
}
