package bratenia.ccma.core.units;

/**
 * The units of a spectrum's axis: chemical shift, point index and frequency offset from 0 ppm.
 */
public enum Unit
{
    PPM("ppm"), PTS("pts"), HZ("Hz");

    private final String symbol;

    Unit(String symbol)
    {
        this.symbol = symbol;
    }

    public String getSymbol()
    {
        return symbol;
    }
}
