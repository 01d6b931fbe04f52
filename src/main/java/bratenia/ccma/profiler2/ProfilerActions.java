/*
 * Builds the menu and toolbar items of the compound table screen and keeps each item's enabled
 * state in step with the profiling session. Each item is a LegendItem whose handler creates a new
 * command object on every click and passes it to the owner's execute method; some commands are
 * wrapped in a DelegatingAction first. The constructor registers listeners on the profile manager,
 * the session's cluster set, the spectrum hub and the compound table rows. Any of these events
 * calls updateActions, which recomputes the enabled flags from the session, cluster model,
 * selection and table contents. dispose removes those listeners and unbinds the two items whose
 * enabled state is bound to the search actions.
 */
package bratenia.ccma.profiler2;

import bratenia.ccma.core.BatchLabels;
import bratenia.ccma.common.gui.action.item.LegendItem;
import bratenia.ccma.common.gui.action.item.LegendItemBuilder;
import bratenia.ccma.common.gui.table.columns.ChangeColumnsAction;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.common.model.hub.SpectrumChangeHandler;
import bratenia.ccma.common.model.hub.SpectrumChangeListener;
import bratenia.ccma.common.model.hub.SpectrumHub;
import bratenia.ccma.common.model.hub.SpectrumListener;
import bratenia.ccma.common.model.hub.SpectrumRef;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.common.text.PeakStrings;
import bratenia.ccma.overlay.ProfilerAction;
import bratenia.ccma.common.tools.search.actions.CompoundSearchAction;
import bratenia.ccma.common.tools.search.actions.ProfilerSearchAction;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.ConcentrationUnit;
import bratenia.ccma.application.ProcessingTool;
import bratenia.ccma.application.tools.ProcessingToolListener;
import bratenia.ccma.application.tools.ProfileManager;
import bratenia.ccma.application.tools.files.FileOpener;
import bratenia.ccma.profiler2.clusters.ClusterSet;
import bratenia.ccma.profiler2.clusters.ProfilerListener;
import bratenia.ccma.profiler2.clusters.ProfilerListenerBase;
import bratenia.ccma.profiler2.clusters.actions.DelegatingAction;
import bratenia.ccma.profiler2.clusters.actions.ExitAction;
import bratenia.ccma.profiler2.clusters.actions.FilterCompoundAction;
import bratenia.ccma.profiler2.clusters.actions.SelectAllAction;
import bratenia.ccma.profiler2.clusters.actions.SendToProcessorAction;
import bratenia.ccma.profiler2.clusters.actions.analysis.ConfIntervalAction;
import bratenia.ccma.profiler2.clusters.actions.analysis.DebugAction;
import bratenia.ccma.profiler2.clusters.actions.analysis.MatchFactorAction;
import bratenia.ccma.profiler2.clusters.actions.analysis.RegenerateSumLineAction;
import bratenia.ccma.h.batch.autofit.BatchRunner;
import bratenia.ccma.profiler2.clusters.actions.data.ExportCompoundTableAction;
import bratenia.ccma.profiler2.clusters.actions.data.ExportDataAction;
import bratenia.ccma.profiler2.clusters.actions.data.ExportProfiledCompoundsAction;
import bratenia.ccma.profiler2.clusters.actions.data.ExportProfiledPackAction;
import bratenia.ccma.profiler2.clusters.actions.data.ImportMetaProfileAction;
import bratenia.ccma.profiler2.clusters.actions.data.ImportProfileAction;
import bratenia.ccma.profiler2.clusters.actions.data.RememberSelectionAction;
import bratenia.ccma.profiler2.clusters.actions.data.RestoreSelectionAction;
import bratenia.ccma.h.batch.autofit.SpectralBinningAction;
import bratenia.ccma.profiler2.clusters.actions.edit.ChooseColorAction;
import bratenia.ccma.profiler2.clusters.actions.edit.ClearConcentrationsAction;
import bratenia.ccma.profiler2.clusters.actions.edit.ClearCustomColorFactory;
import bratenia.ccma.profiler2.clusters.actions.edit.ClearTransformsAction;
import bratenia.ccma.ph.edit.ConcScaleAction;
import bratenia.ccma.ph.edit.ConcentrationChecker;
import bratenia.ccma.ph.edit.PhSuggestionAction;
import bratenia.ccma.profiler2.clusters.actions.edit.PinActionFactory;
import bratenia.ccma.profiler2.clusters.actions.edit.ResetCompoundFactory;
import bratenia.ccma.profiler2.clusters.actions.edit.StarActionFactory;
import bratenia.ccma.profiler2.clusters.actions.file.CloseSpectrumAction;
import bratenia.ccma.profiler2.clusters.actions.file.OpenAction;
import bratenia.ccma.profiler2.clusters.actions.file.SaveAction;
import bratenia.ccma.profiler2.clusters.actions.fitting.AutoFitFactory;
import bratenia.ccma.concentration.fitting.AutoSnapTask;
import bratenia.ccma.profiler2.clusters.actions.fitting.ClearFitFactory;
import bratenia.ccma.concentration.fitting.ConcentrationFittingTask;
import bratenia.ccma.profiler2.clusters.actions.view.ClusterNavigatorAction;
import bratenia.ccma.profiler2.clusters.actions.view.ConcentrationUnitAction;
import bratenia.ccma.profiler2.clusters.actions.view.EnforceXformWindowsAction;
import bratenia.ccma.profiler2.session.ProfileSession;
import bratenia.ccma.profiler2.table.CompoundTableView;
import bratenia.utils.FeatureFlags;
import bratenia.utils.FileUtils;
import bratenia.utils.fx.UiThread;

import java.util.Set;

import javafx.collections.ListChangeListener;

/**
 * Factory class for the actions used in the compound table screen.
 */
public final class ProfilerActions extends ProfilerAction
{
    /**
     * Field initializers run after the super constructor returns, so this null assignment happens
     * before the constructor body stores the owner. The click handlers below read this field only
     * when an item is clicked, by which time it holds the owner.
     */
    private BatchContext owner = null;

