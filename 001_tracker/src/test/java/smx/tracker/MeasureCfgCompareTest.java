/*
 * Calls equals through the base types: the same class with the same settings must compare equal,
 * while a different class or interval must not.
 */
package smx.tracker;

import static org.junit.Assert.*;

import org.junit.Test;

/** The drivers skip resending a measure configuration that compares equal through the base types. */
public class MeasureCfgCompareTest
{
    @Test
    public void unchangedSettingsCompareEqualThroughBaseReferences()
    {
        Filter f = new AverageFilter();
        StartTrigger s = new NullStartTrigger();
        ContinueTrigger c = new IntervalTrigger(0.5);
        assertTrue(f.equals((Filter) new AverageFilter()));
        assertTrue(s.equals((StartTrigger) new NullStartTrigger()));
        assertTrue(c.equals((ContinueTrigger) new IntervalTrigger(0.5)));
        assertFalse(f.equals((Filter) new NullFilter()));
        // Only the interval differs here.
        assertFalse(c.equals((ContinueTrigger) new IntervalTrigger(1.0)));
        assertFalse(c.equals((ContinueTrigger) new NullContinueTrigger()));
    }
}
