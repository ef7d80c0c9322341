package smx.tracker;

/**
 * Tag of an unsigned 16 bit (Integer) value.
 */
public class DataTagUnsigned16 extends DataTag
{
    public DataTagUnsigned16(String name)
    {
        // Integer holds 0 to 65535, which overflows Short's maximum of 32767.
        super(name);
    }
}
