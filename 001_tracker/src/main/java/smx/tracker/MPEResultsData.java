package smx.tracker;

/**
 * Result of checking a measured error against its maximum permissible error (MPE).
 */
public class MPEResultsData
{
    /**
     * @param observed the observed error
     * @param mpe the maximum permissible error
     * @param ratio observed / mpe
     * @param pass true if the observed error is within the mpe
     */
    public MPEResultsData(double observed, double mpe, double ratio, boolean pass)
    {
        // ratio is stored as given, not recomputed, so callers must pass observed / mpe
        // themselves. For example, 0.03 and 0.05 give 0.6.
        this.observed = observed;
        this.mpe = mpe;
        this.ratio = ratio;
        this.pass = pass;
    }

    public double getObserved()
    {
        return observed;
    }

    public double getMpe()
    {
        return mpe;
    }

    /**
     * Gets observed / mpe.
     */
    public double getRatio()
    {
        return ratio;
    }

    public boolean isPass()
    {
        return pass;
    }

    private double observed;
    private double mpe;
    private double ratio;
    private boolean pass;
}
