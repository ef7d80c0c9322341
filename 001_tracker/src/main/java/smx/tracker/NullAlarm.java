package smx.tracker;

/**
 * Alarm disabled.
 */
public class NullAlarm extends AlarmType
{
}
