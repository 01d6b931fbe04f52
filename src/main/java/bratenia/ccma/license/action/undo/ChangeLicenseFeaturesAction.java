/*
 * Undoable command that replaces the license's feature set with the given EnumSet. It returns the
 * previous set so that inverse() can restore it.
 */
package bratenia.ccma.license.action.undo;

import bratenia.ccma.license.LicenseConfig;
import bratenia.ccma.license.Messages;
import bratenia.ccma.e.license.LicenseInfo;
import bratenia.utils.command.Command;

import java.util.EnumSet;

/**
 * Changes the set of features associated with a software license.
 */
public final class ChangeLicenseFeaturesAction extends ChangeLicenseAction {
  public ChangeLicenseFeaturesAction(LicenseConfig context, EnumSet features) {
    this(context, features, false);
  }
  
  private ChangeLicenseFeaturesAction(LicenseConfig context, EnumSet features, boolean undo) {
    super(context, features, "changing license features", undo);
    setUndoMenuName(Messages.changeLicenseFeatureUndoMenuName$);
    setRedoMenuName(Messages.changeLicenseFeatureRedoMenuName$);
  }
  
  /**
   * EnumSet equality compares members, so a different instance holding the same features is a
   * no-op. The previous set is returned as obtained from the info, and inverse() passes it
   * straight back.
   */
  protected EnumSet applyFeatures(LicenseInfo info, EnumSet features) {
    final EnumSet previous = info.getLicenseFeatures();
    if (!features.equals(previous)) {
      info.setLicenseFeatures(features);
    }
    else {
      setNoOp(true);
    }
    return previous;
  }

  @Override
  public Command inverse() {
    return new ChangeLicenseFeaturesAction(context, (EnumSet)result, !isUndo());
  }

  @Override
  protected Object apply(LicenseInfo info, Object value) {
    return applyFeatures(info, (EnumSet)value);
  }

}
