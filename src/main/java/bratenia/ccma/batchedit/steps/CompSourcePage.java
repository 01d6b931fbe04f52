/*
 * Builds the batch-edit wizard page where the user chooses which compounds an edit applies to: all
 * profiled compounds, the reference compounds for a baseline frequency, a stored compound set, or
 * the compounds in a profiled CNX file. The constructor creates the controls, binds each combo's
 * enabled state to its radio button, picks a starting frequency and attaches handlers; onLeave
 * detaches them again. Radio and combo actions write the chosen source into the shared
 * BatchEditModel, and its listener calls updateSummary, which sets the summary text, the
 * validation message and whether the page is complete. Choosing a CNX file queues a
 * ReadProfiledTask whose result becomes the model's compound source.
 */
package bratenia.ccma.batchedit.steps;

import bratenia.ccma.core.ui.dialog.wizard.DelayedTask;
import bratenia.ccma.core.ui.dialog.wizard.Refreshable;
import bratenia.ccma.core.ui.dialog.wizard.RefreshableAdapter;
import bratenia.ccma.core.ui.dialog.wizard.Wizard;
import bratenia.ccma.core.ui.dialog.wizard.WizardStep;
import bratenia.ccma.core.ui.dialog.progress.ProgressDialog;
import bratenia.ccma.common.ui.components.ValidationPanel;
import bratenia.ccma.common.ui.components.ValidationPanel.MessageType;
import bratenia.ccma.core.model.groups.ProfileGroup;
import bratenia.ccma.core.model.compounds.CompoundProfile;
import bratenia.ccma.core.model.compounds.ProfileChangeListener;
import bratenia.ccma.core.model.compounds.ProfileListener;
import bratenia.ccma.core.model.compounds.ProfileManager;
import bratenia.ccma.core.model.compounds.ProfileRegistry;
import bratenia.ccma.core.model.compounds.ProfileSets;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.event.ChangeListener2;
import bratenia.ccma.core.io.cnx.CnxReader;
import bratenia.ccma.core.io.cnx.CnxContents;
import bratenia.ccma.core.ui.controls.ListCombo;
import bratenia.ccma.core.ui.file.FileChooserSpec;
import bratenia.ccma.core.ui.control.event.ActionHandler;
import bratenia.ccma.core.ui.controls.FileSelector;
import bratenia.ccma.core.ui.layout.Spacing;
import bratenia.ccma.application.settings.Preferences;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.batchedit.steps.BatchEditModel.Operation;
import bratenia.ccma.batchedit.steps.BatchEditModel.Property;

import static bratenia.ccma.profiler2.Messages.*;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.util.StringConverter;

/**
 * Wizard step that keeps its controls as fields for its whole life and rebuilds only their grid
 * layout each time it is entered, because the layout depends on the current edit operation.
 */
