/*
 * Undoable command that replaces the license's edition string. The replaced string is kept as the
 * result so that inverse() can put it back, with the undo flag toggled.
 */
package bratenia.ccma.license.action.undo;

import bratenia.ccma.license.LicenseConfig;
import bratenia.ccma.license.Messages;
import bratenia.ccma.e.license.LicenseInfo;
import bratenia.utils.command.Command;

/**
 * Changes the edition string associated with a software license.
 */
public final class ChangeEditionStringAction extends ChangeLicenseAction {
  public ChangeEditionStringAction(LicenseConfig context, String editionString) {
    this(context, editionString, false);
  }
  
  private ChangeEditionStringAction(LicenseConfig context, String editionString, boolean undo) {
    super(context, editionString, "changing edition string", undo);
    setUndoMenuName(Messages.changeEditionStringUndoMenuName$);
    setRedoMenuName(Messages.changeEditionStringRedoMenuName$);
  }
  
  /**
   * The comparison is exact String equality, so a change of case or whitespace counts as a change.
   * An equal string marks the command a no-op and leaves the info untouched.
   */
  protected String applyEditionString(LicenseInfo info, String editionString) {
    final String previous = info.getEditionString();
    if (!editionString.equals(previous)) {
      info.setEditionString(editionString);
    }
    else {
      setNoOp(true);
    }
    return previous;
  }

  @Override
  public Command inverse() {
    return new ChangeEditionStringAction(context, (String)result, !isUndo());
  }

  @Override
  protected Object apply(LicenseInfo info, Object value) {
    return applyEditionString(info, (String)value);
  }

}
