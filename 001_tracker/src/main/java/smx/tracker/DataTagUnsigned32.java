package smx.tracker;

/**
 * Tag of an unsigned 32 bit (Long) value.
 */
public class DataTagUnsigned32 extends DataTag
{
    public DataTagUnsigned32(String name)
    {
        // Long holds 0 to 4294967295, which overflows Integer's maximum.
        super(name);
    }
}
