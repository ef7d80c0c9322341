/*
 * Value object for four video settings. equals and hashCode both use all four ints, so equal
 * configurations give equal hashes and can serve as hash keys.
 */
package smx.tracker;

/**
 * Video settings sent to the tracker. Two configurations with the same settings are equal.
 */
public class VideoCfg
{
    public VideoCfg(int frameRate, int imageWidth, int imageHeight, int cameraInUse)
    {
        this.frameRate = frameRate;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.cameraInUse = cameraInUse;
    }

    public int getFrameRate()
    {
        return frameRate;
    }

    public int getImageWidth()
    {
        return imageWidth;
    }

    public int getImageHeight()
    {
        return imageHeight;
    }

    public int getCameraInUse()
    {
        return cameraInUse;
    }

    public boolean equals(Object o)
    {
        // instanceof also rejects null, and an instance of a subclass with the same four values
        // counts as equal.
        if(!(o instanceof VideoCfg))
        {
            return false;
        }
        VideoCfg c = (VideoCfg) o;
        return frameRate == c.frameRate && imageWidth == c.imageWidth && imageHeight == c.imageHeight
            && cameraInUse == c.cameraInUse;
    }

    public int hashCode()
    {
        // Example: rate 30, 640x480, camera 1 gives ((30*31+640)*31+480)*31+1 = 1,523,651. Larger
        // values wrap silently in int, which a hash allows.
        return ((frameRate * 31 + imageWidth) * 31 + imageHeight) * 31 + cameraInUse;
    }

    private int frameRate;
    private int imageWidth;
    private int imageHeight;
    private int cameraInUse;
}
