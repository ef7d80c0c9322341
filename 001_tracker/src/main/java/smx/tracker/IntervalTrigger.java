package smx.tracker;

public class IntervalTrigger extends ContinueTrigger
{
  private double rate;

  /**
   * Constructs IntervalTrigger.
   * @observationRate Observation rate.
   * @throws IllegalArgumentException if rate &lt;=0.
   */
  public IntervalTrigger(double observationRate)
  {
    this.setObservationRate(observationRate);
  }

  public double getObservationRate()
  {
    return rate;
  }

  /**
   * Sets the observation rate.
   */
  public void setObservationRate(double observationRate)
  // Sets the observation rate which is the amount of time between
  // consecutive instrument samples of a measurement event.  The
  // value must be greater than zero.
  {
    // Zero and negative rates are rejected. NaN passes, since NaN <= 0.0 is false.
    if(observationRate <= 0.0){
      throw new IllegalArgumentException();
    }
    rate = observationRate;
  }

  /**
   * This overloads rather than overrides equals(Object). Rates are compared with exact ==, so NaN
   * never equals itself.
   */
  public boolean equals(ContinueTrigger ct)
  // Determine whether objects are equal by comparing all values.
  {
    if(ct == null){
      return false;
    }
    if(ct instanceof IntervalTrigger){
      if(((IntervalTrigger)ct).rate == (rate)){
        return true;
      }else{
        return false;
      }
    }else{
      return false;
    }
  }
}
