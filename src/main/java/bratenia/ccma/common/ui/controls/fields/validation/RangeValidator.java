package bratenia.ccma.common.ui.controls.fields.validation;

/**
 * Tells whether a field's content is valid.
 */
@FunctionalInterface
public interface RangeValidator
{
    boolean isValid();
}
