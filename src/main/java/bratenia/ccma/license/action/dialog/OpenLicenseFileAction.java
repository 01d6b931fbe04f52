/*
 * Adapts the generic open-file action to license documents by overriding its hooks. The
 * "new.license" option picks the path: when set, there is no delay text, the initial path is
 * NO_PATH, loading resets the shared LicenseInfo and path selection clears its saved and dirty
 * flags. Otherwise the chosen file is read with LicenseFiles and copied into that info.
 */
package bratenia.ccma.license.action.dialog;

import bratenia.ccma.core.io.license.LicenseFiles;
import bratenia.ccma.core.ui.file.FileChooserSpec;
import bratenia.ccma.core.app.action.ActionContext;
import bratenia.ccma.core.app.action.OpenFileAction;
import bratenia.ccma.core.app.action.Outcome;
import bratenia.ccma.core.model.license.License;
import bratenia.ccma.application.prefs.action.ActionOptions;
import bratenia.ccma.license.LicenseConfig;
import bratenia.ccma.license.Messages;
import bratenia.ccma.e.license.LicenseInfo;
import bratenia.utils.command.Command;

import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;

public class OpenLicenseFileAction extends OpenFileAction {
  /**
   * Builds the new-license variant, with the "new.license" option set to true.
   */
  public static OpenLicenseFileAction create(LicenseConfig context) {
    return new OpenLicenseFileAction(context, new ActionOptions(ImmutableMap.of("new.license", true)));
  }
  
  public OpenLicenseFileAction(ActionContext context, ActionOptions options) {
    super(context, options);
  }

  @Override
  protected FileChooserSpec createChooser() {
    FileChooserSpec spec = new FileChooserSpec(getContext().getInitialDirectory());
    spec.setTitle(Messages.openLicenseFileChooserTitle$);
    spec.getFilters().add(FileChooserSpec.LICENSE_FILTER);
    spec.setSelectedFilter(FileChooserSpec.LICENSE_FILTER);
    return spec;
  }

  /**
   * When the license info is in its default state, the base class's chooser step is skipped.
   */
  @Override
  protected void openDialog() {
    if (!getContext().getLicenseInfo().isDefault()) {
      super.openDialog();
    }
  }

  @Override
  protected Command createOpenCommand() {
    return new OpenLicenseFileTask(getContext(), false);
  }

  @Override
  protected String getDelayDialogText() {
    return getOptions().isNewLicense() ? null : Messages.openLicenseDelayDialogText$;
  }

  @Override
  protected Command createSaveCommand() {
    return new SaveLicenseFileAction(getContext(), false);
  }

  @Override
  protected Path getInitialPath() {
    return getOptions().isNewLicense() ? NO_PATH : super.getInitialPath();
  }

  /**
   * A null read leaves the outcome at FAILURE and the info unchanged. A readable file replaces the
   * info's contents.
   */
  @Override
  protected Outcome loadLicense(Path path) {
    Outcome outcome = Outcome.FAILURE;
    License license;
    LicenseInfo info = getContext().getLicenseInfo();
    if (getOptions().isNewLicense()) {
      info.reset();
      outcome = Outcome.SUCCESS;
    }
    else {
      license = new LicenseFiles().read(path);
      if (license != null) {
        outcome = Outcome.SUCCESS;
      }
      if (outcome == Outcome.SUCCESS) {
        info.copyFrom(license);
      }
    }
    return outcome;
  }

  @Override
  protected void onPathSelected(Path path) {
    if (getOptions().isNewLicense()) {
      LicenseInfo info = getContext().getLicenseInfo();
      info.setSaved(false);
      info.setDirty(false);
      info.setSaved(false);
    }
    else {
      super.onPathSelected(path);
    }
  }

  @Override
  protected ActionOptions getOptions() {
    return (ActionOptions)super.getOptions();
  }

  /**
   * Works only when the constructor received a LicenseConfig; any other ActionContext fails here
   * with ClassCastException.
   */
  @Override
  protected LicenseConfig getContext() {
    return (LicenseConfig)super.getContext();
  }
  
}
