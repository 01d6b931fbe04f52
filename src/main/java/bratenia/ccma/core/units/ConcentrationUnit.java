package bratenia.ccma.core.units;

/**
 * The units the compound table shows concentrations in.
 */
public enum ConcentrationUnit
{
    MMOL_PER_LITRE("mmol/L", "Millimolar", 1),
    MICROMOL_PER_LITRE("\u00b5mol/L", "Micromolar", 1000),
    MG_PER_DLITRE("mg/dL", "Milligrams per decilitre", Double.NaN);

    private final String symbol;
    private final String displayName;
    private final double perMillimolar;

    ConcentrationUnit(String symbol, String displayName, double perMillimolar)
    {
        this.symbol = symbol;
        this.displayName = displayName;
        this.perMillimolar = perMillimolar;
    }

    /** The concentration in this unit; mg/dL needs the compound's molar mass (g/mol). */
    public double fromMillimolar(double mmolPerLitre, double molarMass)
    {
        return this == MG_PER_DLITRE ? mmolPerLitre * molarMass / 10 : mmolPerLitre * perMillimolar;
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
