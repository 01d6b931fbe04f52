package bratenia.ccma.profiler;

/**
 * An open document window whose settings can be edited.
 */
public interface Project
{
}
