package bratenia.utils.command;

/**
 * A unit of work that a document runs; an undoable one knows the command that undoes it.
 */
public interface Command extends Runnable
{
    /** The command that undoes this one once it has run, or null. */
    Command inverse();
}
