package bratenia.utils.progress;

/**
 * The progress of a part of a computation, passed on to the whole scaled by the part's share.
 */
public final class ScaledProgress implements Progress
{
    private final Progress parent;
    private final double scale;

    public ScaledProgress(Progress parent, double scale)
    {
        this.parent = parent == null ? Progress.NONE : parent;
        this.scale = scale;
    }

    @Override
    public void setValue(double fraction)
    {
        parent.setValue(fraction * scale);
    }
}