    public ProfilerActions(BatchContext _owner)
    {
        // The owner goes to the base class first; this class's fields, including every LegendItem
        // below, are only initialized once this call returns.
        super(_owner);
        owner = _owner;

        // Reset the remembered selection state
        RestoreSelectionAction.reset();

        // Listeners are registered only after all action fields have been built, because every
        // listener callback calls updateActions, and that writes to those fields.
        bindListeners();

        // These two items take their enabled state from the search actions through a binding,
        // which is why none of the update methods below set it; dispose has to unbind them.
        sumLineSettingsAction.enabledProperty().bind(compoundSearchAction.enabledProperty());
        groupedDisplayAction.enabledProperty().bind(profilerSearchAction.enabledProperty());
    }

    @Override
    public void dispose()
    {
        // Unbind
        sumLineSettingsAction.enabledProperty().unbind();
        groupedDisplayAction.enabledProperty().unbind();

        // Removes the same listener instances that bindListeners stored in the fields, then lets
        // the base class dispose its own state.
        unbindListeners();
        super.dispose();
    }

    // -----
    // Compound table actions
    // -----

    public final LegendItem openAction = LegendItemBuilder.create().name(Messages.openSpectrumOpenActionName$).icon("/graphics/icons/common/24x24/open.png").hotKey(
            Messages.openSpectrumOpenActionHotKey$).onAction(event -> {
        // A new FileOpener and OpenAction are created on each click. The item is enabled whenever
        // the session is not locked, even with no spectrum loaded.
        owner.execute(new OpenAction(owner, new FileOpener()));
    }).build();

    public final LegendItem saveAction = LegendItemBuilder.create().name(Messages.saveCNXFileSaveActionName$).icon("/graphics/icons/common/24x24/save.png").hotKey(
            Messages.saveCNXFileSaveActionHotKey$).onAction(event -> {
        // The false flag separates plain save from saveAsAction, which passes true. Plain save
        // needs a primary spectrum and a modified, unlocked session; for example, an unmodified
        // session keeps it disabled.
        owner.execute(new SaveAction(owner, false));
    }).build();

    public final LegendItem saveAsAction = LegendItemBuilder.create().name(Messages.saveCNXFileSaveAsActionName$).icon("/graphics/icons/common/24x24/save.as.png")
            .onAction(event -> {
                // Unlike saveAction, this is enabled with a primary spectrum in an unlocked
                // session even when nothing has been modified.
                owner.execute(new SaveAction(owner, true));
            }).build();

    public final LegendItem closeAction = LegendItemBuilder.create().name(Messages.closeSpectrumActionName$).icon("/graphics/icons/common/24x24/folder.closed.png").hotKey(
            Messages.closeSpectrumActionHotKey$).onAction(event -> {
        // Enabled whenever a primary spectrum is loaded, including while the session is locked,
        // since updateEditActions does not test the lock for this item.
        owner.execute(new CloseSpectrumAction(owner, true));
    }).build();

    // import profile
    public final LegendItem importProfileAction = LegendItemBuilder.create().name(Messages.importProfileActionName$).icon("/graphics/icons/common/24x24/import.png")
            .onAction(event -> {
                // The second argument is null here. The item needs a primary spectrum to be
                // enabled.
                owner.execute(ImportProfileAction.create(owner, null));

            }).build();

    public final LegendItem importMetaProfileAction = LegendItemBuilder.create().name(
            Messages.importMetaProfileActionName$).icon("/graphics/icons/common/24x24/import.png").onAction(event -> {
        // Enabled under the same rule as importProfileAction: a primary spectrum must be loaded.
        owner.execute(new ImportMetaProfileAction(owner));
    }).build();

    public final LegendItem exportProfiledPackAction = LegendItemBuilder.create().name(Messages.exportProfiledPackActionName$).icon(
            "/graphics/icons/common/24x24/export.compound.pack.png").onAction(event -> {
        // Enabled only when the cluster model exists and has at least one profiled cluster; a
        // profiledCount of 3 enables it, 0 disables it.
        owner.execute(new ExportProfiledPackAction(owner));
    }).build();

    public final LegendItem exportProfiledCompoundsAction = LegendItemBuilder.create().name("Profiled Compounds (profiled centers)").icon(
            "/graphics/icons/common/24x24/export.compound.pack.png").onAction(event -> {
        // Shares exportProfiledPackAction's enabling rule; its label is a fixed string instead of
        // a message key.
        owner.execute(new ExportProfiledCompoundsAction(owner));
    }).build();

    public final LegendItem exportCompoundTableAction = LegendItemBuilder.create().name(Messages.exportCompoundTableActionName$).icon(
            "/graphics/icons/profiler/24x24/export.compound.table.png").onAction(event -> {
        // Runs through a DelegatingAction. It is enabled only when the table has at least one row
        // and at least one column, so a table with columns but no rows keeps it disabled.
        owner.execute(new DelegatingAction(owner, new ExportCompoundTableAction(owner)));
    }).build();

    /**
     * Label, graphic and accelerator are read from compoundSearchAction while this field is
     * initialized, so that object must already exist at that point; the enabled state is bound to
     * it in the constructor.
     */
    public final LegendItem sumLineSettingsAction = LegendItemBuilder.create().name(compoundSearchAction.getName()).graphic(compoundSearchAction.getGraphic()).accelerator(
            compoundSearchAction.getAccelerator()).onAction(event -> {
        // Each click runs a new CompoundSearchAction through a DelegatingAction.
        owner.execute(new DelegatingAction(owner, new CompoundSearchAction(owner)));
    }).build();

    /**
     * The label is a message template filled with the processor tool's display name. Enabling also
     * requires ProfileManager to report the processor tool as running, which is why the tool
     * listener refreshes on its open and close.
     */
    public final LegendItem sendToProcessorAction = LegendItemBuilder.create().name(
            PeakStrings.printf(Messages.sendToProcessorActionName$, ProcessingTool.PROCESSOR.getDisplayName())).icon("/graphics/icons/profiler/24x24/send.to.processor.png").hotKey(
            Messages.sendToProcessorActionHotKey$).onAction(event -> {
        owner.execute(new SendToProcessorAction(owner));
    }).build();