@SuppressWarnings("restriction")
final class CompSourcePage extends WizardStep
{
    /**
     * Create page 3
     * @param a_context batch context supplying the file types
     * @param a_wizard the owning wizard
     * @param a_baselineFreqs available reference frequencies
     */
    CompSourcePage (final BatchContext a_context, final Wizard a_wizard, final SortedSet<Integer> a_baselineFreqs)
    {
        super("chooseCompSource", a_wizard, batchEditWiz3Summary$);

        // Fail at construction rather than later, because the context's chooser settings are read
        // on the next line.
        Preconditions.checkNotNull(a_context);
        
        FileChooserSpec spec = new FileChooserSpec(a_context.getChooserSettings());
        // The file field only offers CNX files, which ReadProfiledTask parses with CnxReader.
        spec.getFilters().add(FileChooserSpec.CNX_FILTER);
        m_fileOpenField = new FileSelector(null, spec, FileSelector.Mode.FILE_OPEN);

        // add and group the buttons
        new ToggleGroup().getToggles().addAll(m_allProfiledRadio, m_refCompsRadio, m_compoundSetRadio, m_fromProfiledCNXRadio);

        // bind transforms, file picker, combos to corresponding checkbox/radiobutton selections
        m_fileOpenField.disableProperty().bind(Bindings.not(m_fromProfiledCNXRadio.selectedProperty()));
        // The transforms option only means something for a profiled CNX file, so it follows the
        // same radio as the file picker, and it starts unticked.
        m_transformsCheckBox.disableProperty().bind(Bindings.not(m_fromProfiledCNXRadio.selectedProperty()));
        m_transformsCheckBox.setSelected(false);
        m_refFreqCombo.disableProperty().bind(Bindings.not(m_refCompsRadio.selectedProperty()));
        m_compSetCombo.disableProperty().bind(Bindings.not(m_compoundSetRadio.selectedProperty()));
        // An empty compound-set list disables its radio, which is why onEnter checks isDisabled
        // before firing it as a fallback.
        m_compoundSetRadio.disableProperty().bind(Bindings.isEmpty(m_compSetCombo.getItems()));
        // Populated after the binding above so the radio's enabled state reflects the actual list;
        // this also selects the first set, if there is one.
        populateCompSetCombo();

        // set up baseline frequency combo

        m_refFreqCombo.setMinWidth(Spacing.scale(6));
        // A ComboBox is not editable by default, so only toString is used, to show each frequency
        // through the localised format.
        m_refFreqCombo.setConverter( new StringConverter<Integer>()
        {
            @Override
            public String toString (final Integer a_freq)
            {
                return printf(batchEditWiz3refCompsComboText$, a_freq);
            }

            @Override public Integer fromString (final String a_s)
            {
                return null;
            }
        });

        // load baseline frequency combo box with all available and select last used

        m_refFreqCombo.getItems().setAll(a_baselineFreqs);
        // Start-up selection order: the last persisted frequency, then the highest frequency whose
        // group is already in the registry, then the highest frequency offered. With items [400,
        // 600, 800], a stored 500 and only 600 registered, the loop checks 800, then 600, and
        // selects 600; if none is registered, 800 is selected.
        if (!m_refFreqCombo.getItems().isEmpty())
        {
            final int lastFreq = Preferences.getInt("profiler.batchedit.reffreq");

            Integer selectThisFreq = null;
            // lastFreq is boxed to Integer here, so the lookup compares it with the Integer items
            // by value.
            if (m_refFreqCombo.getItems().contains(lastFreq))
            {
                selectThisFreq = lastFreq;
            }

            // fall back on highest-frequency cached baseline
            final ProfileRegistry cr = ProfileManager.getRegistry();
            if (selectThisFreq == null)
            {
                // Walks the list backwards because the items come from a SortedSet and are
                // ascending, so the first hit is the highest cached frequency.
                for (int i = m_refFreqCombo.getItems().size() - 1; i >= 0; i--)
                {
                    final int freq = m_refFreqCombo.getItems().get(i);
                    if (cr.getGroup(freq) != null)
                    {
                        selectThisFreq = freq;
                        break;
                    }
                }

                // fall back on highest-frequency available baseline
                if (selectThisFreq == null)
                {
                    selectThisFreq = m_refFreqCombo.getItems().get(m_refFreqCombo.getItems().size() - 1);
                }
            }
            // Set before createHandlers runs, so this initial choice does not trigger the combo's
            // action handler or write to the model.
            m_refFreqCombo.setValue(selectThisFreq);
        }

        createHandlers();
        
        // Gives the page its summary, message and complete flag before it is first shown.
        updateSummary();
    }

    /** {@inheritDoc} */
    @Override
    protected void onLeave()
    {
        // if this isn't a finish event, persist the frequency of the reference comps selection

        if (!getWizard().isFinishing())
        {
            // The frequency is stored only when the reference-compounds choice was active on
            // leaving, so the next wizard starts with it.
            if (m_refCompsRadio.isSelected())
            {
                // persist the selected ref frequency
                Preferences.set("profiler.batchedit.reffreq", m_refFreqCombo.getValue());
            }
        }
        // Detached on every exit, including finish, so none of the page's handlers or listeners
        // keep reacting.
        removeHandlers();
    }

