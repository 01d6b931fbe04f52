/*
 * Fits the concentrations of profiled compounds against the session spectrum as one undoable task,
 * and records the result as a follow-up task that the undo/redo machinery gets from inverse(). The
 * factories pick the compounds from the selected cluster ids, or from all cluster-model compounds
 * when nothing is selected. run() locks the content pane and takes one of two paths. A task
 * without a region map first runs ConcentrationChecker, then fitCompounds builds inclusion
 * regions, optionally asks for settings in FittingDialog, and calls FitMapper.fit. A task built
 * with a region map goes through fitRegionMap instead. Both paths create the follow-up task on the
 * UI thread and store it in result.
 */
package bratenia.ccma.concentration.fitting;

import bratenia.ccma.core.BatchLabels;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterEntry;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.common.ui.controls.InfoTooltip;
import bratenia.ccma.core.ui.control.event.ActionHandler;
import bratenia.ccma.common.ui.controls.fields.LabeledTextField;
import bratenia.ccma.common.ui.controls.fields.NumberField;
import bratenia.ccma.core.ui.dialog.Alerts;
import bratenia.ccma.core.ui.dialog.base.BaseDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressDialog;
import bratenia.ccma.core.ui.layout.Section;
import bratenia.ccma.common.ui.components.ValidationPanel;
import bratenia.ccma.core.ui.lock.ComponentLock;
import bratenia.ccma.core.ui.layout.Spacing;
import bratenia.ccma.peak.ImageLoader;
import bratenia.ccma.peak.PeakAnalysis;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.format.NumericRange;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.Messages;
import bratenia.ccma.profiler2.clusters.ClusterSet;
import bratenia.ccma.profiler2.analysis.LinearSystem;
import bratenia.ccma.ph.edit.ConcentrationChecker;
import bratenia.ccma.profiler2.session.ProfileSession;
import bratenia.utils.command.Command;
import bratenia.utils.task.Task;
import bratenia.utils.logging.Log;
import bratenia.utils.range.IndexSet;
import bratenia.utils.range.Range;
import bratenia.utils.range.Ranges;
import bratenia.utils.concurrent.Computation;
import bratenia.utils.fx.UiThread;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public final class ConcentrationFittingTask extends Task
    {
    /**
     * Source of the session, owner window, compound table and content pane used by every step of
     * the fit.
     */
    private final BatchContext document;
    /**
     * Not final because the compound radio buttons in FittingDialog replace the set while the
     * dialog is open, so the fit that follows uses the user's choice.
     */
    private Set<ClusterId> compounds;
    /**
     * A non-null map selects the fitRegionMap path in run(); the constructor forbids setting it
     * together with compounds and rejects an empty one.
     */
    private final Map regionMap;
    /**
     * Inclusion regions built by fitCompounds. The field keeps its array between runs, so a second
     * run with preset settings reuses it instead of allocating a new one.
     */
    private Range[] regions;
    /**
     * Null means no preset settings: fitCompounds then derives them from the spectrum and shows
     * FittingDialog, whose result replaces this value.
     */
    private FitSettings fitState = null;
    /**
     * Set by both factories to true exactly when more than one compound is to be fitted;
     * region-map follow-up tasks pass false.
     */
    private final boolean multiCompound;
    /**
     * Task returned by inverse(); stays null until the UI-thread callback succeeds, and is null
     * after a cancel, an empty fit or a fit error.
     */
    private Command result = null;

    /**
     * Get an instance of a fit task for all the listed compound(s)
     * for profiled batches.
     * @return An instance of this class.
     */

    public static final Command create(BatchContext context)
        {
        // Get all profiled, listed compounds.
        ProfileSession session = context.getSession();

        // Get all profiled, listed and optionally selected compounds.
        Set<ClusterId> compounds = session.getSelectedClusterIds().isEmpty() ? session.getClusterModel().getCompounds() : session.getSelectedClusterIds();
        // Passing null settings makes fitCompounds show the settings dialog; no region map is
        // given, so run() takes the compound-fitting path.
        return new ConcentrationFittingTask(context, compounds, null, null, compounds.size() > 1, false);
        }


    public static final Command createQuick(BatchContext context)
        {
        
        // Get all profiled, listed compounds.
        ProfileSession session = context.getSession();
        // Get all profiled, listed and optionally selected compounds
        Set<ClusterId> compounds = session.getSelectedClusterIds().isEmpty() ? session.getClusterModel().getCompounds() : session.getSelectedClusterIds();
        // Presets the settings from the spectrum so that fitCompounds sees a non-null fitState and
        // skips the dialog.
        FitSettings fitSettings = FitSettings.fromProfile(session.getSpectrum());
        return new ConcentrationFittingTask(context, compounds, null, fitSettings, compounds.size() > 1, false);
        }

    /**
     * Set the compound whose concentration is to be fitted.
     * @param compounds The compounds whose concentrations are to be fitted.
     */

    private final void setCompounds(Set<ClusterId> compounds)
        { 
        // Called only from the dialog's radio handlers, before run() reaches the fit, so the new
        // set is the one passed to FitMapper.fit and residualSpectrum.
        this.compounds = compounds;
        }

    /**
     * Builds either a compound task (compounds set, regionMap null) or a region-map task
     * (regionMap non-empty, compounds null); isBackground goes to Task and, for follow-up tasks,
     * is !isUndo() of the task that created them.
     */
    private ConcentrationFittingTask(BatchContext document, Set<ClusterId> compounds, Map regionMap, FitSettings fitSettings, boolean multiCompound, boolean isBackground)
        {
        super(false, true, isBackground);

        Preconditions.checkNotNull(document);
        // Don't allow both compounds and regionMap to be non-null.
        Preconditions.checkArgument(compounds == null || regionMap == null);
        // At least one entry in the map when it's non-null.
        Preconditions.checkArgument(regionMap == null || regionMap.size() > 0);;
        this.document = document;
        this.compounds = compounds;
        this.regionMap = regionMap;
        this.multiCompound = multiCompound;
        this.fitState = fitSettings;
        // Both directions of the command share the linear-fit undo/redo menu names.
        setUndoMenuName(Messages.undoLinearFitCommandName$);
        setRedoMenuName(Messages.redoLinearFitCommandName$);
        }

    @Override
    public void run()
        {
        // Lets Task do its own run handling before the pane is locked.
        super.run();
        try
            {
            // Locks the content pane for the whole fit; the finally block unlocks it even if the
            // checker, the dialog or the fit throws.
            ComponentLock.lock(document.frame().contentPane.node());

            // No region specified.
            if (regionMap == null)
                {
                // residualSpectrum asserts the same condition, since it needs the session's
                // cluster set to have compounds to subtract.
                assert !document.getSession().getClusterSet().isEmpty();
                // The check runs through a Computation; a true result cancels the task without
                // fitting, and false goes on to fitCompounds.
                if (new Computation<Boolean>()
                    {
                    protected Boolean checkConcentrations()
                        {
                        return ConcentrationChecker.check(document, compounds);
                        }

                    @Override
                    protected Boolean compute() { return checkConcentrations(); }
                }.execute())
                    setCancelled(true);
                else
                    fitCompounds();
                }
            // Region specified.
            else
                fitRegionMap();
            }
        finally
            {
            ComponentLock.unlock(document.frame().contentPane.node());
            }
        }


    private void fitRegionMap()
        {
        // Only reached when the constructor received a non-empty map.
        assert regionMap != null;
        final ProfileSession session = document.getSession();
        Preconditions.checkNotNull(session.getSpectrum());


        // All session and FX updates are deferred to the UI thread, so result is set after run()
        // returns.
        UiThread.runLater(() -> 
            {
                // If the region map is empty, cancel.
                if (regionMap.isEmpty())
                    {
                    ConcentrationFittingTask.this.setCancelled(true);
                    ConcentrationFittingTask.this.result = null;
                    }
                // Map the regions for each cluster and create a follow-up
                // task that fits them.
                else
                    {
                	// Converts the stored map against the session's current cluster model and
                	// wraps it in a new region-map task, which becomes this task's inverse.
                	ClusterModel model = session.getClusterModel(); 
                	Map map = FitMapper.toRegionMap(regionMap, model);
                    ConcentrationFittingTask.this.result
                        = new ConcentrationFittingTask(ConcentrationFittingTask.this.document, null, map, null, false, !isUndo());
                    // Marks the session dirty and notifies cluster listeners only when a follow-up
                    // task was actually created.
                    session.setModified(true);
                    session.clustersChanged();
                    }
                 
                });
        }
    
    private void fitCompounds()
        {
        assert regionMap == null;
        final ProfileSession session = document.getSession();
        Spectrum spectrum = session.getSpectrum();
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(compounds);

        // Brackets the fit as one named session operation; the outer finally always closes it with
        // the same name.
        session.beginOperation(getClass().getName());

        try
            {

            if (!ConcentrationFittingTask.this.isCancelled())
                {
                // True only for tasks made without preset settings, which is the path that shows
                // the dialog.
                boolean updateFitSettings = fitState == null ? true : false;
                if (fitState == null)
                    {
                    // A single slot is enough for the selected spectrum region; cluster entries
                    // below may replace the array.
                    regions = new Range[1];
                    fitState = FitSettings.fromProfile(spectrum);
                    }
                else if (regions == null)
                    regions = new Range[1];
                //This composes the fit regions from the spectrum regions.
                if (session.selectedRegion(Unit.PPM) != null)
                    {
                    // A selected region, in ppm, becomes the sole inclusion region and overrides
                    // the ranges stored in the settings.
                    regions[0] = session.selectedRegion(Unit.PPM);
                    fitState.setInclusionRegions(regions);
                    }
                //This composes the fit regions from the Clusters.
                int nRegions = session.getSelectedClusterEntries().size();
                if( nRegions > 0)
                    {
                    int i = 0;
                    regions = new Range[nRegions]; 
                    // Builds a compound estimate from the selected cluster ids; when one exists, a
                    // copy gets the spectrum and the cluster model applied.
                    Compound estimate = FitMapper.estimateCompound(session.getSelectedClusterIds(), new Compound.Options());
                    Compound modelCmp = null;
                    if (estimate != null)
                        {
                        modelCmp = new Compound(estimate);
                        modelCmp.applySpectrum(spectrum);
                        modelCmp.setClusterModel(session.getClusterModel());
                        }

                    for (ClusterEntry c : session.getSelectedClusterEntries())
                        {
                        int ndx = c.getIndex();
                        // Each entry's index chooses which range of its cluster's compound is
                        // used.
                        regions[i++] = session.getClusterSet().getCompound(c.getClusterId()).getRange(ndx, true);
                        }
                    fitState.setInclusionRegions(regions);
                    }

                if (updateFitSettings)
                    {
                    // Blocks until the modal dialog closes; on cancel the task is marked
                    // cancelled, so the fitting block below is skipped.
                    BaseDialog dialog = new FittingDialog(fitState).showAndWait();
                    fitState = (FitSettings)dialog.getResult();
                    if (dialog.isCancelled())
                        setCancelled(true);
                    }
                }

            if (!ConcentrationFittingTask.this.isCancelled())
                {
                Log.debug(fitState.toString());

                // Delay the start of the auto-fit operation in case the user
                // opts to alter it.
                boolean singleCompound = compounds.size() == 1;
                final ProgressDialog progress = !singleCompound
                        ? ProgressDialog.create(Messages.autofitDelayDialogText$, document.getOwnerWindow(), ProgressDialog.DialogButton.CANCEL, false)
                        : ProgressDialog.NONE;

                // Copy of the session's cluster model with every compound to be fitted added as a
                // target.
                ClusterModel targetModel = new ClusterModel(session.getClusterModel());
                for (ClusterId cluster : compounds)
                    targetModel.addTarget(cluster);

                // The options get copies of the cluster model and spectrum, so those copies are
                // what the options carry rather than the session's own objects.
                ClusterModel model = new ClusterModel(session.getClusterModel());
                Spectrum newSpectrum = new Spectrum(session.getSpectrum());
                
                // The options carry the residual spectrum: the full model fit minus the compounds
                // being fitted, as built by residualSpectrum.
                Compound.Options fitOpts = new Compound.Options(progress.getProgress(), progress.getCancelFlag(), null, session.getClusterSet(), residualSpectrum(compounds), null, model, newSpectrum);
                final Map<ClusterId, Concentration> map;
                Boolean foundError = false;
                int errorCode = 0;
                try
                    {
                	// A map entry whose cluster name is "ERROR" reports a failure, with the error
                	// code held in that entry's concentration value.
                	map = FitMapper.fit(compounds, spectrum, session.getClusterModel(), fitOpts, fitState);

                	for (ClusterId key : map.keySet())
                		if (key.getName() == "ERROR")
                			{
                			foundError = true;
                			errorCode = (int)map.get(key).value();
                			}
                	if (foundError)
                		{
                		String errorMessage;
                		// Code 3 and any unknown code are reported as an unsolvable system. Code 4
                		// with two inclusion regions and one compound gives "The selected regions
                		// do not contain the selected compound".
                		switch (errorCode)
                			{
                			case 3: errorMessage = "unsolvable math system.\nMatrix is not positive semi-definite"; break;
                			case 4: {String messageStart, messageEnd;
                				Boolean multipleRegions, multipleCompounds;
                				multipleRegions = fitState.getInclusionRegions().length > 1;
                				multipleCompounds = compounds.size() > 1;

                				if (multipleRegions) messageStart = "The selected regions do not contain";
                				else messageStart = "The selected region does not contain";
                				if (multipleCompounds) messageEnd = " any of the selected compounds";
                				else messageEnd = " the selected compound";
                				errorMessage = messageStart+messageEnd;} break;
                			default: errorMessage = "unsolvable math system."; break;
                			}
                		// After an error no follow-up task is created, so result and inverse()
                		// stay null.
                		Alerts.show(document.getOwnerWindow(), errorMessage , "Concentration fitting error", Alerts.ERROR, true);
                		}
                	else
                		{
                		// All Fx access must happen on the UI thread, schedule it all to occur after
                		// we exit the run() method.
		                UiThread.runLater(() ->
		                    {
		                    // A user cancel, or a null or empty concentration map, cancels the
		                    // task and leaves no inverse.
		                    if (progress.getCancelFlag().isCancelled())
		                        setCancelled(true);
		                    else if (map == null || map.isEmpty())
		                        {
		                        ConcentrationFittingTask.this.result = null;
		                        setCancelled(true);
		                        }
		                    else
		                        {
		                        // Converts the concentrations to a region map, which becomes the
		                        // inverse task that replays this fit through fitRegionMap.
		                        Map regionMap = FitMapper.toRegionMap(map, session.getClusterModel());
		                        ConcentrationFittingTask.this.result
		                        = new ConcentrationFittingTask(ConcentrationFittingTask.this.document, null, regionMap, null, false, !isUndo());
		                        session.setModified(true);
		                        session.clustersChanged();
		                        }
		                    });
                
                		}	
                    	}
                finally
                    {
                	// Closes the progress dialog whether the fit returned, reported an error or
                	// threw.
                	progress.close();
                    }
                }
            }
        finally
            {
            session.endOperation(getClass().getName());
            }
        }

    /**
     * Returns, for each spectrum point, the value of the document's full linear-system fit minus a
     * fit built only from the given compounds. Ids that are not profiled are ignored, and profiled
     * ids missing from the cluster set are logged and skipped.
     */
    private double[] residualSpectrum(Set<ClusterId> compounds)
    {
    ClusterSet clusters = document.getSession().getClusterSet();
    ClusterModel model = document.getSession().getClusterModel();
    Spectrum spectrum = document.getSession().getSpectrum();

    assert !clusters.isEmpty();

    Set<Compound> selected = new HashSet<>();
    for (ClusterId id : compounds)
        if (model.isProfiled(id))
            {
            Compound compound = clusters.getCompound(id);
            if (null == compound)
                {
                Log.debug("skipping " + id.getName() + " with UUID " + id.uuid() + " because not in library");
                continue;
                }
            selected.add(compound);
            }
        // The full system comes from the document's current spectrum fit; the second system is
        // built fresh on the same spectrum and holds only the selected compounds.
        LinearSystem allSystem = document.spectrumFit().linearSystem();
        LinearSystem justSelectedSystem = new LinearSystem(spectrum, true);
        justSelectedSystem.addCompounds(selected);

        double[] spec = allSystem.values(), selectedSpec = justSelectedSystem.values();
        // Clones the array so that the subtraction does not write into the array returned by the
        // full system.
        spec = spec.clone();
        assert spec.length == spectrum.getData().length
                 && selectedSpec.length == spec.length;

        // Pointwise subtraction: if the full fit is 5.0 at a point and the selected compounds give
        // 2.0 there, the residual at that point is 3.0.
        for (int i=0; i < spec.length; ++i)
            spec[i] -= selectedSpec[i];

        return spec;
    }

    @Override
    public Command inverse()
        {
        // Null unless a UI-thread callback stored a follow-up task, so undo has nothing to run
        // after a cancel or an error.
        return result;
        }

    /*
     * A static fit method for use when direct control of the fitting process
     * is needed. The method fits the supplied compounds, with supplied options,
     * into the given cluster model, according to the supplied fit settings.
     * The options argument may be null.
     */

    public static void fitInto(Set<ClusterId> compounds, Spectrum spectrum, Compound.Options co, ClusterModel model, FitSettings fitState)
        {
        UiThread.check(false);
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(compounds);
        Preconditions.checkNotNull(model);
        Preconditions.checkNotNull(fitState);

        if (null == co)
            co = new Compound.Options();

        model.applyConcentrations(FitMapper.fit(compounds, spectrum, model, co, fitState));
        }

    /**
     * Modal dialog that edits the inclusion/exclusion regions, bin size, overfitting penalty and
     * upper bound. On OK its result is a new FitSettings; its radio buttons can also change the
     * outer task's compounds and upper-bound flag.
     */
    private class FittingDialog extends BaseDialog
        {
        private NumberField binSizeField;
        private NumberField penaltyField;
        private LabeledTextField excludedRegions;
        private LabeledTextField includedRegions;
        private Number binSize;
        private Number penalty;
        private Range[] includedRegionArray;
        private Range[] excludedRegionArray;
        private NumberField timesMaxField;
        private final RadioButton allProfiledRadio;
        private final RadioButton selectedCompoundsRadio;
        private final RadioButton allListedRadio;
        private final RadioButton unconstrainedRadio;
        private final RadioButton useRadio;
        private ChangeListener textListener;

        /**
         * Copies the given settings into fields that createContent later uses to fill the
         * controls; the toggle groups make each set of radio buttons mutually exclusive.
         */
        public FittingDialog(FitSettings fitState)
            {
            super(document.getOwnerWindow(), "Concentration Fitting by Weighted Linear Least Squares", ImageLoader.load("/graphics/icons/profiler/24x24/snapCompound.png"), true, true);

            allProfiledRadio = new RadioButton("All profiled compounds");
            selectedCompoundsRadio = new RadioButton("All listed compound(s) in compound table");
            allListedRadio = new RadioButton("All listed compound(s) in compound table");
            unconstrainedRadio = new RadioButton(BatchLabels.unconstrainedLabel$);
            useRadio = new RadioButton(BatchLabels.useLabel$);

            binSize = fitState.getResolution();
            penalty = fitState.getPenalty();
            includedRegionArray = fitState.getInclusionRegions();
            excludedRegionArray = fitState.getExclusionRegions();
            
            ToggleGroup profiledGroup = new ToggleGroup();
            profiledGroup.getToggles().addAll(allProfiledRadio, selectedCompoundsRadio, allListedRadio);
            ToggleGroup constraintGroup = new ToggleGroup();
            constraintGroup.getToggles().addAll(unconstrainedRadio, useRadio);
            }

        @Override
        protected Region createContent()
            {

            // Valid inputs: bin size 1 to 64, penalty 1 to 64, and upper-bound multiplier 1 to 20.
            NumericRange validatorRange = NumericRange.of(1, 64);
            binSizeField = new NumberField(validatorRange);
            NumericRange penaltyValidatorRange = NumericRange.of(1d, 64d, 1, 1);
            penaltyField = new NumberField(penaltyValidatorRange);
            NumericRange potConcMultiplierValRng = NumericRange.of(1d, 20d, 1, 1);
            timesMaxField = new NumberField(potConcMultiplierValRng);
            timesMaxField.setAlignment(Pos.CENTER);
            Spectrum spectrum = document.getSession().getSpectrum();

            // Region corresponding to the entire spectrum
            Range spectrumRegion = new Range(spectrum.toPpm(spectrum.getData().length+1), spectrum.toPpm(-1));

            // Inline CSS shared by every info tooltip in the dialog.
            String tooltipStyleStub =
                   "\n    -fx-border-width: 5px;\n" +
                   "    -fx-font-size: 14px ;\n" +
                   "    -fx-background-radius: 4;\n" +
                   "    -fx-border-radius: 4;\n";

            Tooltip includedTooltip = new InfoTooltip();
            includedTooltip.setStyle(tooltipStyleStub);
            includedTooltip.setText(BatchLabels.inclusionRegionToolTipLabel$);
            Tooltip excludedTooltip = new InfoTooltip();
            excludedTooltip.setText(BatchLabels.exclusionRegionToolTipLabel$);
            excludedTooltip.setStyle(tooltipStyleStub);
            Image helpButtonImage = ImageLoader.load("/graphics/icons/common/24x24/help.png");
            // The region fields start with the settings' ranges and are checked against the
            // whole-spectrum bounds.
            includedRegions = new LabeledTextField(includedRegionArray, spectrumRegion);
            includedRegions.setHelp(helpButtonImage, includedTooltip);
            includedRegions.setMinWidth(600);
            excludedRegions = new LabeledTextField(excludedRegionArray, spectrumRegion);
            excludedRegions.setHelp(helpButtonImage, excludedTooltip);
            binSizeField.setValue(binSize);
            binSizeField.setPrefColumnCount(3);
            binSizeField.setMaxWidth(80);
            penaltyField.setValue(penalty);
            penaltyField.setPrefColumnCount(3);
            penaltyField.setMaxWidth(80);

            VBox regionBox = new VBox(Spacing.scale(0.5),
                                      new Label(BatchLabels.includedRegionsLabel$),
                                      includedRegions);
            VBox regionGroup = new VBox(Spacing.scale(0.5),
                                        new Label(BatchLabels.excludedRegionsLabel$),
                                        excludedRegions);
            VBox compoundBox = new VBox(Spacing.scale(1), allProfiledRadio, selectedCompoundsRadio, allListedRadio);
            HBox constraintBox = new HBox(Spacing.scale(.1), useRadio, timesMaxField, new Label(" times the maximal potential concentrations"));
            constraintBox.setAlignment(Pos.BASELINE_LEFT);
            Label binSizeBoxLabel = new Label(BatchLabels.binSizeLabel$);
            binSizeBoxLabel.setGraphic(new ImageView(helpButtonImage));
            Tooltip resolutionToolTip = new InfoTooltip(BatchLabels.resolutionToolTip$);
            resolutionToolTip.setStyle(tooltipStyleStub);
            binSizeBoxLabel.setTooltip(resolutionToolTip);
            HBox binBox = new HBox(Spacing.scale(.5), binSizeBoxLabel, binSizeField);
            binBox.setAlignment(Pos.CENTER_LEFT);
            Label penaltyBoxLabel = new Label(BatchLabels.overfittingPenaltyLabel$);
            penaltyBoxLabel.setGraphic(new ImageView(helpButtonImage));
            Tooltip penaltyToolTip = new InfoTooltip(BatchLabels.penaltyTooltipLabel$);
            penaltyToolTip.setStyle(tooltipStyleStub);
            penaltyBoxLabel.setTooltip(penaltyToolTip);
            HBox penaltyBox = new HBox(Spacing.scale(.5), penaltyBoxLabel, penaltyField);
            penaltyBox.setAlignment(Pos.CENTER_LEFT);
            Label constrainLabelBox = new Label(BatchLabels.concOptionsLabel$);
            VBox fittingOptionsGroup = new VBox(Spacing.scale(1), binBox, penaltyBox, constrainLabelBox, unconstrainedRadio, constraintBox);
            VBox.setMargin(constrainLabelBox, new Insets(Spacing.scale(2), 0, 0, 0));
            VBox.setMargin(unconstrainedRadio, new Insets(0, 0, 0, Spacing.scale(2)));
            VBox.setMargin(constraintBox, new Insets(0, 0, 0, Spacing.scale(2)));

            Section compoundSelectionSection = new Section(BatchLabels.compoundSelectionLabel$, compoundBox);
            compoundSelectionSection.setMinWidth(640.0);
            Section fittingOptionsSection = new Section(BatchLabels.concFittingOptionsLabel$, fittingOptionsGroup);
            fittingOptionsSection.setMinWidth(640.0);
            VBox contentBox = new VBox(Spacing.scale(2.5),
                                       new Section(BatchLabels.regionSelectionLabel$, new VBox(Spacing.scale(1),
                                                                                  regionBox, regionGroup)),
                                       compoundSelectionSection,
                                       fittingOptionsSection);

            contentBox.setMaxWidth(Double.NEGATIVE_INFINITY);
            contentBox.setAlignment(Pos.CENTER_LEFT);

            // Each compound option shows its count and is disabled at zero: 0 profiled compounds
            // gives "All profiled compound (0)" and a disabled button, and 3 gives "All profiled
            // compounds (3)".
            String sampleText;
            int numSamples = document.getSession().getClusterModel().profiledCount();
            sampleText = numSamples < 1 ? "All profiled compound (" : "All profiled compounds (";
            allProfiledRadio.setText(sampleText + numSamples + ")");
            if (0 == numSamples)
                allProfiledRadio.setDisable(true);
            numSamples = document.getSession().getSelectedClusterIds().size();
            sampleText = numSamples < 1 ? "Selected compound in compound table (" : "Selected compounds in compound table (";
            selectedCompoundsRadio.setText(sampleText + numSamples + ")");
            if (0 == numSamples)
                selectedCompoundsRadio.setDisable(true);
            else
                selectedCompoundsRadio.setSelected(true);
            numSamples = document.getCompoundTable().getItems().size();
            sampleText = numSamples < 1 ? "All listed compound in the compound table (" : "All listed compounds in the compound table (";
            allListedRadio.setText(sampleText + numSamples + ")");
            if (0 == numSamples)
                allListedRadio.setDisable(true);
           
            // Runs before addListeners, so firing here only selects the matching constraint
            // button.
            if (fitState.isUpperBounded())
                useRadio.fire();
            else
                unconstrainedRadio.fire();
            // The multiplier field shows the settings' stored value whichever constraint option is
            // selected.
            timesMaxField.setValue(fitState.getPotConcMultiplier());
            // With no selection, defaults to all profiled compounds, or to all listed compounds
            // when none are profiled. setSelected does not trigger the action handler, so
            // compounds is unchanged until the user clicks.
            if (document.getSession().getSelectedClusterIds().size() == 0)
                {
                if (document.getSession().getClusterModel().profiledCount() == 0)
                    allListedRadio.setSelected(true);
                else allProfiledRadio.setSelected(true);
                }

            // Listeners are added after the initial values are set, and validate runs once so the
            // OK button starts in the correct state.
            addListeners();
            validate();
            return contentBox;
            }

        @Override
        protected void dispose()
            {
            // Detaches the listeners before the base class disposes the dialog.
            removeListeners();
            super.dispose();
            }

        @Override
        protected void onButtonPressed(ButtonBase button)
            {
            if (button == getOkButton())
                {
                // OK builds fresh settings from the current field values, with the upper bound
                // taken from the use radio button. Validation keeps OK disabled unless every field
                // is valid.
                setResult(new FitSettings(includedRegions.getValue(), excludedRegions.getValue(), 
                                  binSizeField.getValue().intValue(), penaltyField.getValue().doubleValue(),
                                  useRadio.isSelected(), timesMaxField.getValue().doubleValue()));
                setCancelled(false);
                }
            else
                {
                // Any other button yields a null result and a cancelled dialog, which fitCompounds
                // turns into a cancelled task.
                setResult(null);
                setCancelled(true);
                }
            }

        private void addListeners()
            {

            // Every text change in any of the five fields revalidates the whole form.
            textListener = (observable, oldValue, newValue) -> validate();
            binSizeField.textProperty().addListener(textListener);
            includedRegions.textProperty().addListener(textListener);
            excludedRegions.textProperty().addListener(textListener);
            penaltyField.textProperty().addListener(textListener);
            timesMaxField.textProperty().addListener(textListener);
            
            // Writes the chosen compound set back to the outer task. "All listed" copies the
            // compound table items into a new HashSet.
            ActionHandler h = event ->
                {
                ProfileSession session = document.getSession();
                if (allProfiledRadio.isSelected())
                    setCompounds(session.getClusterModel().getCompounds());
                else if (selectedCompoundsRadio.isSelected())
                    setCompounds(session.getSelectedClusterIds());
                else
                    setCompounds(new HashSet<>(document.getCompoundTable().getItems()));
                };
            allProfiledRadio.setOnAction(h);
            selectedCompoundsRadio.setOnAction(h);
            allListedRadio.setOnAction(h);

            // Writes the upper-bound choice straight into the task's shared fitState, and enables
            // the multiplier field only when the bound is used.
            h = event ->
                {
                fitState.setUpperBounded(useRadio.isSelected());
                if (useRadio.isSelected())
                    timesMaxField.setDisable(false);
                else timesMaxField.setDisable(true);
                };
            unconstrainedRadio.setOnAction(h);
            useRadio.setOnAction(h);

            }

        private void removeListeners()
            {
            // Removes the one shared text listener from each field it was added to.
            binSizeField.textProperty().removeListener(textListener);
            includedRegions.textProperty().removeListener(textListener);
            excludedRegions.textProperty().removeListener(textListener);
            penaltyField.textProperty().removeListener(textListener);
            timesMaxField.textProperty().removeListener(textListener);

            binSizeField.setOnAction(null);
            includedRegions.setOnAction(null);
            excludedRegions.setOnAction(null);
            penaltyField.setOnAction(null);
            allProfiledRadio.setOnAction(null);
            selectedCompoundsRadio.setOnAction(null);
            allListedRadio.setOnAction(null);
            }

        /**
         * Checks the fields in a fixed order and shows only the first failure: included regions,
         * excluded regions, net region, bin size, penalty, then multiplier. OK stays disabled
         * while any check fails.
         */
        private void validate()
            {
            boolean valid = true;
            getValidationPanel().clear();
            if (!includedRegions.isValid())
                {
                valid = false;
                getValidationPanel().show(includedRegions.getErrorMessage(false), ValidationPanel.MessageType.ERR);
                }
            else if (!excludedRegions.isValid())
                {
                valid = false;
                getValidationPanel().show(excludedRegions.getErrorMessage(false), ValidationPanel.MessageType.ERR);
                }
            else
                {
                // Determine whether any region(s) are left after subtracting
                // the excluded region(s) from the included region(s).
                Spectrum spectrum = document.getSession().getSpectrum();
                // Converts both region lists to spectrum point ranges and subtracts; including 1
                // to 5 ppm while excluding 0 to 10 ppm leaves no points and reports the
                // no-net-region error.
                if (Ranges.subtract(PeakAnalysis.pointRangesOf(spectrum, includedRegions.getValue()),
                                        PeakAnalysis.pointRangesOf(spectrum, excludedRegions.getValue())).size() == 0)
                    {
                    valid = false;
                    getValidationPanel().show(Messages.noResultingNetRegionsErr$, ValidationPanel.MessageType.ERR);
                    }
                else if (!binSizeField.isValid())
                    {
                    valid = false;
                    getValidationPanel().show(binSizeField.getErrorMessage(false), ValidationPanel.MessageType.ERR);
                    }
                else if (!penaltyField.isValid())
                    {
                    valid = false;
                    getValidationPanel().show(penaltyField.getErrorMessage(false), ValidationPanel.MessageType.ERR);
                    }
                else if (!timesMaxField.isValid())
                    {
                    valid = false;
                    getValidationPanel().show(timesMaxField.getErrorMessage(false), ValidationPanel.MessageType.ERR);
                    }
                }
            // OK is enabled only after every check passes.
            getOkButton().setDisable(!valid);
            }
        }

    }
