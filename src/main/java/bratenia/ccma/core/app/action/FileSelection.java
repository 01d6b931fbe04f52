package bratenia.ccma.core.app.action;

import java.nio.file.Path;
import java.util.Objects;

/**
 * The file a document is kept in.
 */
public final class FileSelection
{
    /** The change key fired when a document's file changes. */
    public enum Source
    {
        DOCUMENT_FILE
    }

    /** A document's path, and whether the user chose it (or it is a default name). */
    public static final class Selection
    {
        private final Path path;
        private final boolean userChosen;

        public Selection(Path path, boolean userChosen)
        {
            this.path = path;
            this.userChosen = userChosen;
        }

        public Path getPath()
        {
            return path;
        }

        public boolean isUserChosen()
        {
            return userChosen;
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof Selection && Objects.equals(path, ((Selection) o).path) && userChosen == ((Selection) o).userChosen;
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(path, userChosen);
        }
    }

    private FileSelection()
    {
    }
}
