package bratenia.ccma.license.action;

import bratenia.ccma.core.ui.file.FileType;
import bratenia.ccma.core.app.action.FileSelection;
import bratenia.ccma.core.app.action.OpenFileAction;
import bratenia.ccma.core.model.event.ChangeListener2;
import bratenia.ccma.license.LicenseConfig;
import bratenia.ccma.license.Messages;
import bratenia.ccma.e.license.LicenseInfo;
import bratenia.utils.RegionParser;
import bratenia.utils.text.TextUtils;

import java.nio.file.Paths;

/**
 * Sets the default file name of the license document to the licensee's name
 * (or a default value, if the licensee has not been set yet) suffixed with
 * the file type extension (.cnxlic), if the file has not been previously set,
 * or explicitly chosen by the user.
 */
public final class DefaultLicenseFileSetter implements ChangeListener2 {
  
  private final LicenseConfig context;
  
  /**
   * Registers first, then applies the default at once, so a selection exists even before the first
   * change event arrives.
   */
  public DefaultLicenseFileSetter(LicenseConfig context) {
    if (context == null) {
      throw new IllegalArgumentException();
    }
    this.context = context;
    registerListener();
    ensureDefaultFile();
  }

  public void dispose() {
    unregisterListener();
  }
  
  private void registerListener() {
    context.getLicenseInfo().addListener(this, LicenseInfo.LicenseField.LICENSEE, FileSelection.Source.DOCUMENT_FILE);
  }
  
  private void unregisterListener() {
    context.getLicenseInfo().removeListener(this);
  }

  @Override
  public void stateChanged(Object source) {
    // Only licensee and document-file changes can affect the default name. Events from other
    // sources are ignored.
    if (source.equals(LicenseInfo.LicenseField.LICENSEE) || source.equals(FileSelection.Source.DOCUMENT_FILE)) {
      ensureDefaultFile();
    }
  }

  private void ensureDefaultFile() {
    final LicenseInfo info = context.getLicenseInfo();
    final FileSelection.Selection selection = info.getDocumentSelection();
    
    // The || chain short-circuits, so the later checks never touch a null selection. A selection
    // the user chose with a real path is never replaced.
    boolean createDefault = selection == null;
    createDefault = createDefault || (selection.getPath().equals(OpenFileAction.NO_PATH));
    createDefault = createDefault || !selection.isUserChosen();
    
    if (createDefault) {
      String filename = info.getLicensee();
      // A blank licensee falls back to the generic new-file name, so the default never lacks a
      // base name.
      if (RegionParser.isBlank(filename)) {
        filename = Messages.openLicenseDefaultNewFilename$;
      }
      filename = TextUtils.withExtension(filename, FileType.CNXLIC.getExtension(), null);
      // The selection is marked not user-chosen, so a later licensee change renames it again.
      info.setDocumentSelection(new FileSelection.Selection(Paths.get(filename), false));
    }
  }
  
}