    public final LegendItem exitAction = LegendItemBuilder.create().name(Messages.exitProfilerActionName$).icon("/graphics/icons/common/24x24/exit.png").onAction(event -> {
        // Enabled as soon as the session has data, even when no primary spectrum is present.
        owner.execute(new ExitAction(owner));
    }).build();

    // -----
    // Compound table Select actions
    // -----

    public final LegendItem selectAllAction = LegendItemBuilder.create().name(Messages.selectAllActionName$).icon("/graphics/icons/common/24x24/select.all.png").hotKey(
            Messages.selectAllActionHotKey$).onAction(event -> {
        // Enabled only when at least one table row is unselected; see the selection count test in
        // updateSelectionActions.
        owner.execute(new SelectAllAction(owner));
    }).build();

    /**
     * This command receives the session itself instead of the owner. It is enabled whenever the
     * session has data.
     */
    public final LegendItem enforceXformWindowsAction =
            LegendItemBuilder.create().name(Messages.toggleEnforceXformWindowsActionName$).hotKey(Messages.toggleEnforceXformWindowsActionHotKey$)
                    .onAction(event -> owner.execute(new EnforceXformWindowsAction(owner.getSession()))).build();

    public final LegendItem rememberSelectionAction = LegendItemBuilder.create().name(Messages.rememberSelectionActionName$).icon(
            "/graphics/icons/profiler/24x24/remember.selection.png").onAction(event -> {
        // Enabled when peaks can be edited and at least one cluster is selected.
        owner.execute(new RememberSelectionAction(owner));
    }).build();

    public final LegendItem restoreSelectionAction = LegendItemBuilder.create().name(Messages.restoreSelectionActionName$).icon(
            "/graphics/icons/profiler/24x24/restore.selection.png").hotKey(Messages.restoreSelectionActionHotkey$).onAction(event -> {
        // Enabled only when the remembered selection is non-empty; the constructor resets that
        // remembered state when this screen's actions are built.
        owner.execute(new RestoreSelectionAction(owner));
    }).build();

    /**
     * Built the same way as sumLineSettingsAction, but copying profilerSearchAction's label,
     * graphic and accelerator, with its enabled state bound to that action.
     */
    public final LegendItem groupedDisplayAction = LegendItemBuilder.create().name(profilerSearchAction.getName()).graphic(profilerSearchAction.getGraphic()).accelerator(
            profilerSearchAction.getAccelerator()).onAction(event -> {
        owner.execute(new DelegatingAction(owner, new ProfilerSearchAction(owner)));
    }).build();

    /**
     * The three unit items differ only in the fixed ConcentrationUnit they pass, and all three are
     * enabled by the same condition: the session has data.
     */
    public final LegendItem mmolPerLitreAction = LegendItemBuilder.create().name(ConcentrationUnit.MMOL_PER_LITRE.getDisplayName()).onAction(event -> {
        owner.execute(new ConcentrationUnitAction(owner, ConcentrationUnit.MMOL_PER_LITRE));
    }).build();

    public final LegendItem micromolPerLitreAction = LegendItemBuilder.create().name(ConcentrationUnit.MICROMOL_PER_LITRE.getDisplayName()).onAction(event -> {
        owner.execute(new ConcentrationUnitAction(owner, ConcentrationUnit.MICROMOL_PER_LITRE));
    }).build();

    public final LegendItem mgPerDlitreAction = LegendItemBuilder.create().name(ConcentrationUnit.MG_PER_DLITRE.getDisplayName()).onAction(event -> {
        owner.execute(new ConcentrationUnitAction(owner, ConcentrationUnit.MG_PER_DLITRE));
    }).build();

    /**
     * Receives the session, like enforceXformWindowsAction; enabled when a primary spectrum and a
     * cluster model are both present.
     */
    public final LegendItem clusterNavigatorAction = LegendItemBuilder.create().name(Messages.toggleClusterNavigatorActionName$).onAction(
            event -> owner.execute(new ClusterNavigatorAction(owner.getSession()))).build();

    /**
     * The compound table is fetched from the owner at click time and handed to the column dialog
     * command. Enabled whenever the session has data.
     */
    public final LegendItem changeColumnsAction = LegendItemBuilder.create().name(BatchLabels.changeCompoundTableColumnsActionName$).icon(
            "/graphics/icons/common/comptable/24x24/change.columns.png").onAction(event -> owner.execute(new ChangeColumnsAction(owner, owner.getCompoundTable()))).build();

    // -----
    // Compound table fitting actions
    // -----

    public final LegendItem snapOnSumLineAction = LegendItemBuilder.create().name(Messages.snapOnSumLine$).icon("/graphics/icons/profiler/24x24/snapCompound.png").hotKey(",").onAction(
            event -> {
                // The two snap items differ only in the boolean given to AutoSnapTask.create:
                // false here, true for the subtraction-line item. Both need a selection in which
                // at least one cluster has assigned peaks.
                owner.execute(new DelegatingAction(owner, AutoSnapTask.create(owner, false)));
            }).build();

    public final LegendItem snapOnSubtractionLineAction = LegendItemBuilder.create().name(Messages.snapOnSubtractionLine$).icon("/graphics/icons/profiler/24x24/snapCompound.png").hotKey(
            ";").onAction(event -> {
        owner.execute(new DelegatingAction(owner, AutoSnapTask.create(owner, true)));
    }).build();

    public final LegendItem clearTransformsAction = LegendItemBuilder.create().name(Messages.clearTransforms$).icon("/graphics/icons/profiler/24x24/clear.transforms.png").onAction(
            event -> {
                owner.execute(new ClearTransformsAction(owner));
            }).build();

    public final LegendItem clearConcentrationsAction = LegendItemBuilder.create().name(Messages.clearConcentrations$).icon(
            "/graphics/icons/profiler/24x24/clear.concentration.png").onAction(event -> {
        owner.execute(new ClearConcentrationsAction(owner));
    }).build();

