package bratenia.ccma.license.ui;

import bratenia.ccma.common.ui.controls.fields.ValidatedTextField;

import javafx.scene.control.TextFormatter;

/**
 * The field of a licence's activation key: five groups of five letters or digits joined by dashes (29 characters).
 * Letters are typed in upper case.
 */
final class ActivationKeyField extends ValidatedTextField<String>
{
    private static final String KEY = "[A-Z0-9]{5}(-[A-Z0-9]{5}){4}";

    ActivationKeyField()
    {
        setPromptText("XXXXX-XXXXX-XXXXX-XXXXX-XXXXX");
        setTextFormatter(new TextFormatter<>(change -> {
            change.setText(change.getText().toUpperCase());
            return change.getControlNewText().length() <= 29 ? change : null;
        }));
    }

    @Override
    public boolean isActive()
    {
        return getText().matches(KEY);
    }
}
