package bratenia.ccma.core.units;

/**
 * The units the compound table shows concentrations in.
 */
public enum ConcentrationUnit
{
    MMOL_PER_LITRE("mmol/L", "Millimolar"),
    MICROMOL_PER_LITRE("\u00b5mol/L", "Micromolar"),
    MG_PER_DLITRE("mg/dL", "Milligrams per decilitre");

    private final String symbol;
    private final String displayName;

    ConcentrationUnit(String symbol, String displayName)
    {
        this.symbol = symbol;
        this.displayName = displayName;
    }

    public String getSymbol()
    {
        return symbol;
    }

    public String getDisplayName()
    {
        return displayName;
    }
}
