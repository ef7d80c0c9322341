package smx.tracker;

/**
 * Class representing a standard deviation filter. Set a filter in
 * tracker using <code>Tracker.setFilter</code>
 * 
 */

public class StdDevFilter extends Filter
{
   //////////////////////////////
   /// Overrides: Filter::equals
   //////////////////////////////
   public boolean equals(Filter otherFilter)
   {
       // Any two StdDevFilter instances are equal, since this filter carries no settings.
       if (otherFilter == null) return false;
       return (otherFilter instanceof StdDevFilter);
   }
}
