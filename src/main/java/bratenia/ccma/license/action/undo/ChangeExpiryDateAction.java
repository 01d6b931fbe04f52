/*
 * Undoable command that sets the license expiry date, a Long, after passing it through
 * License.normalizeDate. The previous date becomes the result from which inverse() builds the
 * restoring command.
 */
package bratenia.ccma.license.action.undo;

import bratenia.ccma.core.model.license.License;
import bratenia.ccma.license.LicenseConfig;
import bratenia.ccma.license.Messages;
import bratenia.ccma.e.license.LicenseInfo;
import bratenia.utils.command.Command;

import com.google.common.base.Preconditions;

/**
 * Changes the expiry date associated with a software license.
 */
public final class ChangeExpiryDateAction extends ChangeLicenseAction {
  public ChangeExpiryDateAction(LicenseConfig context, Long expiryDate) {
    this(context, expiryDate, false);
  }
  
  private ChangeExpiryDateAction(LicenseConfig context, Long expiryDate, boolean undo) {
    super(context, expiryDate, "changing expiry date", undo);
    Preconditions.checkNotNull(expiryDate);
    setUndoMenuName(Messages.changeExpiryDateUndoMenuName$);
    setRedoMenuName(Messages.changeExpiryDateRedoMenuName$);
  }
  
  /**
   * Because the input is normalized first, an input that normalizes to the stored value is a
   * no-op. The previous value is returned as stored, without normalizing it again.
   */
  protected Long applyExpiryDate(LicenseInfo info, Long expiryDate) {
    expiryDate = License.normalizeDate(expiryDate);
    final Long previous = info.getExpiryDate();
    if (!expiryDate.equals(previous)) {
      info.setExpiryDate(expiryDate);
    }
    else {
      setNoOp(true);
    }
    return previous;
  }

  @Override
  public Command inverse() {
    return new ChangeExpiryDateAction(context, (Long)result, !isUndo());
  }

  @Override
  protected Object apply(LicenseInfo info, Object value) {
    return applyExpiryDate(info, (Long)value);
  }

}
