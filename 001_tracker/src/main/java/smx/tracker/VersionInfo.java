package smx.tracker;

/**
 * Version of the driver: major.minor.release.beta and the build type.
 */
public class VersionInfo
{
    /**
     * @param buildType "xDevelopment", "Alpha", "Beta" or "vRelease"
     */
    public VersionInfo(int major, int minor, int release, int beta, String buildType)
    {
        this.major = major;
        this.minor = minor;
        this.release = release;
        this.beta = beta;
        // buildType is stored as given and not checked against the four names.
        this.buildType = buildType;
    }

    /**
     * To order versions, compare major first, then minor, release and beta.
     */
    public int getMajor()
    {
        return major;
    }

    public int getMinor()
    {
        return minor;
    }

    public int getRelease()
    {
        return release;
    }

    public int getBeta()
    {
        return beta;
    }

    /**
     * Gets "xDevelopment", "Alpha", "Beta" or "vRelease".
     */
    public String getBuildType()
    {
        return buildType;
    }

    private int major;
    private int minor;
    private int release;
    private int beta;
    private String buildType;
}
