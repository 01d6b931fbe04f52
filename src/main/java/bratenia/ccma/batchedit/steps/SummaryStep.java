/*
 * Shows the final wizard page, which describes in markup text what the batch run will do. The
 * constructor builds the layout, subscribes to the shared BatchEditModel and renders once. Every
 * later model change re-runs updateSummary, and dispose removes the subscription. updateSummary
 * chooses a sentence for the model's operation, appends the affected file count and a closing
 * line, then parses the text into nodes for the text flow.
 */
package bratenia.ccma.batchedit.steps;

import bratenia.ccma.application.AppConfig;
import bratenia.ccma.core.model.event.ChangeListener2;
import bratenia.ccma.core.ui.dialog.wizard.Wizard;
import bratenia.ccma.core.ui.dialog.wizard.WizardStep;
import bratenia.ccma.core.ui.util.MarkupParser;
import bratenia.ccma.core.ui.controls.ResizableTextFlow;
import bratenia.ccma.profiler2.Messages;

import com.google.common.base.Joiner;

import java.text.Format;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javafx.scene.text.TextFlow;

/**
 * Displays a summary of the operation to be performed on the target files
 */

final class SummaryStep extends WizardStep
{
    /**
     * Shared formatter, used only to print the scale amount for SCALE_CONC.
     */
    private static final Format numberFormat = AppConfig.NUMBER_FORMAT.createFormat();// NOPMD

    /**
     * Holds the parsed markup nodes, which are replaced as a whole on each update.
     */
    private final TextFlow summaryView = new ResizableTextFlow();
    /**
     * Kept in a field so dispose removes the same listener instance it registered.
     */
    private ChangeListener2 changeListener;

    public SummaryStep(final Wizard parent)
    {
        super("summaryStep", parent, Messages.batchEditWiz5Summary$);
        initLayout();
        registerListener();
        updateSummary();
        // The page only displays text, so it is marked complete at once and needs no input to
        // finish.
        setComplete(true);
    }

    @Override
    protected void dispose()
    {
        // Without this the model would keep calling updateSummary on a step that has been
        // disposed.
        unregisterListener();
    }

    private void initLayout()
    {
        // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the flow never grows beyond its
        // preferred size.
        summaryView.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        summaryView.setStyle("-fx-line-spacing: 1.5em;");

        getChildren().add(summaryView);
    }

    private void registerListener()
    {
        // Any model change rebuilds the whole summary, whatever property changed.
        changeListener = observable -> updateSummary();
        final BatchEditModel model = (BatchEditModel)getWizard().getWizardModel();
        model.addListener(changeListener, new Object[0]);
    }

    private void unregisterListener()
    {
        final BatchEditModel model = (BatchEditModel)getWizard().getWizardModel();
        model.removeListener(changeListener);
    }

    /**
     * EnumSet iterates in declaration order, so the descriptions always come out as FIT, STAR,
     * PIN, COLOR, whatever order the switch uses.
     */
    private List<String> describeClearTargets(final EnumSet<BatchEditModel.ClearTarget> clearTargets)// NOPMD
    {
        final List<String> clearDescriptions = new ArrayList<>();
        for(final BatchEditModel.ClearTarget target : clearTargets)
        {
            switch (target)
            {
                case COLOR :
                    clearDescriptions.add(Messages.batchEditWiz5ClearColorsTxt$);
                    break;
                case FIT :
                    clearDescriptions.add(Messages.batchEditWiz5ClearFitsTxt$);
                    break;
                case PIN :
                    clearDescriptions.add(Messages.batchEditWiz5ClearPinsTxt$);
                    break;
                case STAR :
                    clearDescriptions.add(Messages.batchEditWiz5ClearStarsTxt$);
                    break;
                default:
                    break;
            }
        }
        return clearDescriptions;
    }

