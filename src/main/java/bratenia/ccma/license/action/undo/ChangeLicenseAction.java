/*
 * Shared base for the undoable license edits. Each subclass supplies apply(), which changes one
 * part of the LicenseInfo and returns the value it replaced. run() stores that value in result for
 * the subclass's inverse().
 */
package bratenia.ccma.license.action.undo;

import bratenia.ccma.license.LicenseConfig;
import bratenia.ccma.e.license.LicenseInfo;
import bratenia.utils.RegionParser;
import bratenia.utils.task.Task;
import bratenia.utils.logging.Log;
import bratenia.utils.fx.UiThread;

/**
 * Generic base class for commands that change a specific aspect of a license
 */
abstract class ChangeLicenseAction extends Task {
  protected final LicenseConfig context;
  private final String description;
  private final Object value;
  protected Object result;
  
  /**
   * A null context, a null value or a blank description is rejected with IllegalArgumentException.
   */
  protected ChangeLicenseAction(LicenseConfig context, Object value, String description, boolean undo) {
    super(true, true, undo);
    if (context == null || value == null || RegionParser.isBlank(description)) {
      throw new IllegalArgumentException();
    }
    this.context = context;
    this.description = description;
    this.value = value;
  }
  
  @Override
  public final void run() {
    super.run();
    UiThread.setBusy(true);
    final LicenseInfo info = context.getLicenseInfo();
    result = apply(info, value);
    assert result != null;
    // A no-op set by apply leaves the dirty flag unchanged and writes no log entry.
    if (!isNoOp()) {
      info.setDirty(true);
      Log.log("LICENSE CHANGE: " + description);
    }
  }
  
  protected abstract Object apply(LicenseInfo info, Object value);
    
}
