package smx.tracker;

/**
 * One block of data read from the tracker's video stream: a camera image or target data.
 */
public class VideoData
{
    /**
     * getType is meant to return one of these two; the constructor does not check it.
     */
    public static final int VIDEO_TYPE = 0;
    public static final int TARGET_TYPE = 1;

    /**
     * @param time the time of the block
     * @param data the bytes as received
     * @param charData the same bytes as ISO-8859-1 chars
     * @param type VIDEO_TYPE or TARGET_TYPE
     * @param length the length stated in the block header
     * @param extra the header word after the length
     */
    public VideoData(double time, byte[] data, char[] charData, int type, long length, long extra)
    {
        // data and charData are stored as passed, not copied, and length is not checked against
        // data.length.
        this.time = time;
        this.data = data;
        // ISO-8859-1 maps each byte to the char of the same code, so charData[i] == (char)
        // (data[i] & 0xFF).
        this.charData = charData;
        this.type = type;
        this.length = length;
        this.extra = extra;
    }

    public double getTime()
    {
        return time;
    }

    public byte[] getData()
    {
        return data;
    }

    /**
     * Gets the same bytes as ISO-8859-1 chars.
     */
    public char[] getCharData()
    {
        return charData;
    }

    public int getType()
    {
        return type;
    }

    /**
     * Gets the length stated in the block header.
     */
    public long getLength()
    {
        return length;
    }

    /**
     * Gets the header word after the length.
     */
    public long getExtra()
    {
        return extra;
    }

    private double time;
    private byte[] data;
    private char[] charData;
    private int type;
    private long length;
    private long extra;
}