    private void updateSummary()
    {
        final BatchEditModel model = (BatchEditModel)getWizard().getWizardModel();

        final BatchEditModel.Operation operation = model.getOperation();
        final int numberOfCompounds = model.getCompounds().size();
        final boolean isRunOnAllCompounds = model.isAllProfiled();
        // Plural wording applies when more than one compound is chosen or when all profiled
        // compounds are used. For example, 1 compound or 0 compounds both get the singular form.
        final boolean isPlural = numberOfCompounds > 1 || isRunOnAllCompounds;

        // Stays empty for operations with no case below, such as ALIGN_SPECTRA, so only the file
        // count and closing line are shown.
        String action = "";// NOPMD
        switch(operation)
        {
            case PIN:
            {
                action = Messages.printf(Messages.batchEditWiz5ActionDescTxt$,
                                         Messages.printf(Messages.pluralize(Messages.batchEditWiz5PinDescTxt$, isPlural), numberOfCompounds));
                break;
            }
            case STAR:
            {
                action = Messages.printf(Messages.batchEditWiz5ActionDescTxt$,
                                         Messages.printf(Messages.pluralize(Messages.batchEditWiz5StarDescTxt$, isPlural), numberOfCompounds));
                break;
            }
            case COLOR:
            {
                action = Messages.printf(Messages.batchEditWiz5ActionDescTxt$,
                                         Messages.printf(Messages.pluralize(Messages.batchEditWiz5ColorDescTxt$, isPlural), numberOfCompounds));
                break;
            }
            case SCALE_CONC:
            {
                final String scaleAmount = numberFormat.format(model.getScaleAmount());
                // When all profiled compounds are used, the "all" text replaces the numeric count.
                action = Messages.printf(Messages.batchEditWiz5ActionDescTxt$,
                                         Messages.printf(Messages.pluralize(Messages.batchEditWiz5ScaleDescTxt$, isPlural), scaleAmount, isRunOnAllCompounds ? Messages.batchEditWiz5AllTxt$ : "" + numberOfCompounds));
                break;
            }
            case IMPORT_PROFILE:
            {
                action = Messages.printf(Messages.batchEditWiz5ActionDescTxt$,
                                         Messages.printf(Messages.pluralize(Messages.batchEditWiz5ProfileDesc$, isPlural), numberOfCompounds, model.getSourcePath().toString()));
                // These warnings are appended on their own lines, one for each flag that is set.
                // Wiping the profile also adds the backup warning.
                if(model.isAutoFitIgnoreFit())
                {
                    action = action + "\n" + Messages.batchImportProfileWarn1$;
                }
                if(model.isWipeProfileBeforeImporting())
                {
                    action = action + "\n" + Messages.batchImportProfileWarn2$;
                    action = action + "\n" + Messages.batchEditBackupWarning$;
                }
             break;
            }
            case CLEAR:
            {
                final List<String> operations = describeClearTargets(model.getClearOperations());

                String lastOperation = null;
                // The last item is split off so it can be joined with "and". The remaining list is
                // then joined with commas.
                if(operations.size() > 1)
                {
                    lastOperation = operations.remove(operations.size() - 1);
                }
                String operationDescription = Joiner.on(", ").join(operations);
                if(lastOperation != null)
                {
                    // For example, FIT, PIN and COLOR give "fits, pins, and colors" with a comma
                    // before "and", while two targets give "fits and pins". One target has nothing
                    // split off, and none gives an empty string.
                    operationDescription += (operations.size() > 1 ? ", " : " ") + Messages.batchEditWiz5ClearAndTxt$ + " " + lastOperation;
                }
                action = Messages.printf(Messages.batchEditWiz5ActionDescTxt$,
                                         Messages.printf(Messages.pluralize(Messages.batchEditWiz5ClearDescTxt$, isPlural), operationDescription, isRunOnAllCompounds ? Messages.batchEditWiz5AllTxt$ : "" + numberOfCompounds));
                break;
            }
        case LINEAR_FIT:
            {
                // A run over all profiled compounds uses fixed text with no count. A chosen subset
                // adds the count and an extra warning.
                if(model.isAllProfiled())
                {
                    action = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.batchEditWiz5FitDescTxt2$);
                }
                else
                {
                    action = Messages.printf(Messages.batchEditWiz5ActionDescTxt$,
                                             Messages.printf(Messages.pluralize(Messages.batchEditWiz5FitDescTxt$, isPlural), numberOfCompounds))
                             + "\n" + Messages.batchEditFitWarning1$;
                }
                // The second fit warning and the backup warning are added in both branches.
                action += "\n" + Messages.batchEditFitWarning2$ + "\n" + Messages.batchEditBackupWarning$;
                break;
            }
        case LEGACYAUTO_FIT:
            {
                if(model.isAllProfiled())
                {
                    action = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.batchEditWiz5FitDescTxt3$);
                }
                else
                {
                    // The ignore-fit flag picks which form of the overwrite message is shown. This
                    // operation adds no backup warning.
                    action = Messages.printf(Messages.batchEditWiz5ActionDescTxt$,
                                             Messages.printf(Messages.pluralize(Messages.batchEditWiz5FitDescTxt$, isPlural), numberOfCompounds)) + "\n" + Messages.pluralize(Messages.batchEditClobberFitsDescTxt$, model.isAutoFitIgnoreFit());
                }
                break;
            }
        case SNAP_COMPOUNDS:
        {
            if(model.isAllProfiled())
            {
                action = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.batchSnapWiz5FitDescTxt$);
            }
            else
            {
                action = Messages.printf(Messages.batchEditWiz5ActionDescTxt$,
                                         Messages.printf(Messages.pluralize(Messages.batchSnapWiz5FitDescTxt2$, isPlural), numberOfCompounds))
                         + "\n" + Messages.batchSnapFitWarning1$;
            }
            // As with LINEAR_FIT, both branches end with the second snap warning and the backup
            // warning.
            action += "\n" + Messages.batchSnapFitWarning2$ + "\n" + Messages.batchEditBackupWarning$;
            break;
            }
        case AUTO_FIT:
        {
            if(model.isAllProfiled())
            {
                action = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, Messages.batchEditWiz5FitDescTxt3$);
            }
            else
            {
                action = Messages.printf(Messages.batchEditWiz5ActionDescTxt$,
                                         Messages.printf(Messages.pluralize(Messages.batchEditWiz5FitDescTxt$, isPlural), numberOfCompounds));
            }
            // Always appended for AUTO_FIT. The bracketed markup is left for MarkupParser to
            // render as bold and italic text.
            action += Messages.printf("\n[bold|Automated fits will be output as [i| inputFile_(fit attempt number).cnx] next to"
                                      + " their source files.\nAny existing files will be overwritten.] ");
            break;
        }
        default:
            break;
        }

        // Add the number of files that the operation applies to.
        final int fileCount = model.getCnxFiles().size();
        // Only counts above one use the plural form, so 0 files reads as singular.
        final boolean isPluralFiles = fileCount > 1;
        action += "\n" + Messages.printf(Messages.pluralize(Messages.batchEditWiz5FilesDescTxt$, isPluralFiles), fileCount);

        action += "\n" + Messages.batchEditWiz5FinishDescTxt$;
        // setAll replaces the previous nodes, so repeated updates do not pile up text.
        summaryView.getChildren().setAll(MarkupParser.parse(action));
    }
}
