package smx.tracker;

/**
 * Class representing a target type for 6DOF tracker
 * 
 */

public class SixDofTargetType extends TargetType {

}
