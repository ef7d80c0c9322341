package smx.utility;

/**
 * A display unit: its name, its size relative to the base unit and the number of decimal places
 * to show.
 */
public class UnitsConversion
{
    private final String name;
    /**
     * In calculateDecimalPlaces, factor 0 gives Integer.MAX_VALUE and base 0 gives
     * Integer.MIN_VALUE, as the infinite log saturates the int cast.
     */
    private final double factor;
    /**
     * preOffset acts before scaling, offset after: preOffset -273.15, factor 1.8 and offset 32
     * turn 293.15 into 68.
     */
    private final double preOffset;
    private final double offset;
    /**
     * Only for display; no value held here is rounded to it.
     */
    private final int decimalPlaces;

    /**
     * A base value v reads as (v + preOffset) * factor + offset in this unit, e.g. degrees
     * Fahrenheit are factor 1.8 and offset 32.
     */
    public UnitsConversion(String name, double factor, double preOffset, double offset,
            int decimalPlaces)
    {
        this.name = name;
        this.factor = factor;
        this.preOffset = preOffset;
        this.offset = offset;
        this.decimalPlaces = decimalPlaces;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Gets the size of this unit relative to the base unit.
     */
    public double getFactor()
    {
        return factor;
    }

    /**
     * Gets the offset added to a base value before it is scaled.
     */
    public double getPreOffset()
    {
        return preOffset;
    }

    /**
     * Gets the offset added after scaling.
     */
    public double getOffset()
    {
        return offset;
    }

    public int getDecimalPlaces()
    {
        return decimalPlaces;
    }

    /**
     * Decimal places that keep the resolution of baseDecimals places in a unit of size base,
     * after scaling by factor; e.g. metres with 8 places become millimetres (1000) with 5.
     */
    public static int calculateDecimalPlaces(double base, int baseDecimals, double factor)
    {
        // The small margin keeps an exact power of ten from rounding up to one more place.
        return (int) Math.ceil(baseDecimals - Math.log10(factor / base) - 1e-9);
    }
}