    public final LegendItem autofitAction = LegendItemBuilder.create().name(Messages.autofitMenuName$).icon("/graphics/icons/profiler/24x24/autofit.png").hotKey(
            Messages.autofitLegacyHotKey$).onAction(event -> {
        // Enabled under the same rule as the snap items: a primary spectrum, a cluster model and
        // at least one selected cluster with assigned peaks.
        owner.execute(new DelegatingAction(owner, AutoFitFactory.create(owner)));
    }).build();

    public final LegendItem addStarAction = LegendItemBuilder.create().name(Messages.adjustStarsAddStarActionName$).icon("/graphics/icons/profiler/24x24/add.star.png")
            .onAction(event -> {
                // Enabled when at least one selected cluster is not starred; for a selection of
                // one starred and one unstarred cluster, both this and unstarAction are enabled.
                owner.execute(StarActionFactory.addStar(owner));
            }).build();

    public final LegendItem addPinAction = LegendItemBuilder.create().name(Messages.adjustPinsAddPinActionName$).icon("/graphics/icons/profiler/24x24/add.pin.png")
            .onAction(event -> {
                // Enabled when at least one selected cluster is not pinned, the mirror of
                // unpinAction, which needs at least one pinned one.
                owner.execute(PinActionFactory.pin(owner));
            }).build();

    // No handler is attached to this action
    public final LegendItem assignColorAction = LegendItemBuilder.create().name(Messages.adjustColorsAssignActionName$).icon(
            "/graphics/icons/profiler/24x24/custom.color.png").build();

    // Lets the user choose a custom color
    public final LegendItem chooseColorAction = LegendItemBuilder.create().name(Messages.chooseColorActionName$).icon(
            "/graphics/icons/profiler/24x24/custom.color.png").onAction(event -> {
        // updateFitActions changes this item's enabled state only when the experimental feature
        // flag is on; otherwise it keeps whatever state it already has.
        owner.execute(new ChooseColorAction(owner));
    }).build();

    public final LegendItem scaleConcentrationAction = LegendItemBuilder.create().name(Messages.adjustConcScaleActionName$).icon(
            "/graphics/icons/profiler/24x24/scale.concentration.png").onAction(event -> {
        // Enabled when a primary spectrum is loaded and the test behind hasAnyStar passes; that
        // test calls anyHasFlag, which checks whether any selected cluster is fitted.
        owner.execute(new ConcScaleAction(owner));
    }).build();

    /**
     * Enabled when any selected cluster is fitted or transformed; a selection with one
     * transformed, unfitted cluster is enough.
     */
    public final LegendItem clearFitAction = LegendItemBuilder.create().name(Messages.clearFitClearSelectedActionName$).icon(
            "/graphics/icons/profiler/24x24/clear.fit.png").onAction(event -> owner.execute(ClearFitFactory.create(owner))).build();

    /**
     * Enabled when at least one selected cluster has a custom colour.
     */
    public final LegendItem clearCustomColorAction = LegendItemBuilder.create().name(Messages.adjustColorsClearActionName$).icon(
            "/graphics/icons/profiler/24x24/clear.custom.color.png").onAction(event -> owner.execute(ClearCustomColorFactory.create(owner))).build();

    public final LegendItem unpinAction = LegendItemBuilder.create().name(Messages.adjustPinsUnpinActionName$).icon("/graphics/icons/profiler/24x24/clear.pin.png").onAction(
            event -> owner.execute(PinActionFactory.unpin(owner))).build();

    public final LegendItem unstarAction = LegendItemBuilder.create().name(Messages.adjustStarsUnstarActionName$).icon(
            "/graphics/icons/profiler/24x24/clear.star.png").onAction(event -> owner.execute(StarActionFactory.removeStar(owner))).build();

    /**
     * Enabled when at least one selected cluster reports itself modified in the cluster model.
     */
    public final LegendItem resetCompoundAction = LegendItemBuilder.create().name(Messages.resetCompoundActionName$).icon("/graphics/icons/profiler/24x24/clear.everything.png").hotKey(
            Messages.resetCompoundActionHotkey$).onAction(event -> owner.execute(ResetCompoundFactory.create(owner))).build();

    /**
     * Enabled whenever the session has data.
     */
    public final LegendItem spectralBinningAction = LegendItemBuilder.create().name(Messages.spectralBinningActionName$).icon(
            "/graphics/icons/profiler/24x24/spectral.binning.png").onAction(event -> owner.execute(new SpectralBinningAction(owner))).build();

    /**
     * Needs a primary spectrum, not just session data.
     */
    public final LegendItem filterCompoundAction = LegendItemBuilder.create().name(Messages.filterCompoundActionName$).icon(
            "/graphics/icons/profiler/24x24/location.filter.png").onAction(event -> owner.execute(new FilterCompoundAction(owner))).build();

    // Calibrate pH
    public final LegendItem calibratePhAction = LegendItemBuilder.create().name(Messages.proposepH$).icon("/graphics/icons/processor/24x24/calibrate.ph.png").hotKey("shortcut+P").onAction(
            event -> owner.execute(new PhSuggestionAction(owner))).build();

    /**
     * Enabled with a primary spectrum and either a model with profiled clusters or at least one
     * table row; for example, profiledCount 0 with 4 rows still enables it.
     */
    public final LegendItem fitConcentrationsAction = LegendItemBuilder.create().name(Messages.fitConcentrationsMenuName$).icon(
            "/graphics/icons/profiler/24x24/autofit.png").hotKey(Messages.autofitSelectedHotKey$).onAction(
            event -> owner.execute(new DelegatingAction(owner, ConcentrationFittingTask.create(owner)))).build();

    /**
     * Same enabling rule as fitConcentrationsAction; only the task factory differs, createQuick
     * instead of create.
     */
    public final LegendItem fitConcentrationsQuickAction = LegendItemBuilder.create().name(Messages.fitConcentrationsNoGUIMenuName$).icon(
            "/graphics/icons/profiler/24x24/autofit.png").hotKey(Messages.autofitQuickSelectedHotKey$).onAction(
            event -> owner.execute(new DelegatingAction(owner, ConcentrationFittingTask.createQuick(owner)))).build();

