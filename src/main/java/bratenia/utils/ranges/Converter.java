package bratenia.utils.ranges;

/**
 * A value that a range field holds; {@link bratenia.utils.range.Range} is one.
 */
public interface Converter
{
}