    /** {@inheritDoc} */
    @SuppressWarnings("fallthrough")
    @Override
    protected void onEnter()
    {
        super.onEnter();
        
        final Operation op = ( (BatchEditModel)getWizard().getModel()).getOperation();

        // if no button is chosen, choose one to ensure that something happens when the page appears

        if (m_allProfiledRadio.getToggleGroup().getSelectedToggle() == null)
        {
            // Firing a radio selects it within the toggle group and runs its action handler, which
            // pushes the matching source into the model. The legacy fit starts from a profiled
            // CNX, the other fit and snap operations start from all profiled compounds, and
            // everything else prefers reference compounds, then the compound set. If both of those
            // are disabled, nothing is selected.
            switch (op)
            {
                case LEGACYAUTO_FIT:
                    m_fromProfiledCNXRadio.fire();
                    break;
                case AUTO_FIT:
                    m_allProfiledRadio.fire();
                    break;
                case SNAP_COMPOUNDS:
                    m_allProfiledRadio.fire();
                    break;
                case LINEAR_FIT:
                    m_allProfiledRadio.fire();
                    break;
                default:
                    if (!m_refCompsRadio.isDisabled())
                    {
                        m_refCompsRadio.fire();
                    }
                    else if (!m_compoundSetRadio.isDisabled())
                    {
                        m_compoundSetRadio.fire();
                    }
            }
        }
        GridPane gp;
        // The GridPane is always the page's only child, so it is reused and emptied, then refilled
        // for the current operation.
        if (!getChildren().isEmpty())
        {
            gp = (GridPane)getChildren().get(0);
            gp.getChildren().clear();
        }
        else
        {
            gp = new GridPane();
            gp.setHgap(Spacing.scale(1));
            gp.setVgap(Spacing.scale(2.5));
            // NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, which keeps the grid from stretching
            // beyond its preferred size.
            gp.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
            getChildren().add(gp);
        }

        m_compoundSetRadio.setMinWidth(Double.NEGATIVE_INFINITY);
        m_compSetCombo.setMinWidth(Spacing.scale(14));

        // - - Combo layout - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
        // Place the reference frequency combo box is a horizontal layout next to the 'Ref Comps' radio button -

        Pane refComp;
        // Clearing the grid removes the HBox but leaves the radio inside it, so on later entries
        // the radio's parent is that same HBox and it is reused rather than building a second one.
        if (m_refCompsRadio.getParent() == null)
        {
            final HBox refCompHBox = new HBox(Spacing.scale(1), m_refCompsRadio, m_refFreqCombo);
            refCompHBox.setAlignment(Pos.BASELINE_LEFT);
            refCompHBox.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
            refComp = refCompHBox;
        }
        else
        {
            refComp = (Pane) m_refCompsRadio.getParent();
        }

        // Scale and clear offer all profiled, reference and set choices. The fit and snap
        // operations add the CNX radio, file field and, for the legacy fit only, the transforms
        // box. Other operations show only the reference and set choices.
        if (op == Operation.SCALE_CONC || op == Operation.CLEAR)
        {
            gp.add(m_allProfiledRadio, 0, 0, 2, 1);

            gp.add(refComp, 0, 1, 2, 1);
            gp.add(m_compoundSetRadio, 0, 2);
            gp.add(m_compSetCombo, 1, 2);
        }
        else if (op == Operation.AUTO_FIT || op == Operation.LEGACYAUTO_FIT || op == Operation.SNAP_COMPOUNDS || op == Operation.LINEAR_FIT)
        {
            // row advances after each optional control, so later rows shift: for LEGACYAUTO_FIT
            // the rows run all profiled 0, CNX 1, file 2, transforms 3, reference 4, set 5.
            int row = 0;
            if (op == Operation.LINEAR_FIT || op == Operation.LEGACYAUTO_FIT || op == Operation.SNAP_COMPOUNDS || op == Operation.AUTO_FIT)
            {
                gp.add(m_allProfiledRadio, 0, row++);
            }
            gp.add(m_fromProfiledCNXRadio, 0, row++, 2, 1);
            // A negative top margin and a left inset tuck the file field under its radio so it
            // reads as a sub-option.
            GridPane.setMargin(m_fileOpenField, new Insets(-Spacing.scale(1.5), 0, 0, Spacing.scale(2)));
            gp.add(m_fileOpenField, 0, row++, 2, 1);
            GridPane.setMargin(m_transformsCheckBox, new Insets(-Spacing.scale(1.5), 0, 0, Spacing.scale(2)));

            if (op == Operation.LEGACYAUTO_FIT)
            {
                gp.add(m_transformsCheckBox, 0, row++, 2, 1);
            }
            gp.add(refComp, 0, row++, 2, 1);
            gp.add(m_compoundSetRadio, 0, row);
            gp.add(m_compSetCombo, 1, row);
        }
        else
        {
            gp.add(refComp, 0, 0, 2, 1);
            gp.add(m_compoundSetRadio, 0, 1);
            gp.add(m_compSetCombo, 1, 1);
        }

        gp.setPadding(new Insets(0, Spacing.scale(2), 0, Spacing.scale(2)));

        // Re-run because the operation, and therefore the summary text and message, may have
        // changed since the page was last shown.
        updateSummary();
    }

