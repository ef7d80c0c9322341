package smx.tracker;

public class ExternalStartTrigger extends StartTrigger
{
  /**
   * This overloads equals(StartTrigger) rather than overriding equals(Object). Any two instances
   * compare equal.
   */
  public boolean equals(StartTrigger st)
  // Determine whether objects are equal by class.
  {
    if(st == null){
      return false;
    }
    if(st instanceof ExternalStartTrigger){
      return true;
    }else{
      return false;
    }
  }					  
}
