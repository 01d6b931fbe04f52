/*
 * Undoable command that replaces the license's activation key. It records the previous key so that
 * inverse() can build the command that restores it, flipping the undo flag each time.
 */
package bratenia.ccma.license.action.undo;

import bratenia.ccma.license.LicenseConfig;
import bratenia.ccma.license.Messages;
import bratenia.ccma.e.license.LicenseInfo;
import bratenia.utils.command.Command;

/**
 * Changes the activation key associated with a software license
 */
public class ChangeActivationKeyAction extends ChangeLicenseAction {

  public ChangeActivationKeyAction(LicenseConfig context, String activationKey) {
    this(context, activationKey, false);
  }
  
  private ChangeActivationKeyAction(LicenseConfig context, String activationKey, boolean undo) {
    super(context, activationKey, "changing activation key", undo);
    setUndoMenuName(Messages.changeActivationKeyUndoMenuName$);
    setRedoMenuName(Messages.changeActivationKeyRedoMenuName$);
  }
  
  /**
   * Setting the same key again marks the command as a no-op, so run() neither marks the info dirty
   * nor logs. The old key is returned either way and becomes the inverse's value.
   */
  protected String applyActivationKey(LicenseInfo info, String activationKey) {
    final String previous = info.getActivationKey();
    if (!activationKey.equals(previous)) {
      info.setActivationKey(activationKey);
    }
    else {
      setNoOp(true);
    }
    return previous;
  }

  @Override
  public Command inverse() {
    return new ChangeActivationKeyAction(context, (String)result, !isUndo());
  }

  @Override
  protected Object apply(LicenseInfo info, Object value) {
    return applyActivationKey(info, (String)value);
  }

}
