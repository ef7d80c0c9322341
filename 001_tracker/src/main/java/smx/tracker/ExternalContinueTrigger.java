package smx.tracker;

public class ExternalContinueTrigger extends ContinueTrigger
{
  /**
   * This overloads equals(ContinueTrigger) rather than overriding equals(Object). Any two
   * instances compare equal.
   */
  public boolean equals(ContinueTrigger ct)
  // Determine whether objects are equal by object class.
  {
    if(ct == null){
      return false;
    }
    if(ct instanceof ExternalContinueTrigger){
      return true;
    }else{
      return false;
    }
  }
}
