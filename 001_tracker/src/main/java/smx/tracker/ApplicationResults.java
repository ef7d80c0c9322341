package smx.tracker;

/**
 * This class contains results of the latest results from a measurement conducted
 * by an application. It contains the result produced by the applications
 * algorithm, a raw measurements string, details about the measurements that were
 * taken and a time stamp in miliseconds.
 */

public class ApplicationResults
{
    /**
     * Construct this ApplicationResults object. Details are not set.
     * 
     * @param result a string containing the result returned by the application
     * @param time time stamp of when results have ended (in miliseconds)
     */
    public ApplicationResults(String result, long time)
    {
        // Details default to an empty string rather than null, so getDetails never returns null
        // for this constructor.
        this.result = result;
        this.time = time;
        this.details = "";
    }

    /**
     * Construct this ApplicationResults object.
     * 
     * @param result a string containing the result returned by the application
     * @param details a string containing details about the measurements produced by the application
     * @param time time stamp of when results have ended (in miliseconds)
     */
    public ApplicationResults(String result, String details, long time)
    {
        // Details are stored as given, so a null passed here is returned by getDetails.
        this.result = result;
        this.time = time;
        this.details = details;
    }

    /**
     * Returns the result of applications latest measurement
     * 
     * @return a string containing the result
     */
    public String getResult()
    {
        return result;
    }

    /**
     * Returns time stamp of when this size measurements have ended
     * 
     * @return time as long (in miliseconds)
     */
    public long getTime()
    {
        return time;
    }

    /**
     * Returns details about applications latest measurements results. Empty string if details were not provided by
     * application.
     * 
     * @return a string containing the details of application latest results
     */
    public String getDetails()
    {
        return details;
    }

    /**
     * Sets latest measurements raw data
     * @param rawMeasurements
     */
    void setRawMeasurements(String rawMeasurements)
    {
        // Package-private so that only tracker code sets raw data after construction; until then
        // getRawMeasurements returns null.
        this.rawMeasurements = rawMeasurements;
    }
    
    /**
     * Returns latest measurements raw data
     * @return string containing raw data
     */
    public String getRawMeasurements()
    {
        return rawMeasurements;
    }
    
    /**
     * Time is a millisecond stamp taken when the measurements ended.
     */
    private String result;
    private long time;
    private String details;
    private String rawMeasurements;
}
