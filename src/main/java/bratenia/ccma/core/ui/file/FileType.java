package bratenia.ccma.core.ui.file;

/**
 * The file types the application reads and writes.
 */
public enum FileType
{
    CNX("cnx"),
    CNXLIC("cnxlic"),
    XLSX("xlsx"),
    CSV("csv"),
    TSV("tsv");

    private final String extension;

    FileType(String extension)
    {
        this.extension = extension;
    }

    /** The extension, without the dot. */
    public String getExtension()
    {
        return extension;
    }
}
