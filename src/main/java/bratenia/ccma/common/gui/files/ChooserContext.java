package bratenia.ccma.common.gui.files;

import java.nio.file.Path;

/**
 * What the file choosers of one window share: the folder they open in, which is the folder of the last choice.
 */
public final class ChooserContext
{
    private Path directory;

    public ChooserContext(Path directory)
    {
        this.directory = directory;
    }

    public Path getDirectory()
    {
        return directory;
    }

    public void setDirectory(Path directory)
    {
        this.directory = directory;
    }
}
