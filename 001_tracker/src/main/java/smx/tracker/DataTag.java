package smx.tracker;

/**
 * A named tracker data point. The subclass gives the wire type of its value:
 * Short for DataTagUnsigned8, Integer for DataTagUnsigned16, Long for DataTagUnsigned32 and
 * Double for DataTagDouble.
 */
public abstract class DataTag
{
    private String name;

    /**
     * Protected, so a tag is made only through a subclass that fixes its value type.
     */
    protected DataTag(String name)
    {
        this.name = name;
    }

    /**
     * Gets the tag name, e.g. "target.corrected.azimuth.value".
     */
    public String getName()
    {
        return name;
    }
}