    public final LegendItem exportConcentrationsAction = LegendItemBuilder.create().name(Messages.exportDataActionName$).icon(
            "/graphics/icons/profiler/24x24/export.concentrations.png").onAction(event -> {
        // The false flag separates this export from exportDiscoverMAction, which passes true to
        // the same command; both are enabled whenever the session has data.
        owner.execute(new ExportDataAction(owner, false));
    }).build();

    public final LegendItem exportDiscoverMAction = LegendItemBuilder.create().name(Messages.exportDMActionName$).icon(
            "/graphics/icons/profiler/24x24/export.for.discoverm.png").onAction(event -> {
        owner.execute(new ExportDataAction(owner, true));
    }).build();

    /**
     * Each batch item below builds a BatchRunner that differs only in the BatchMode it passes.
     */
    public final LegendItem legacyBatchAutofitAction = LegendItemBuilder.create().name(Messages.batchLegacyAutoFitActionName$).icon(
            "/graphics/icons/profiler/24x24/batch.autofit.png").onAction(
            event -> owner.execute(new BatchRunner(owner, BatchRunner.BatchMode.LEGACY_AUTOFIT))).build();

    public final LegendItem batchAutofitAction = LegendItemBuilder.create().name(Messages.batchAutoFitActionName$).icon("/graphics/icons/profiler/24x24/batch.autofit.png").onAction(
            event -> owner.execute(new BatchRunner(owner, BatchRunner.BatchMode.AUTOFIT))).build();

    public final LegendItem batchEditAction = LegendItemBuilder.create().name(Messages.batchEditActionName$).icon("/graphics/icons/profiler/24x24/batch.edit.png").onAction(event -> {
        owner.execute(new BatchRunner(owner, BatchRunner.BatchMode.EDIT));
    }).build();

    public final LegendItem batchImportProfileAction = LegendItemBuilder.create().name(Messages.batchImportProfileActionName$).icon(
            "/graphics/icons/common/24x24/import.png").onAction(event -> {
        // Enabled whenever the session has data, like the batch edit and batch autofit items.
        owner.execute(new BatchRunner(owner, BatchRunner.BatchMode.PROFILE_IMPORT));
    }).build();

    public final LegendItem batchLinearFitAction = LegendItemBuilder.create().name(Messages.batchLinearFitActionName$).icon(
            "/graphics/icons/profiler/24x24/batch.autofit.png").onAction(
            event -> owner.execute(new BatchRunner(owner, BatchRunner.BatchMode.CONCENTRATION_FIT))).build();

    public final LegendItem batchSnapCompoundAction = LegendItemBuilder.create().name(Messages.batchSnapCompoundActionName$).icon(
            "/graphics/icons/profiler/24x24/batch.autofit.png").onAction(
            event -> owner.execute(new BatchRunner(owner, BatchRunner.BatchMode.COMPOUND_SNAPPING))).build();

    /**
     * Besides session data, this one also needs the session to have a search file.
     */
    public final LegendItem batchAlignAction = LegendItemBuilder.create().name(Messages.batchAlignActionName$).icon("/graphics/icons/profiler/24x24/batch.autofit.png").onAction(
            event -> owner.execute(new BatchRunner(owner, BatchRunner.BatchMode.SPECTRAL_ALIGNMENT))).build();

    public final LegendItem regenerateSumLineAction = LegendItemBuilder.create().name(Messages.regenerateSumLineActionName$).icon("/graphics/icons/common/24x24/debug.red.png")
            .onAction(event -> {
                // Enabled whenever a primary spectrum is loaded, regardless of selection.
                owner.execute(new RegenerateSumLineAction(owner));
            }).build();

    /**
     * Enabled only when a selected cluster's concentration differs from the cluster set's and the
     * cluster set is not fitting.
     */
    public final LegendItem adjustConcMaximumAction = LegendItemBuilder.create().name(Messages.adjustConcMaximumActionName$).icon(
            "/graphics/icons/profiler/24x24/maximum.concentration.png").onAction(event -> owner.execute(ConcentrationChecker.create(owner))).build();

    // Calculate match factors
    public final LegendItem calculateMatchFactorsAction = LegendItemBuilder.create().name(Messages.calculateMatchFactors$).icon(
            "/graphics/icons/profiler/24x24/maximum.concentration.png").onAction(event -> owner.execute(new MatchFactorAction(owner))).build();

    // Calculate concentration confidence intervals
    public final LegendItem calculateConcConfIntervalAction = LegendItemBuilder.create().name(Messages.calculateConcConfInterval$).icon(
            "/graphics/icons/profiler/24x24/maximum.concentration.png").onAction(event -> owner.execute(new ConfIntervalAction(owner))).build();

    /**
     * Debug Action.
     * <p>
     * A temporary debugging menu item.
     */
    public final LegendItem debugAction = LegendItemBuilder.create().name("do that thing").icon("/graphics/icons/common/24x24/debug.red.png").onAction(
            event -> { owner.execute(new DebugAction(owner)); }).build();

    // -----
    // Listeners
    // -----
    private ProcessingToolListener toolListener = null;
    /**
     * These three fields, plus toolListener above, keep the exact listener instances so
     * unbindListeners can remove the same objects it added.
     */
    private ProfilerListenerBase clusterSetListener = null;
    private SpectrumChangeListener hubListener = null;
    private ListChangeListener<ClusterId> itemsListener = null;

