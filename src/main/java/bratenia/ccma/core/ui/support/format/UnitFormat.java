package bratenia.ccma.core.ui.support.format;

import bratenia.ccma.core.units.Unit;

import java.text.DecimalFormat;

/**
 * A number format for values in a unit.
 */
public class UnitFormat extends DecimalFormat
{
    private final Unit unit;

    public UnitFormat(Unit unit)
    {
        super("0.####");
        this.unit = unit;
    }

    public Unit getUnit()
    {
        return unit;
    }
}
