package bratenia.ccma.core.ui.file;

import java.nio.file.Path;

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

    /** Whether the file's name has the type's extension. */
    public boolean accepts(Path file)
    {
        return file.getFileName().toString().toLowerCase().endsWith("." + extension);
    }
}