    /**
     * Creates four listeners that all lead to updateActions and registers them: two at once, and
     * the hub and table-row listeners later through owner.runLater.
     */
    private void bindListeners()
    {
        // Tool listener
        toolListener = new ProcessingToolListener()
        {
            @Override
            public void toolOpened(ProcessingTool tool)
            {
                // Only the processor and LIBMAN tools trigger a refresh; opening or closing any
                // other tool is ignored.
                if (tool == ProcessingTool.PROCESSOR || tool == ProcessingTool.LIBMAN)
                {
                    updateActions();
                }
            }

            @Override
            public void toolClosed(ProcessingTool tool)
            {
                if (tool == ProcessingTool.PROCESSOR || tool == ProcessingTool.LIBMAN)
                {
                    updateActions();
                }
            }
        };

        // Add this as a listener to the ProfileManager
        ProfileManager.getInstance().addListener(toolListener);

        // Built as a ProfilerListener but stored in a ProfilerListenerBase field, and that stored
        // reference is what the cluster set receives and later removes.
        clusterSetListener = new ProfilerListener()
        {
            @Override
            public void clustersChanged()
            {
                // Both a changed cluster list and a changed selection can alter most enabling
                // conditions, so each triggers a full refresh.
                updateActions();
            }

            @Override
            public void selectionChanged()
            {
                updateActions();
            }

            @Override
            public void clusterChanged(ClusterId id, boolean singleClusterChange)
            {
                // A change to a single cluster refreshes the actions only when it is the session's
                // active cluster; changes to other clusters are ignored here.
                if (FileUtils.equal(id, owner.getSession().getActiveClusterId()))
                {
                    updateActions();
                }
            }
        };

        // Listen for cluster set changes
        owner.getSession().getClusterSet().addListener(clusterSetListener);

        // Listen to spectrum hub
        SpectrumListener hub = SpectrumHub.getInstance();

        hubListener = new SpectrumChangeHandler()
        {
            @Override
            public void spectrumRemoved(SpectrumRef ref, String eventGroup, boolean isBatch)
            {
                // Removals that are part of a batch are skipped, so a batch run does not refresh
                // the actions once per spectrum; a non-batch removal refreshes immediately.
                if (!isBatch)
                {
                    updateActions();
                }
            }

            @Override
            public void spectrumAdded(SpectrumRef ref, String eventGroup, boolean isBatch)
            {
                // Same rule as spectrumRemoved: only additions outside a batch trigger a refresh.
                if (!isBatch)
                {
                    updateActions();
                }
            }

            @Override
            public void hubReset(boolean spectrumClosed)
            {
                // A hub reset always refreshes, whatever the spectrumClosed flag says.
                updateActions();
            }
        };

        // Any change to the table rows refreshes, since several conditions read the row count,
        // such as selectAllAction and exportCompoundTableAction.
        itemsListener = change -> updateActions();

        // The hub instance is fetched now, but both registrations happen later on the owner's
        // runLater queue, after the constructor has returned.
        owner.runLater(() ->
        {
            hub.addListener(hubListener);
            owner.getCompoundTable().getItems().addListener(itemsListener);
        });
    }

    /**
     * Removes the four listener instances stored by bindListeners; this needs the owner's session
     * and compound table to still be reachable.
     */
    private void unbindListeners()
    {
        // Remove ourself as a listener
        ProfileManager.getInstance().removeListener(toolListener);
        owner.getSession().getClusterSet().removeListener(clusterSetListener);
        SpectrumHub.getInstance().removeListener(hubListener);
        owner.getCompoundTable().getItems().removeListener(itemsListener);
    }

    @Override
    protected void updateActions()
    {
        // The UI thread check is made before any action state is read or written, since listener
        // callbacks from the hub or tools arrive through this method.
        UiThread.check(true);

        // Call base class updateActions method
        super.updateActions();

        // Update the action sets
        updateEditActions();
        // The five helpers of this class each set a separate group of items and read the session
        // afresh, so their order does not affect the result.
        updateSelectionActions();
        updateFitActions();
        updateSearchActions();
        updateSumActions();
    }

    private void updateEditActions()
    {
        ProfileSession session = owner.getSession();
        ClusterModel model = session.getClusterModel();
        Spectrum spectrum = session.getSpectrum();

        // hasData alone enables the broad items such as exit; a primary spectrum additionally
        // needs a non-null spectrum, and most file and edit items depend on that.
        boolean hasSpectrum = session.hasData();
        boolean hasPrimarySpectrum = hasSpectrum && spectrum != null;
        boolean isSesionLocked = session.isLocked();

        CompoundTableView table = owner.getCompoundTable();
        // A table counts as having items only with both rows and columns; 5 rows and 0 columns
        // gives false.
        boolean hasItems = table.getItems().size() != 0 && table.getColumns().size() != 0;

        openAction.setEnabled(!isSesionLocked);
        saveAction.setEnabled(hasPrimarySpectrum && session.isModified() && !isSesionLocked);
        saveAsAction.setEnabled(hasPrimarySpectrum && !isSesionLocked);
        closeAction.setEnabled(hasPrimarySpectrum);
        exportProfiledPackAction.setEnabled(hasPrimarySpectrum && model != null && model.profiledCount() > 0);
        exportProfiledCompoundsAction.setEnabled(hasPrimarySpectrum && model != null && model.profiledCount() > 0);
        exportCompoundTableAction.setEnabled(hasPrimarySpectrum && model != null && hasItems);
        importProfileAction.setEnabled(hasPrimarySpectrum);
        importMetaProfileAction.setEnabled(hasPrimarySpectrum);
        // Sending to the processor needs the processor tool to be running, which is what the tool
        // listener tracks.
        sendToProcessorAction.setEnabled(hasPrimarySpectrum && ProfileManager.getInstance().isRunning(ProcessingTool.PROCESSOR));
        exitAction.setEnabled(hasSpectrum);

    }

