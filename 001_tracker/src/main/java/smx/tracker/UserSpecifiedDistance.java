package smx.tracker;

/**
 * The distance is set by the user.
 */
public class UserSpecifiedDistance extends DistanceMode
{
}
