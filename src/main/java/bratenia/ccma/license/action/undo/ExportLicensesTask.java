package bratenia.ccma.license.action.undo;

import bratenia.ccma.core.LicenseGate;
import bratenia.ccma.core.io.license.LicenseFiles;
import bratenia.ccma.core.ui.dialog.Alerts;
import bratenia.ccma.core.ui.dialog.progress.ProgressDialog;
import bratenia.ccma.core.ui.layout.Spacing;
import bratenia.ccma.core.app.status.StatusBar;
import bratenia.ccma.core.model.license.License;
import bratenia.ccma.application.context.AppContext;
import bratenia.ccma.license.LicenseConfig;
import bratenia.ccma.license.Messages;
import bratenia.ccma.export.license.ExportModel;
import bratenia.ccma.export.license.ExportPage;
import bratenia.utils.RegionParser;
import bratenia.utils.task.Task;
import bratenia.utils.spreadsheet.SpreadsheetWriter;
import bratenia.utils.text.TextUtils;
import bratenia.utils.logging.Log;
import bratenia.utils.fx.UiThread;

import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javafx.scene.text.Font;

/**
 * Provides a command class that writes license information from selected files
 * to a spreadsheet file with one worksheet. Each selected file provides a row
 * within the table of that worksheet. The fields within the table include
 * the filename, edition, licensee name, license key, activation key, issued
 * date, and expiration date of the license.
 */
public class ExportLicensesTask extends Task {
  private final LicenseConfig context;
  
  /**
   * Initialize the export license command class using a context.
   * 
   * @param context Reference for where to present the user interface dialogs
   *        and to report information.
   * @throws IllegalArgumentException Thrown if the context input provided as a
   *         null value.
   */
  public ExportLicensesTask(LicenseConfig context) {
    super(false, false);
    if (context == null) {
      throw new IllegalArgumentException("received null parameter");
    }
    this.context = context;
  }
  
  /**
   * Presents a page to choose the license files to export and the target
   * file, then writes the fields of each license file as a single row of
   * the worksheet.
   * <p>
   * If the application is not licensed, the registration dialog is presented
   * and nothing is exported.
   * <p>
   * If one or more selected files cannot be read, the final user information
   * dialog indicates that some of the selected files failed to export and the
   * number of files that were exported successfully.
   */
  @Override
  public void run () {
    UiThread.setBusy(false);
    super.run();
    // NONE lets the finally block close the dialog unconditionally, even if no real dialog was
    // created.
    ProgressDialog progressDialog = ProgressDialog.NONE;
    try {
      // Paired with endOperation in the finally block, so the operation ends even if export
      // throws.
      context.getLicenseInfo().beginOperation(getClass().getName());
      if (!AppContext.current().isLicensed()) {
        LicenseGate.showRegistration(context.getOwnerWindow());
        // When unlicensed, the task is marked a no-op, so the page is never shown. The model then
        // stays null and the cancelled message appears.
        setNoOp(true);
      }
      ExportModel viewModel = null;
      if (!isNoOp()){
        viewModel = (ExportModel)new ExportPage(context).show();
      }
      // A null model means the page was cancelled or skipped.
      if (viewModel != null) {
        progressDialog = ProgressDialog.create("Exporting licenses", context.getOwnerWindow(), ProgressDialog.DialogButton.CANCEL, true);
        final ImmutableSet failedLicenseFiles = writeExportFile (viewModel, progressDialog);
        // After a user cancel no result is reported. The finally block closes the dialog.
        if (!progressDialog.getCancelFlag().isCancelled()) {
          progressDialog.close();
          // Determine the status output (success or failure) of exporting
          // license files
          boolean exportSucceeded = failedLicenseFiles != null;
          // For example, 5 selected files with 2 unreadable give a success count of 3.
          int successCount = exportSucceeded ? viewModel.getLicenseFiles().size()-failedLicenseFiles.size() : 0;
          reportExportResult(exportSucceeded, successCount, failedLicenseFiles, viewModel.getTargetFile());
        }
      }
      else {
        context.getStatusBar().showMessage("Export of licenses was cancelled");
      }
    }
    finally {
      progressDialog.close();
      context.getLicenseInfo().endOperation(getClass().getName());
    }
  }
  