    private void updateSelectionActions()
    {
        ProfileSession session = owner.getSession();
        ClusterModel model = session.getClusterModel();
        Spectrum spectrum = session.getSpectrum();
        Set<ClusterId> selectedClusters = session.getSelectedClusterIds();

        boolean hasSelectedCompounds = selectedClusters.size() > 0;
        boolean hasSpectrum = session.hasData();
        boolean hasPrimarySpectrum = hasSpectrum && spectrum != null;
        boolean canEditPeaks = hasPrimarySpectrum && model != null;

        CompoundTableView table = owner.getCompoundTable();
        // True when there are rows and not every row is selected. With 5 rows, 3 selected gives
        // true, 5 selected gives false, and 0 rows gives false even with nothing selected.
        boolean hasSelection = canEditPeaks && session.getSelectedClusterIds().size() != table
                .getItems().size() && table.getItems().size() > 0;

        boolean hasUnhiddenPeaks = session.hasUnhiddenPeaks();
        Compound reference = session.getReferenceCompound();
        // A missing reference compound counts as 0 peaks, so a null reference and a reference with
        // no peaks both give false.
        boolean hasCompound = (reference == null ? 0 : reference.getPeakCount()) > 0;
        // Reference search needs editable peaks, visible peaks, a reference compound with peaks
        // and an unlocked session, all at once.
        boolean canSearchOnReference = canEditPeaks && hasUnhiddenPeaks && hasCompound && !session.isLocked();

        selectAllAction.setEnabled(hasSelection);
        enforceXformWindowsAction.setEnabled(hasSpectrum);
        rememberSelectionAction.setEnabled(canEditPeaks && hasSelectedCompounds);
        restoreSelectionAction.setEnabled(canEditPeaks && !RestoreSelectionAction.getRememberedSelection().isEmpty());
        mgPerDlitreAction.setEnabled(hasSpectrum);
        mmolPerLitreAction.setEnabled(hasSpectrum);
        micromolPerLitreAction.setEnabled(hasSpectrum);
        clusterNavigatorAction.setEnabled(canEditPeaks);
        changeColumnsAction.setEnabled(hasSpectrum);

        // These two items come from the base class, but their enabled state is set here from
        // canSearchOnReference.
        referenceSearchAction.setEnabled(canSearchOnReference);
        referenceMatchAction.setEnabled(canSearchOnReference);

    }

    private void updateFitActions()
    {
        ProfileSession session = owner.getSession();
        ClusterModel model = session.getClusterModel();
        Spectrum spectrum = session.getSpectrum();

        Set<ClusterId> selectedClusters = session.getSelectedClusterIds();

        boolean hasSpectrum = session.hasData();
        boolean hasPrimarySpectrum = hasSpectrum && spectrum != null;
        // An empty selection makes this false, and that in turn disables every item in this method
        // whose condition starts with it.
        boolean canAddToReference = hasPrimarySpectrum && model != null && !selectedClusters.isEmpty();
        // anyHasFlag tests isFitted, so this is true when any selected cluster is fitted, whatever
        // the variable's name says.
        boolean hasAnyStar = canAddToReference && anyHasFlag(model, selectedClusters);
        // allFlagMatch stops at the first match, so with false it is true when at least one
        // selected cluster is not starred; {starred, unstarred} gives true.
        boolean allHasStar = canAddToReference && allFlagMatch(model, selectedClusters, false);
        // True if at least one selected cluster has non-null assigned peaks in the cluster set.
        boolean hasParentPeak = hasAssignedPeaks(selectedClusters);
        autofitAction.setEnabled(canAddToReference && hasParentPeak);
        snapOnSumLineAction.setEnabled(canAddToReference && hasParentPeak);
        snapOnSubtractionLineAction.setEnabled(canAddToReference && hasParentPeak);
        addStarAction.setEnabled(allHasStar);
        boolean canPin = canAddToReference && allPinFlagMatch(model, selectedClusters, false);
        addPinAction.setEnabled(canPin);
        assignColorAction.setEnabled(canAddToReference);
        // Outside experimental mode chooseColorAction is not touched here.
        if (FeatureFlags.isExperimental())
        {
            chooseColorAction.setEnabled(canAddToReference);
        }
        scaleConcentrationAction.setEnabled(hasPrimarySpectrum && hasAnyStar);
        // Same computation as hasAnyStar: true when any selected cluster is fitted.
        boolean hasFit = canAddToReference && anyHasFlag(model, selectedClusters);
        boolean hasTransform = canAddToReference && anyHasTransformFlag(model, selectedClusters);
        clearFitAction.setEnabled(hasFit || hasTransform);
        boolean hasCustomColor = canAddToReference && allColorFlagMatch(model, selectedClusters, true);
        clearCustomColorAction.setEnabled(hasCustomColor);
        boolean hasPin = canAddToReference && allPinFlagMatch(model, selectedClusters, true);
        unpinAction.setEnabled(hasPin);
        // With true this is true when at least one selected cluster is starred, so the add and
        // remove star items can both be enabled for a mixed selection.
        boolean hasStar = canAddToReference && allFlagMatch(model, selectedClusters, true);
        unstarAction.setEnabled(hasStar);
        boolean hasModified = canAddToReference && allModifiedFlagMatch(model, selectedClusters, true);
        resetCompoundAction.setEnabled(hasModified);
    }

    /**
     * Returns true at the first selected cluster that the model reports as fitted; a null model or
     * an empty set gives false.
     */
    private boolean anyHasFlag(ClusterModel model, Set<ClusterId> ids)
    {
        boolean anyflag = false;
        if (model != null)
        {
            for (ClusterId id : ids)
            {
                if (model.isFitted(id))
                {
                    anyflag = true;
                    break;
                }
            }
        }
        return anyflag;
    }

    /**
     * Same scan as anyHasFlag but testing isTransformed; a null model or an empty set gives false.
     */
    private boolean anyHasTransformFlag(ClusterModel model, Set<ClusterId> ids)
    {
        boolean anyflag = false;
        if (model != null)
        {
            for (ClusterId id : ids)
            {
                if (model.isTransformed(id))
                {
                    anyflag = true;
                    break;
                }
            }
        }
        return anyflag;
    }

    /**
     * Despite the name, one match suffices: returns true at the first cluster whose starred state
     * equals flag. For {A starred, B not}, both flag values give true; an empty set gives false.
     */
    private boolean allFlagMatch(ClusterModel model, Set<ClusterId> ids, boolean flag)
    {
        boolean flagmatch = false;
        if (model != null)
        {
            for (ClusterId id : ids)
            {
                if (model.getState(id).isStarred() == flag)
                {
                    flagmatch = true;
                    break;
                }
            }
        }
        return flagmatch;
    }

