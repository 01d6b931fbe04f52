/*
 * Undoable command that replaces the licensee name. It keeps the replaced name as its result so
 * that inverse() can restore it, toggling the undo flag.
 */
package bratenia.ccma.license.action.undo;

import bratenia.ccma.license.LicenseConfig;
import bratenia.ccma.license.Messages;
import bratenia.ccma.e.license.LicenseInfo;
import bratenia.utils.command.Command;

/**
 * Changes the licensee associated with a software license.
 */
public final class ChangeLicenseeAction extends ChangeLicenseAction {
  public ChangeLicenseeAction(LicenseConfig context, String licensee) {
    this(context, licensee, false);
  }
  
  private ChangeLicenseeAction(LicenseConfig context, String licensee, boolean undo) {
    super(context, licensee, "changing licensee", undo);
    setUndoMenuName(Messages.changeLicenseeUndoMenuName$);
    setRedoMenuName(Messages.changeLicenseeRedoMenuName$);
  }
  
  /**
   * An identical name marks the command a no-op. Since ChangeLicenseAction rejects a null value,
   * licensee.equals cannot fail on null here.
   */
  protected String applyLicensee(LicenseInfo info, String licensee) {
    final String previous = info.getLicensee();
    if (!licensee.equals(previous)) {
      info.setLicensee(licensee);
    }
    else {
      setNoOp(true);
    }
    return previous;
  }

  @Override
  public Command inverse() {
    return new ChangeLicenseeAction(context, (String)result, !isUndo());
  }

  @Override
  protected Object apply(LicenseInfo info, Object value) {
    return applyLicensee(info, (String)value);
  }

}