  /**
   * Writes each selected license file as a single row of data in a single
   * worksheet. The fields include the filename, edition, licensee name,
   * license key, activation key, issued date, and expiration date of the
   * selected license files with all fields within a single table.
   * 
   * @param viewModel Holds the target filename and the set of license files
   *        to export
   * @param dialog Reference for showing output progress of the write
   *        operation to the presentation layer.
   * @return Containing the set of file names of selected license files
   *         that could not be read, or null if the target file could not
   *         be written
   */
  private ImmutableSet writeExportFile(ExportModel viewModel, ProgressDialog dialog) {
    final Set failedLicenseFiles = new HashSet<>();
    // Day, abbreviated month and four-digit year in the default locale, used for the export stamp
    // and both license dates.
    final DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
    // try-with-resources closes the stream even if writing a row throws.
    try (final OutputStream os = Files.newOutputStream(viewModel.getTargetFile())) {
      final SpreadsheetWriter spreadsheetWriter = new SpreadsheetWriter(os, viewModel.getTargetFile());
      int column = 0;
      spreadsheetWriter.beginSheet(column);
      // Write table title and headers (as table column names)
      spreadsheetWriter.writeTitle(column, "License Information");
      spreadsheetWriter.writeRow("License information exported on " +
                                 dateFormat.format(new Date()));
      spreadsheetWriter.writeRow();
      spreadsheetWriter.writeRow((Arrays.asList(new String[] {
          "Filename"
          ,"Edition"
          ,"Licensee"
          ,"License Key"
          ,"Activation Key"
          ,"Issued date"
          ,"Expiration"
      })).toArray(arrayWithSize -> new String[arrayWithSize]));
      // Configure each column to the largest text element
      for (int i = 0; i < 10; i++) {
        spreadsheetWriter.fitColumn(i);
      }
      // Write data for each available license file to a row
      for (Path licenseFilePath : viewModel.getLicenseFiles()) {
        // Stop writing if the user cancelled the progress dialog
        if (dialog.getCancelFlag().isCancelled()){
          dialog.close();
          break;
        }
        // An unreadable file is recorded as a failure and does not stop the export.
        final License license = (License)new LicenseFiles().read(licenseFilePath);
        final boolean licOpenSuccessful =  license != null;
        if (licOpenSuccessful) {
          // Write latest license entry to workbook
          spreadsheetWriter.writeRow((Arrays.asList(new String[] {
              licenseFilePath.toString()
              ,license.getEditionString()
              ,license.getLicensee().toString()
              ,license.getLicenseKey().getKeyString()
              ,license.getActivationKey()
              ,dateFormat.format(license.getLastSaveDate())
              ,dateFormat.format(license.getExpiryDate()) })).
                  toArray(arrayWithSize -> new String[arrayWithSize]));
        }
        else {
          // Flag the selected license file as a source failure
          failedLicenseFiles.add(licenseFilePath);
        }
      }
      // Auto-height the provided rows
      for (int i = 0; i < 10; i++) {
        spreadsheetWriter.setRowHeight(i, -1);
      }
      spreadsheetWriter.close();
    }
    catch (IOException e) {
      Log.log(e.toString());
      // An IOException yields null, which the caller reports as a failed export.
      return null;
    }
    // A copy is returned, so the caller cannot change the collected failures.
    return ImmutableSet.copyOf(failedLicenseFiles);
  }
  
  /**
   * Reports the source read and target write status of the operation to a
   * status line component and a final user information dialog. The final user
   * information dialog indicates if some or all of the selected files were
   * exported (or if the process failed to generate the document) and the
   * path of the resulting workbook.
   * 
   * @param exportSuccessful Value indicating if the target file was written.
   * @param successCount Number of license files where valid data was
   *        detected and stored within the resulting workbook
   * @param failedLicenseFiles Complete list of all files that failed
   *        to deliver data on the read operation
   * @param targetFile Path of the resulting workbook
   */
  private void reportExportResult(boolean exportSuccessful,
                                  int successCount,
                                  ImmutableSet failedLicenseFiles,
                                  Path targetFile) {
    // The status bar update is queued on the UI thread. The dialog below is shown from the current
    // thread.
    UiThread.runLater(() -> {
      final StatusBar statusBar = context.getStatusBar();
      if (exportSuccessful) {
        statusBar.showMessage(Messages.exportLicInfoSucceededStatusBarText$);
      }
      else {
        statusBar.showMessage(Messages.exportLicInfoFailedStatusBarText$);
      }
    });
    if (exportSuccessful) {
      final int failed = failedLicenseFiles.size();
      int success = successCount;
      // The total counts both written and unreadable files. The plural text is used when the total
      // exceeds one.
      int total = success + failed;
      String msg = RegionParser.format(Messages.pluralize(Messages.exportLicInfoSuccessDialogText$, total > 1),
                                       new Object[] {success, total});
      // Show selected files with no data if there are any
      if (failed > 0) {
        msg += "\n\n" + Messages.exportLicInfoSuccessDialogSomeFailedText$;
        int shown = 0;
        for (Object failedLicenseObject: failedLicenseFiles) {
          Path failedLicenseFilePath = (Path) failedLicenseObject;
          shown++;
          msg += "\n   " + TextUtils.ellipsize(failedLicenseFilePath.toString(),
                                               350,
                                               Font.font(Spacing.FONT_NAME)) +
              "   ";
          // At most two failed paths are listed, except that exactly three are all listed. For
          // example, 3 failures show all 3, while 5 show 2 plus "3 more".
          if (shown >= 2 && failedLicenseFiles.size() != 3) {
            break;
          }
        }
        // Failures that were not listed are summarized as a count.
        if (failedLicenseFiles.size() > shown) {
          msg += "\n   " + Messages.printf(Messages.exportLicInfoSuccessDialogMoreFailedText$,
                                           failedLicenseFiles.size() - shown);
        }
      }
      msg += "\n\n" + Messages.printf(Messages.singular(Messages.exportLicInfoSuccessDialogOutputText$),
                                      TextUtils.fileName(targetFile),
                                      targetFile.getParent().toAbsolutePath().toUri().toString());
      Alerts.show(context.getOwnerWindow(), msg,
                  Messages.exportLicInfoSuccessDialogTitle$,
                  failed > 0 ? Alerts.WARNING : Alerts.INFORMATION, true);
    }
    else {
      Alerts.show ( context.getOwnerWindow(),
                    Messages.exportLicInfoErrorDialogText$,
                    Messages.exportLicInfoErrorDialogTitle$, Alerts.WARNING, true);
    }
  }
}