    /**
     * @return currently selected reference-frequency set of comps, determined by the baseline
     * freq combo box
     */
    private ProfileGroup selectedRefFreqComp()
    {
        final ProfileRegistry cr = ProfileManager.getRegistry();

        ProfileGroup compSet = cr.getGroup(m_refFreqCombo.getValue());
        // With no registered group for the frequency, a MissingReferenceSet placeholder carries
        // the frequency instead. updateSummary accepts this as complete and shows the message
        // asking for the set to be installed.
        if (compSet == null)
        {
            compSet = new BatchEditModel.MissingReferenceSet(m_refFreqCombo.getValue());
        }
        return compSet;
    }

    /**
     * setup handlers and listeners
     */
    private void createHandlers()
    {
        final BatchEditModel bem = (BatchEditModel)getWizard().getModel();

        // setup own button-group handler for all radio buttons
        final ActionHandler buttonGroupHandler = event ->
        {
            if (m_allProfiledRadio.isSelected())
            {
                bem.setCompoundSource(BatchEditModel.allProfiled);
                // Choosing all profiled also clears any explicit compound selection held by the
                // model.
                bem.setCompounds(Collections.emptySet());
            }
            else if (m_refCompsRadio.isSelected())
            {
                bem.setCompoundSource(selectedRefFreqComp());
            }
            else if (m_compoundSetRadio.isSelected())
            {
                bem.setCompoundSource(m_compSetCombo.getValue());
            }
            else
            {
                bem.setCompoundSource(BatchEditModel.emptyMpSet);
            }
        };

        // apply button-group handler to all radio buttons
        m_allProfiledRadio.setOnAction(buttonGroupHandler);
        m_refCompsRadio.setOnAction(buttonGroupHandler);
        m_compoundSetRadio.setOnAction(buttonGroupHandler);
        m_fromProfiledCNXRadio.setOnAction(buttonGroupHandler);

        // read the chosen profiled cnx file
        m_fileOpenField.setOnChoose( (a_event) -> { getWizard().getTaskQueue().submit(new ReadProfiledTask()); } );

        // re-run updateSummary when the transforms check box changes
        m_transformsCheckBox.setOnAction(event -> updateSummary());

        // set up baseline combo box handler
        m_refFreqCombo.setOnAction(event ->
        {
            // Combo changes reach the model only while their own radio is selected, so browsing a
            // combo while another source is active leaves the model alone; a null value, such as
            // after the list empties, is ignored.
            if (m_refFreqCombo.getValue() != null)
            {
                if (m_refCompsRadio.isSelected())
                {
                    bem.setCompoundSource(selectedRefFreqComp());
                }
            }
        });

        // set up compound-set combo box handler ...
        m_compSetCombo.setOnAction(event ->
        {
            // only propagate the selection while the compound-set choice is active
            if (m_compSetCombo.getValue() != null)
            {
                if (m_compoundSetRadio.isSelected())
                {
                    bem.setCompoundSource(m_compSetCombo.getValue());
                }
            }
        });

        // on an operation change, select the matching radio button; refresh the summary on every change
        m_compSourceListener = a_property ->
        {
            // Only an operation change selects a radio; a compound-source change just refreshes
            // the summary. Unlike onEnter, every fit and snap operation selects the CNX radio
            // here.
            if (Property.EDIT_OPERATION.equals(a_property))
            {
                final Operation op = bem.getOperation();

                if (op == Operation.AUTO_FIT || op == Operation.LEGACYAUTO_FIT || op == Operation.SNAP_COMPOUNDS || op == Operation.LINEAR_FIT)
                {
                    if (!m_fromProfiledCNXRadio.isSelected())
                    {
                        // mutually exclusive toggle group handles setting other radio buttons false
                        m_fromProfiledCNXRadio.fire();
                    }
                }
                else if (op == Operation.SCALE_CONC || op == Operation.CLEAR)
                {
                    if (!m_allProfiledRadio.isSelected())
                    {
                        if (op == Operation.SCALE_CONC || op == Operation.CLEAR)
                        {
                            m_allProfiledRadio.fire();
                        }
                    }
                }
                else
                {
                    // default to the compound-set choice
                    if (!m_compoundSetRadio.isSelected())
                    {
                        m_compoundSetRadio.fire();
                    }
                }
            }

            updateSummary();
        };

        // Stored in a field so removeHandlers can remove this same listener instance.
        bem.addListener(m_compSourceListener, Property.COMPOUND_SRC, Property.EDIT_OPERATION);

        m_profileChangeListener = new RefreshableAdapter()
        {
            @Override public void refresh()
            {
                updateSummary();
            }
        };

        // Any refresh of the page recomputes the summary, so messages track profile changes made
        // elsewhere.
        addRefreshable(m_profileChangeListener);

        // repopulate the compound-set combo when a compound profile set changes
        m_compCollectionListener = new ProfileChangeListener()
        {
            @Override public void groupChanged( final ProfileGroup a_set, final String a_name )
            {
                // Only compound-profile groups feed the set combo, and repopulating reselects its
                // first item, dropping the user's previous choice.
                if (a_set instanceof CompoundProfile)
                {
                    populateCompSetCombo();
                }
            }
        };
        ProfileManager.getRegistry().addListener(m_compCollectionListener);
    }

