/*
 * Adds an integer status bit mask to the adaptive filter's SDM, and equality requires both values
 * to match.
 */
package smx.tracker;

public class AdaptiveFilterInternal extends AdaptiveFilter
{
	private int statusBitMask;
	
	public AdaptiveFilterInternal(double sdm, int statusMask)
	{
		super(sdm);
		this.setStatusMask(statusMask);
	}

	public int getStatusMask()
	{
		return statusBitMask;
	}

	public void setStatusMask(int statusBitMask)
	{
		this.statusBitMask = statusBitMask;
	}
	
	public boolean equals(Filter filter)
	{
		if(filter == null)
		{
			return false;
		}
		// A plain AdaptiveFilter never matches here, even when its SDM is equal.
		if(!(filter instanceof AdaptiveFilterInternal))
		{
			return false;
		}

		if(((AdaptiveFilterInternal) filter).getSdm() == this.getSdm() && ((AdaptiveFilterInternal) filter).statusBitMask == this.statusBitMask)
			return true;
		else
			return false;
	}

	
}