    /**
     * Returns true at the first cluster whose modified state in the model equals flag; a null
     * model or an empty set gives false.
     */
    private boolean allModifiedFlagMatch(ClusterModel model, Set<ClusterId> ids, boolean flag)
    {
        boolean flagmatch = false;
        if (model != null)
        {
            for (ClusterId id : ids)
            {
                if (model.isModified(id) == flag)
                {
                    flagmatch = true;
                    break;
                }
            }
        }
        return flagmatch;
    }

    /**
     * Same first-match scan on the pinned state; {A pinned} gives true for flag true and false for
     * flag false.
     */
    private boolean allPinFlagMatch(ClusterModel model, Set<ClusterId> ids, boolean flag)
    {
        boolean flagmatch = false;
        if (model != null)
        {
            for (ClusterId id : ids)
            {
                if (model.getState(id).isPinned() == flag)
                {
                    flagmatch = true;
                    break;
                }
            }
        }
        return flagmatch;
    }

    /**
     * Same first-match scan on the custom colour state. It also guards against a null id set, and
     * an empty set gives false.
     */
    private boolean allColorFlagMatch(ClusterModel model, Set<ClusterId> ids, boolean flag)
    {
        boolean flagmatch = false;
        if (model != null && ids != null && !ids.isEmpty())
        {

            for (ClusterId id : ids)
            {
                if (model.getState(id).hasCustomColor() == flag)
                {
                    flagmatch = true;
                    break;
                }
            }
        }
        return flagmatch;
    }

    /**
     * Compares each selected cluster's concentration in the model with the one held by the cluster
     * set and returns true at the first real difference.
     */
    private boolean hasChangedConcentrations(Set<ClusterId> ids)
    {
        boolean flagmatch = false;
        ClusterModel model = owner.getSession().getClusterModel();

        if (model != null && ids != null)
        {
            ClusterSet set = owner.getSession().getClusterSet();

            for (ClusterId id : ids)
            {
                // Null ids in the set are skipped instead of being looked up.
                if (id == null)
                {
                    continue;
                }

                Concentration mod = model.getConcentration(id);
                Concentration table = set.getConcentration(id);
                // This assertion only runs when assertions are enabled; without them a null model
                // concentration would throw on the equals call below.
                assert mod != null && table != null;
                // A table concentration of unknown type does not count as a change
                if (!mod.equals(table) && !table.isUnset())
                {
                    flagmatch = true;
                    break;
                }
            }
        }

        return flagmatch;
    }

    /**
     * Returns true at the first non-null id whose assigned peaks in the cluster set are non-null;
     * a null model or a null id set gives false.
     */
    private boolean hasAssignedPeaks(Set<ClusterId> ids)
    {
        boolean flagmatch = false;
        ClusterModel model = owner.getSession().getClusterModel();
        if (model != null && ids != null)
        {
            ClusterSet set = owner.getSession().getClusterSet();
            for (ClusterId id : ids)
            {
                if (id == null)
                {
                    continue;
                }
                if (set.getAssignedPeaks(id) != null)
                {
                    flagmatch = true;
                    break;
                }
            }
        }
        return flagmatch;
    }

    /**
     * Sets the binning, filter, export, batch, pH and concentration-fitting items; most need only
     * session data, the rest a primary spectrum.
     */
    private void updateSearchActions()
    {
        ProfileSession session = owner.getSession();
        Spectrum spectrum = session.getSpectrum();
        boolean hasSpectrum = session.hasData();
        boolean hasPrimarySpectrum = hasSpectrum && spectrum != null;

        ClusterModel model = session.getClusterModel();
        // Here this name means the model has profiled clusters; in updateSumActions the same name
        // means a model and a non-empty selection.
        boolean hasClusterModel = model != null && model.profiledCount() > 0;
        CompoundTableView table = owner.getCompoundTable();
        boolean hasData = table.getItems().size() > 0;
        boolean hasSearchFile = session.getSearchFile() != null;

        spectralBinningAction.setEnabled(hasSpectrum);
        filterCompoundAction.setEnabled(hasPrimarySpectrum);
        exportConcentrationsAction.setEnabled(hasSpectrum);
        exportDiscoverMAction.setEnabled(hasSpectrum);
        batchAutofitAction.setEnabled(hasSpectrum);
        batchEditAction.setEnabled(hasSpectrum);
        batchImportProfileAction.setEnabled(hasSpectrum);
        // Alignment in batch needs both session data and a search file; the other batch items here
        // need only data.
        batchAlignAction.setEnabled(hasSpectrum && hasSearchFile);
        calibratePhAction.setEnabled(hasPrimarySpectrum);
        // With a primary spectrum loaded, either profiled clusters or table rows will do; 0
        // profiled and 0 rows keeps both fit items disabled.
        fitConcentrationsAction.setEnabled(hasPrimarySpectrum && (hasClusterModel || hasData));
        fitConcentrationsQuickAction.setEnabled(hasPrimarySpectrum && (hasClusterModel || hasData));

    }

    private void updateSumActions()
    {
        ProfileSession session = owner.getSession();
        ClusterModel model = session.getClusterModel();
        Spectrum spectrum = session.getSpectrum();
        Set<ClusterId> selectedIds = session.getSelectedClusterIds();

        boolean hasSpectrum = session.hasData();
        boolean hasPrimarySpectrum = hasSpectrum && spectrum != null;
        // Requires a model and at least one selected cluster, so the concentration comparison
        // below only runs with a selection.
        boolean hasClusterModel = hasPrimarySpectrum && model != null
                && !selectedIds.isEmpty();

        regenerateSumLineAction.setEnabled(hasPrimarySpectrum);

        // The && short-circuits, so hasChangedConcentrations is not called when there is no model
        // or no selection.
        boolean hasChangedCompounds = hasClusterModel
                && hasChangedConcentrations(selectedIds);

        // Disabled while the cluster set reports a fit in progress, even when changed
        // concentrations exist.
        adjustConcMaximumAction.setEnabled(hasChangedCompounds
                && !session.getClusterSet().isFitting());

    }
}