    /**
     * detach listeners
     */
    private void removeHandlers()
    {
        m_allProfiledRadio.setOnAction(null);
        m_transformsCheckBox.setOnAction(null);
        m_refCompsRadio.setOnAction(null);
        m_compoundSetRadio.setOnAction(null);
        m_fromProfiledCNXRadio.setOnAction(null);
        m_refFreqCombo.setOnAction(null);
        m_compSetCombo.setOnAction(null);
        m_fileOpenField.setOnChoose(null);
        
        ((BatchEditModel)getWizard().getModel()).removeListener(m_compSourceListener);
        
        removeRefreshable(m_profileChangeListener);

        // The registry listener is detached here so registry changes stop calling back into this
        // page once it is left.
        ProfileManager.getRegistry().removeListener(m_compCollectionListener);
    }

    /** set up combo-box contents of compound-set choices */
    private void populateCompSetCombo()
    {
        final ProfileRegistry reg = ProfileManager.getRegistry();
        // Each key resolves to a registry group whose compound set becomes one combo entry, so the
        // combo follows the order of the keys.
        final Set<Integer> keys = ProfileSets.getKeys(true);
        final List<ProfileGroup> compSets = new ArrayList<ProfileGroup>();
        for (final int key : keys)
        {
            final ProfileGroup set = reg.getGroup(key);
            compSets.add( set.getCompoundSet() );
        }
        m_compSetCombo.getSourceItems().setAll(compSets);
        // With an empty list the current value is left as it is, and the radio binding in the
        // constructor disables the set choice.
        if (!m_compSetCombo.getItems().isEmpty())
        {
            m_compSetCombo.setValue(m_compSetCombo.getItems().get(0));
        }
    }

