/*
 * Undoable command that sets the license's CPU count from a decimal string. It stores the previous
 * count as a string so that inverse() can restore it.
 */
package bratenia.ccma.license.action.undo;

import bratenia.ccma.license.LicenseConfig;
import bratenia.ccma.license.Messages;
import bratenia.ccma.e.license.LicenseInfo;
import bratenia.utils.command.Command;

import com.google.common.base.Preconditions;

/**
 * Changes the number of CPUs associated with a software license.
 */
public final class ChangeCpuCountAction extends ChangeLicenseAction {
  public ChangeCpuCountAction(LicenseConfig context, String cpuCount) {
    this(context, cpuCount, false);
  }
  
  private ChangeCpuCountAction(LicenseConfig context, String cpuCount, boolean undo) {
    super(context, cpuCount, "changing number CPUs", undo);
    Preconditions.checkNotNull(cpuCount);
    setUndoMenuName(Messages.changeNumberCPUsUndoMenuName$);
    setRedoMenuName(Messages.changeNumberCPUsRedoMenuName$);
  }
  
  /**
   * Values are compared as integers, so "08" against a current count of 8 is a no-op. A string
   * that is not a decimal integer makes Integer.valueOf throw NumberFormatException before the
   * info changes.
   */
  protected String applyCpuCount(LicenseInfo info, String cpuCount) {
    final String previous = info.getNcpus().toString();
    if (!Integer.valueOf(cpuCount).equals(Integer.valueOf(previous))) {
      info.setNcpus(Integer.valueOf(cpuCount));
    }
    else {
      setNoOp(true);
    }
    return previous;
  }

  @Override
  public Command inverse() {
    return new ChangeCpuCountAction(context, (String)result, !isUndo());
  }

  @Override
  protected Object apply(LicenseInfo info, Object value) {
    return applyCpuCount(info, (String)value);
  }

}
