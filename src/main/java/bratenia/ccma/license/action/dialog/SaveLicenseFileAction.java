/*
 * Saves the shared license info to a file picked through a chooser limited to the license filter.
 * saveTo converts the info into a License and writes it with LicenseFiles. Only when the write
 * succeeds does it copy the license's last save date back into the info.
 */
package bratenia.ccma.license.action.dialog;

import bratenia.ccma.core.io.license.LicenseFiles;
import bratenia.ccma.core.ui.file.FileChooserSpec;
import bratenia.ccma.core.app.action.SaveFileAction;
import bratenia.ccma.core.model.license.License;
import bratenia.ccma.core.model.license.LicenseFeature;
import bratenia.ccma.license.LicenseConfig;
import bratenia.ccma.license.Messages;
import bratenia.ccma.e.license.LicenseInfo;
import bratenia.utils.fx.UiThread;

import java.nio.file.Path;

public final class SaveLicenseFileAction extends SaveFileAction {
  public SaveLicenseFileAction(LicenseConfig context, boolean deferred) {
    super(context, deferred);
  }
  
  @Override
  protected LicenseConfig getContext() {
    return (LicenseConfig)super.getContext();
  }

  @Override
  protected FileChooserSpec createChooser(Path path) {
    FileChooserSpec spec = new FileChooserSpec(getContext().getInitialDirectory());
    spec.setInitialFile(path);
    spec.setTitle(Messages.saveLicenseFileChooserTitle$);
    spec.getFilters().add(FileChooserSpec.LICENSE_FILTER);
    spec.setSelectedFilter(FileChooserSpec.LICENSE_FILTER);
    return spec;
  }

  /**
   * If toLicense(true) returns null, the info cannot form a license, so the save stops with
   * IllegalStateException before any file is touched. The return value reports whether the write
   * succeeded.
   */
  @Override
  protected boolean saveTo(Path path) {
    UiThread.setBusy(false);
    final LicenseInfo info = getContext().getLicenseInfo();
    final License license = info.toLicense(true);
    if (license == null) {
      throw new IllegalStateException("ERROR: cannot save an invalid license!");
    }
    boolean saved = new LicenseFiles().write(license, path); 
    if (saved) {
      info.setLastSaveDate(license.getLastSaveDate());
    }
    return saved;
  }

  @Override
  protected String getDelayDialogText() {
    return Messages.saveLicenseDelayDialogText$;
  }

  @Override
  protected LicenseFeature getLicenseFeature() {
    return null;
  }

}