    /** Updates the page summary to reflect context */
    private void updateSummary()
    {
        final BatchEditModel bem = (BatchEditModel)getWizard().getModel();
        final ProfileGroup compoundSource = bem.getCompoundSource();
        final boolean allProfiled = bem.isAllProfiled();

        // Switching away from the CNX choice discards the chosen file and anything read from it,
        // so a later return starts with a fresh read.
        if (!m_fromProfiledCNXRadio.isSelected())
        {
            m_fileOpenField.getFiles().clear();
            m_selectedProfile = null;
            m_selectedProfileDetail = null;
        }
        // Ideal transforms are handed to the model only when the CNX choice is active, the box is
        // ticked and a cluster model was read; in every other case they are reset to null.
        if ( (m_fromProfiledCNXRadio.isSelected()) && (m_transformsCheckBox.isSelected()) && (m_selectedProfile != null) )
        {
            bem.setIdealTransformsMp(m_selectedProfile);
            bem.setIdealTransformsSpectrum(m_selectedProfileDetail);
        }
        else
        {
            bem.setIdealTransformsMp(null);
            bem.setIdealTransformsSpectrum(null);
        }

        String summaryText = null;

        // Each summary is the shared page template filled with an operation-specific phrase;
        // IMPORT_PROFILE gets an empty summary and operations without a case leave it null.
        switch (bem.getOperation())
        {
            case LEGACYAUTO_FIT:
            {
                summaryText = printf(batchEditWiz3Summary$, batchEditWiz3FitSummaryString$);
                break;
            }
            case AUTO_FIT:
            {
                summaryText = printf(batchEditWiz3Summary$, batchEditWiz3FitSummaryString$);
                break;
            }
            case SNAP_COMPOUNDS:
            {
                summaryText = printf(batchEditWiz3Summary$, batchEditWiz3SnapSummaryString$);
                break;
            }
            case LINEAR_FIT:
            {
                summaryText = printf(batchEditWiz3Summary$, batchEditWiz3FitSummaryString$);
                break;
            }
            case STAR:
            {
                summaryText = printf(batchEditWiz3Summary$, batchEditWiz3StarSummaryString$);
                break;
            }
            case PIN:
            {
                summaryText = printf(batchEditWiz3Summary$, batchEditWiz3PinSummaryString$);
                break;
            }
            case COLOR:
            {
                summaryText = printf(batchEditWiz3Summary$, batchEditWiz3ColorSummaryString$);
                break;
            }
            case SCALE_CONC:
            {
                summaryText = printf(batchEditWiz3Summary$, batchEditWiz3ScaleSummaryString$);
                break;
            }
            case CLEAR:
            {
                summaryText = printf(batchEditWiz3Summary$, batchEditWiz3ClearSummaryString$);
                break;
            }
            case IMPORT_PROFILE:
            {
                summaryText = "";
                break;
            }
        }
        this.setSummary(summaryText);

        // Candidates are the compounds the chosen source resolves to; the count decides both the
        // message and whether the page can finish.
        final Set<Integer> candidates = ProfileManager.getResolver().resolveCompounds(compoundSource, true);
        ValidationPanel.Message checkMessage = null;
        final boolean missingRefMp = compoundSource instanceof BatchEditModel.MissingReferenceSet;

        if (!isMessageSuppressed())
        {
            // emptyMpSet as the source means the CNX choice has no usable result yet: with a file
            // chosen the read gave no cluster model, which is an error; otherwise the user is
            // prompted to pick a file.
            if (compoundSource == BatchEditModel.emptyMpSet)
            {
                if (m_fileOpenField.getFile() != null)
                {
                    checkMessage = new ValidationPanel.Message(batchEditWiz3badProfiledCNXMsg$, MessageType.ERR);
                }
                else
                {
                    checkMessage = new ValidationPanel.Message(batchEditWiz3chooseProfiledCNXMsg$, MessageType.INFO);
                }
            }
            else if (candidates.isEmpty())
            {
                // With no candidates, an empty CNX set is an error, a missing reference set gets
                // an OK message naming its frequency, a named set is an error, and all profiled
                // gets no message.
                if (bem.isEmptyMpSet())
                {
                    checkMessage = new ValidationPanel.Message(batchEditWiz3noProfiledCompsMsg$, MessageType.ERR);
                }
                else if (missingRefMp)
                {
                    checkMessage = new ValidationPanel.Message(printf(batchEditWiz3RefCompsToInstallMsg$, m_refFreqCombo.getValue()), MessageType.OK);
                }
                else if (!allProfiled)
                {
                    checkMessage = new ValidationPanel.Message(batchEditWiz3emptyCompSetMsg$, MessageType.ERR);
                }
            }
            else
            {
                // Warns when the profiled CNX file is one of the batch's own files; otherwise
                // reports the count, using the plural form above one, so 3 gives the plural text
                // with 3 and 1 the singular.
                final boolean cnxInBatch = bem.isEmptyMpSet()
                    && bem.getCnxFiles().contains(m_fileOpenField.getFile());
                if (cnxInBatch)
                {
                    checkMessage = new ValidationPanel.Message(batchEditWiz3ProfiledInBatchOperationMsg$, MessageType.WARN);
                }
                else
                {
                    checkMessage = new ValidationPanel.Message(printf(pluralize(batchEditWiz3NumCompsMsg$, candidates.size() > 1), candidates.size()), MessageType.OK);
                }
            }
        }
        // When messages are suppressed checkMessage stays null, which clears the message while
        // completion is still worked out below.
        setMessage(checkMessage);
        // All profiled and a missing reference set can finish with no candidates, so a user can
        // proceed when the candidates are resolved later or the set is installed.
        setComplete(allProfiled || missingRefMp || !candidates.isEmpty());
    }

