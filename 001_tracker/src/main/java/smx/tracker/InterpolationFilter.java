package smx.tracker;

public class InterpolationFilter extends Filter
{
  /**
   * This overloads equals(Filter) rather than overriding equals(Object). Any two instances compare
   * equal.
   */
  public boolean equals(Filter filter)
  // Determine whether objects are equal by object class.
  {
    if(filter == null){
      return false;
    }
    if(filter instanceof InterpolationFilter){
      return true;
    }else{
      return false;
    }
  }
}
