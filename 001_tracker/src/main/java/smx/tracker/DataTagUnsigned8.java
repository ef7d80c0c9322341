package smx.tracker;

/**
 * Tag of an unsigned 8 bit (Short) value.
 */
public class DataTagUnsigned8 extends DataTag
{
    public DataTagUnsigned8(String name)
    {
        // Short holds the full unsigned 8 bit range 0 to 255.
        super(name);
    }
}