    private final FileSelector m_fileOpenField;
    private final RadioButton m_allProfiledRadio = new RadioButton(batchEditWiz3allProfiledChoice$);
    private final RadioButton m_refCompsRadio = new RadioButton(batchEditWiz3refCompsChoice$);
    private final RadioButton m_compoundSetRadio = new RadioButton(batchEditWiz3compoundSetChoice$);
    private final RadioButton m_fromProfiledCNXRadio = new RadioButton(batchEditWiz3fromProfiledCNXChoice$);
    private final CheckBox m_transformsCheckBox = new CheckBox(batchEditWiz3transformsFromProfiledCheckboxTxt$);
    private final ComboBox<Integer> m_refFreqCombo = new ComboBox<Integer>();  // displays available baseline frequencies
    /**
     * Kept together with m_selectedProfileDetail so the transforms box can apply both without
     * another read; updateSummary clears both when the CNX choice is left.
     */
    private ClusterModel m_selectedProfile = null;  // cluster model read from the profiled file
    private Spectrum m_selectedProfileDetail = null;
    private final ListCombo<ProfileGroup> m_compSetCombo = new ListCombo<>(); // available compound sets
    /**
     * These three listener fields keep the instances created in createHandlers so removeHandlers
     * can detach exactly those.
     */
    private ChangeListener2 m_compSourceListener;
    private Refreshable m_profileChangeListener;
    private ProfileListener m_compCollectionListener;

    /** A task that reads the chosen profiled CNX file */
    private class ReadProfiledTask extends DelayedTask
    {
        private ReadProfiledTask ()
        {
            // The task is owned by this page and created with no dialog buttons.
            super(CompSourcePage.this, ProgressDialog.DialogButton.NONE, false, false);
        }

        @Override
        protected void readProfiled ()
        {
            // The file field value is read when the task runs, not when it was queued.
            final CnxContents contents = CnxReader.read(m_fileOpenField.getFile());
            final ClusterModel cm = contents.getClusterModel();
            final Spectrum data = new Spectrum(contents.getSpectrumData());

            // Without a cluster model nothing is cached and m_pendingSource stays emptyMpSet, so
            // updateSummary then reports a bad profiled file because one is chosen.
            if (cm != null)
            {
                m_selectedProfile = cm;
                m_selectedProfileDetail = data;
                m_pendingSource = BatchEditModel.createMpSet(cm.getCompounds());
            }
        }

        @Override
        protected void applySource ()
        {
            final BatchEditModel bem = (BatchEditModel)CompSourcePage.this.getWizard().getModel();
            // Passes the model whichever source readProfiled left, then refreshes the message and
            // complete flag to match.
            bem.setCompoundSource(m_pendingSource);
            updateSummary();
        }

        @Override
        protected String getLoadingMessage ()
        {
            return batchEditWiz2ReadingProfiledDelayMsg$;
        }

        /** Compound source to apply to the model once the read has finished. */
        private ProfileGroup m_pendingSource = BatchEditModel.emptyMpSet;
    }
}
