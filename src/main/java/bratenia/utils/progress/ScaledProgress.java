package bratenia.utils.progress;

/**
 * Passes progress on to another listener, multiplied by a factor.
 */
public final class ScaledProgress implements Progress
{
    private final Progress parent;
    private final double scale;

    public ScaledProgress(Progress parent, double scale)
    {
        this.parent = parent;
        this.scale = scale;
    }

    @Override
    public void setValue(double fraction)
    {
        parent.setValue(fraction * scale);
    }
}
