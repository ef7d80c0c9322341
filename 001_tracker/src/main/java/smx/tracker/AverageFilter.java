package smx.tracker;

/**
 * This class is responsible for the AverageFilter.
 */
public class AverageFilter extends Filter
{
	/**
	 * Compares this filter to another AverageFilter.
	 * @param filter
	 * @return true if the object is an instance of AverageFilter <br>
	 * 			otherwise returns false.
	 */
	public boolean equals(Filter filter)
	{
		if(filter == null)
		{
			return false;
		}

		// All AverageFilters are equal, as the class holds no settings.
		return filter instanceof AverageFilter;
	}
}
