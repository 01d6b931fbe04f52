package bratenia.ccma.ui.controls.fx.properties;

import javafx.beans.property.SimpleObjectProperty;

/**
 * An object property whose get and set a subclass may override, e.g. to give a default for null.
 */
public class BasicObjectProperty extends SimpleObjectProperty<Object>
{
}
