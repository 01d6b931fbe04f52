package bratenia.ccma.core.model.license;

/**
 * The licence versions, oldest first.
 */
public enum LicenseEdition
{
    SIXTEEN("16"),
    SEVENTEEN("17");

    private final String keyString;

    LicenseEdition(String keyString)
    {
        this.keyString = keyString;
    }

    /** The version as it is written in a licence key. */
    public String getKeyString()
    {
        return keyString;
    }

    @Override
    public String toString()
    {
        return "Version " + keyString;
    }
}
