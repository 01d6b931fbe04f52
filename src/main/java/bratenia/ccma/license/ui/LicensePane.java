/*
 * Builds a JavaFX form that edits the license held by a LicenseController and keeps the form and
 * the model in step in both directions. The constructor lays out the license, configuration and
 * feature sections, fills them once from the model through refresh, and then registers listeners.
 * User input on a control becomes an undoable action passed to controller.execute. Model changes
 * and document events call refresh, which rewrites every control under the updatingUi flag so that
 * those writes are not sent back as new actions. Each refresh ends in updateValidation, which
 * picks one status message and marks the model invalid when any check fails; callers must call
 * dispose to detach the listeners.
 */
package bratenia.ccma.license.ui;

import bratenia.ccma.common.core.license.ExpiryUtils;
import bratenia.ccma.core.model.license.LicenseEdition;
import bratenia.ccma.core.model.license.LicenseFeature;
import bratenia.ccma.core.model.event.ChangeListener2;
import bratenia.ccma.common.model.document.LicenseListener;
import bratenia.ccma.common.model.document.LicenseObserver;
import bratenia.ccma.common.model.document.events.DocumentEvent;
import bratenia.ccma.common.model.document.events.DocumentEventType;
import bratenia.ccma.common.ui.controls.InfoTooltip;
import bratenia.ccma.core.ui.control.event.ActionHandler;
import bratenia.ccma.common.ui.controls.fields.ExpiryDateField;
import bratenia.ccma.common.ui.controls.fields.ValidatedTextField;
import bratenia.ccma.core.ui.layout.Section;
import bratenia.ccma.common.ui.components.ValidationPanel;
import bratenia.ccma.common.ui.components.ValidationPanel.Message;
import bratenia.ccma.common.ui.components.ValidationPanel.MessageType;
import bratenia.ccma.common.ui.panes.cells.ComboCell;
import bratenia.ccma.core.ui.layout.Spacing;
import bratenia.ccma.common.gui.action.item.LegendItem;
import bratenia.ccma.common.gui.action.item.LegendItemBuilder;
import bratenia.ccma.license.LicenseFeatureGroup;
import bratenia.ccma.license.LicenseController;
import bratenia.ccma.license.Messages;
import bratenia.ccma.license.action.undo.ChangeActivationKeyAction;
import bratenia.ccma.license.action.undo.ChangeCpuCountAction;
import bratenia.ccma.license.action.undo.ChangeEditionStringAction;
import bratenia.ccma.license.action.undo.ChangeExpiryDateAction;
import bratenia.ccma.license.action.undo.ChangeFeatureGroupAction;
import bratenia.ccma.license.action.undo.ChangeLicenseFeaturesAction;
import bratenia.ccma.license.action.undo.ChangeLicenseKeyAction;
import bratenia.ccma.license.action.undo.ChangeLicenseeAction;
import bratenia.ccma.e.license.LicenseInfo;
import bratenia.ccma.e.license.LicenseInfo.LicenseField;
import bratenia.utils.DateUtils;
import bratenia.utils.RegionParser;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;

/**
 * LicensePane provides all the UI which allows for editing a license.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class LicensePane extends VBox {
   // ------------------------------------------------------------------------
   // Static Fields
   // ------------------------------------------------------------------------

   // Shared date format for showing license save date
   private static final DateFormat saveDateFormat = new SimpleDateFormat("MMMM d yyyy, h:mm a");

   // ------------------------------------------------------------------------
   // UI Fields
   // ------------------------------------------------------------------------

   private final ValidatedTextField<String> activationKeyField = new ActivationKeyField();
   private final ValidatedTextField<String> licenseeField = new ValidatedTextField<>("", true);
   // These starting values are overwritten by refresh during construction, so the field shows the
   // model's CPU count rather than "4".
   private final ValidatedTextField<String> lcpuField = new ValidatedTextField<>("4", false);
   // Editions are listed in the reverse of their declaration order in LicenseEdition.
   private final ComboBox<LicenseEdition> versionComboBox = new ComboBox<>(FXCollections.observableArrayList(Lists.reverse(Lists.newArrayList(LicenseEdition.values()))));
   private final RadioButton expiresRadio = new RadioButton();
   private final ExpiryDateField expiryDateField = new ExpiryDateField();
   // Each shortcut link only writes a date computed by DateUtils.relativeDate into the date field;
   // the link does not execute a model action itself.
   private final LegendItem expiry30DaysLink = LegendItemBuilder.create().name(Messages.licensePaneExpiry30DaysLinkName$)
         .tooltip(Messages.licensePaneExpiry30DaysLinkTooltip$).onAction((EventHandler) (e) -> {
            long expiry = DateUtils.relativeDate(6, 30);
            expiryDateField.setValue(expiry);
         }).build();
   // Follows the same pattern as the link above, with different arguments passed to relativeDate.
   private final LegendItem expiry6MonthsLink = LegendItemBuilder.create().name(Messages.licensePaneExpiry6MonthsLinkName$)
         .tooltip(Messages.licensePaneExpiry6MonthsLinkTooltip$).onAction((EventHandler) (e) -> {
            long expiry = DateUtils.relativeDate(2, 6);
            expiryDateField.setValue(expiry);
         }).build();
   private final LegendItem expiry1YearLink = LegendItemBuilder.create().name(Messages.licensePaneExpiry1YearLinkName$)
         .tooltip(Messages.licensePaneExpiry1YearLinkTooltip$).onAction((EventHandler) (e) -> {
            long expiry = DateUtils.relativeDate(1, 1);
            expiryDateField.setValue(expiry);
         }).build();
   private final RadioButton neverExpiresRadio = new RadioButton(Messages.licensePaneNeverExpiresRadioText$);
   // This radio has no text of its own; in the layout it sits directly beside the
   // predefined-configuration combo box.
   private final RadioButton predefinedConfigRadio = new RadioButton();
   private final ComboBox<LicenseFeatureGroup> predefinedConfigComboBox = new ComboBox<>();
   private final RadioButton customConfigRadio = new RadioButton(Messages.licensePaneCustomConfigRadioText$);
   private final ValidatedTextField<String> editionField = new ValidatedTextField<>();
   // Holds one check box per LicenseFeature, at the index equal to that feature's ordinal;
   // arrangeFeatures, refresh and the feature action handler all rely on this mapping.
   private final List<CheckBox> featureCheckBoxes = new ArrayList<CheckBox>(LicenseFeature.values().length);
   // arrangeFeatures replaces the children of this pane on every refresh, so its contents always
   // follow the model's edition.
   private final TilePane featureTilePane = new TilePane(Spacing.scale(2), Spacing.scale(1));

   // Shows the single message chosen by updateValidation, or nothing.
   private final ValidationPanel statusBar = new ValidationPanel();

   // ------------------------------------------------------------------------
   // Nonstatic Fields
   // ------------------------------------------------------------------------

   // True if a custom configuration of features is selected, but not yet assigned to the model.
   private boolean customConfigSelected = false;

   // A flag that is set when UI controls are programmatically updated, so that listeners know not to change the model
   private boolean updatingUi = false;

   // External collaborators
   private final LicenseController controller;

   // These are kept in fields so that removeListeners can detach the exact instances that
   // bindListeners registered.
   private ChangeListener2 licenseChangeListener;
   private ChangeListener textChangeListener;
   private ChangeListener focusChangeListener;
   private LicenseObserver licenseObserver;

   // ------------------------------------------------------------------------
   // Construction
   // ------------------------------------------------------------------------

   public LicensePane(LicenseController controller) {
      // Sets a gap of one spacing unit between the stacked sections.
      super(Spacing.scale(1));
      Preconditions.checkNotNull(controller);
      this.controller = controller;
      // buildLayout calls refresh before bindListeners runs, so the first fill from the model
      // happens while no handlers are attached.
      buildLayout();
      bindListeners();
   }

   /**
    * Cleans up listeners when this component is no longer used.
    */
   public void dispose() {
      // Must be called when the pane is discarded; otherwise the model and the controller keep
      // holding listeners that refer to this pane.
      removeListeners();
   }

   // ------------------------------------------------------------------------
   // Construction Helpers
   // ------------------------------------------------------------------------

   private void buildLayout() {
      setPadding(new Insets(Spacing.scale(1)));
      setAlignment(Pos.CENTER_RIGHT);
      getChildren().addAll(createLicenseSection(), createConfigSection(), createFeatureSection(), statusBar);
      // Index 2 is the feature section from the addAll above, so that section takes the extra
      // vertical space; reordering the children would make a different section grow.
      VBox.setVgrow(getChildren().get(2), Priority.ALWAYS);
      setStyle("-fx-border-width: 0 0 1px 0;-fx-border-color: -fx-box-border;-fx-background-color: -fx-background;");
      refresh();
   }

   /**
    * Creates the license parameter form fields.
    */
   private Node createLicenseSection() {
      activationKeyField.setTooltip(new InfoTooltip(Messages.licensePaneActivationKeyTooltip$));
      licenseeField.setTooltip(new InfoTooltip(Messages.licensePaneLicenseeTooltip$));
      versionComboBox.setTooltip(new InfoTooltip(Messages.licensePaneVersionTooltip$));
      lcpuField.setTooltip(new InfoTooltip(Messages.licensePaneLCPUTooltip$));
      // Limits the CPU field to five spacing units wide.
      lcpuField.setMaxWidth(5 * Spacing.UNIT);
      // One tooltip is shared by the radio and the date field, so both show the same expiry help.
      InfoTooltip expiresTooltip = new InfoTooltip(Messages.licensePaneExpiresTooltip$);
      expiresRadio.setTooltip(expiresTooltip);
      expiryDateField.setTooltip(expiresTooltip);
      neverExpiresRadio.setTooltip(new InfoTooltip(Messages.licensePaneNeverExpiresTooltip$));
      
      GridPane pane = new GridPane();
      pane.setHgap(Spacing.scale(0.5));
      pane.setVgap(Spacing.scale(1));
      pane.add(new Label(Messages.licensePaneActivationKeyLabelText$), 0, 0);
      pane.add(activationKeyField, 1, 0);
      pane.add(new Label(Messages.licensePaneLicenseeLabelText$), 0, 1);
      pane.add(licenseeField, 1, 1);
      pane.add(new Label(Messages.licensePaneLCPULabelText$), 0, 2);
      pane.add(lcpuField, 1, 2);

      // Drop-down rows and the button face both use ComboCell, so an edition is drawn the same way
      // in each place.
      versionComboBox.setCellFactory((comboBox) -> {
         return new ComboCell<>();
      });
      versionComboBox.setButtonCell(new ComboCell<>());

      Label licenseVersionLabel = new Label(Messages.licensePaneVersionLabelText$);
      Label expiresLabel = new Label(Messages.licensePaneExpiresRadioText$);

      // Putting both radios in one ToggleGroup makes the expires and never-expires choices
      // mutually exclusive.
      ToggleGroup expiryGroup = new ToggleGroup();
      expiresRadio.setToggleGroup(expiryGroup);
      neverExpiresRadio.setToggleGroup(expiryGroup);

      // The date field is disabled exactly while never-expires is selected; the binding keeps this
      // in step without any handler.
      expiryDateField.disableProperty().bind(neverExpiresRadio.selectedProperty());
      expiryDateField.getShortcutLinks().setAll(expiry30DaysLink, expiry6MonthsLink, expiry1YearLink);

      HBox datePickerBox = new HBox(Spacing.scale(0.5), expiresRadio, expiryDateField);
      datePickerBox.setAlignment(Pos.BASELINE_LEFT);
      // If the date picker field is disabled, forward mouse events to the radio button
      datePickerBox.addEventHandler(MouseEvent.ANY, (e) -> {
         // A disabled control takes no mouse input, so the enclosing box re-fires mouse events at
         // expiresRadio; clicking the greyed date field therefore selects the expires option.
         if (expiryDateField.isDisable()) {
            Event.fireEvent(expiresRadio, e);
         }
      });

      HBox licenetypeBox = new HBox(Spacing.scale(0.5), licenseVersionLabel, versionComboBox, expiresLabel, datePickerBox,
            neverExpiresRadio);
      // The right margins separate the edition combo and the date group from the controls that
      // follow them in the row.
      HBox.setMargin(versionComboBox, new Insets(0, Spacing.scale(2), 0, 0));
      HBox.setMargin(datePickerBox, new Insets(0, Spacing.scale(1), 0, 0));
      licenetypeBox.setAlignment(Pos.BASELINE_LEFT);

      VBox box = new VBox(Spacing.scale(1), pane, licenetypeBox);
      // Stops the section from shrinking below its preferred width.
      box.setMinWidth(Region.USE_PREF_SIZE);
      return new Section(box);
   }

   /**
    * Creates the pre-defined/custom configuration options in the UI.
    */
   private Node createConfigSection() {
      InfoTooltip configTooltip = new InfoTooltip(Messages.licensePanePredefinedConfigTooltip$);
      predefinedConfigRadio.setTooltip(configTooltip);
      predefinedConfigComboBox.setTooltip(configTooltip);
      customConfigRadio.setTooltip(new InfoTooltip(Messages.licensePaneCustomConfigTooltip$));

      predefinedConfigComboBox.setCellFactory((comboBox) -> {
         return new ComboCell<>();
      });
      predefinedConfigComboBox.setButtonCell(new ComboCell<>());
      // The combo is disabled while custom is chosen, and createFeatureSection binds the edition
      // field and check boxes the opposite way; because refresh always selects one of the two
      // radios, only one of these two groups is editable at a time.
      predefinedConfigComboBox.disableProperty().bind(customConfigRadio.selectedProperty());

      ToggleGroup configGroup = new ToggleGroup();
      predefinedConfigRadio.setToggleGroup(configGroup);
      customConfigRadio.setToggleGroup(configGroup);

      HBox predefinedConfigBox = new HBox(Spacing.scale(0.5), predefinedConfigRadio, predefinedConfigComboBox);
      predefinedConfigBox.setAlignment(Pos.BASELINE_LEFT);
      HBox.setMargin(predefinedConfigBox, new Insets(0, Spacing.scale(2), 0, 0));

      // If the dropdown is disabled, forward mouse events to the radio button
      predefinedConfigBox.addEventHandler(MouseEvent.ANY, (e) -> {
         // Same forwarding as for the date field: a click on the disabled combo selects the
         // predefined radio.
         if (predefinedConfigComboBox.isDisable()) {
            Event.fireEvent(predefinedConfigRadio, e);
         }
      });

      HBox confBox = new HBox(Spacing.scale(0.5), predefinedConfigBox, customConfigRadio);
      confBox.setAlignment(Pos.BASELINE_LEFT);
      // Insets the configuration row at the top and left by one spacing unit each.
      confBox.setPadding(new Insets(Spacing.scale(1), 0, 0, Spacing.scale(1)));
      return confBox;
   }

   /**
    * Creates the feature box list in the UI.
    */
   @SuppressWarnings("nls")
   private Node createFeatureSection() {
      editionField.setTooltip(new InfoTooltip(Messages.licensePaneEditionTooltip$));
      // Like each feature check box, the edition text can be edited only when the custom
      // configuration is selected.
      editionField.disableProperty().bind(predefinedConfigRadio.selectedProperty());

      HBox editionBox = new HBox(Spacing.scale(0.5), new Label(Messages.licensePaneEditionLabelText$), editionField);
      editionBox.setAlignment(Pos.BASELINE_CENTER);

      for (LicenseFeature feature : LicenseFeature.values()) {
         CheckBox checkBox = new CheckBox(feature.getLabel());

         String tooltip = null;
         // Each feature named in this switch gets its own help text; a constant not named here
         // leaves tooltip null.
         switch (feature) {
            case DEBUG_ALLOWED:
               tooltip = Messages.licensePaneFeatureDebugTooltip$;
               break;
            case PROFILER:
               tooltip = Messages.licensePaneFeatureProfilerTooltip$;
               break;
            case CUSTOMIZER:
               tooltip = Messages.licensePaneFeatureCustomizerTooltip$;
               break;
            case SIMULATOR:
               tooltip = Messages.licensePaneFeatureSimulatorTooltip$;
               break;
            case LIBMAN:
               tooltip = Messages.licensePaneFeatureLibmanTooltip$;
               break;
            case PROCESSOR:
               tooltip = Messages.licensePaneFeatureProcessorTooltip$;
               break;
            case CMX_AUTHORING:
               tooltip = Messages.licensePaneFeatureCMXAuthoringTooltip$;
               break;
            case LICMAN:
               tooltip = Messages.licensePaneFeatureLicmanTooltip$;
               break;
            case BETA:
               tooltip = Messages.licensePaneFeatureBetaTooltip$;
               break;
            case PROFILER_SAVE:
               tooltip = Messages.licensePaneFeatureProfilerSaveTooltip$;
               break;
            case CUSTOMIZER_SAVE:
               tooltip = Messages.licensePaneFeatureCustomizerSaveTooltip$;
               break;
            case SIMULATOR_SAVE:
               tooltip = Messages.licensePaneFeatureSimulatorSaveTooltip$;
               break;
            case PROCESSOR_SAVE:
               tooltip = Messages.licensePaneFeatureProcessorSaveTooltip$;
               break;
            case INTERNAL_UPDATER:
               tooltip = Messages.licensePaneFeatureInternalUpdaterTooltip$;
               break;
            case PROCESSOR_BATCH_IMPORT:
               tooltip = Messages.licensePaneFeatureProcBatchImportTooltip$;
               break;
            case PROCESSOR_BATCH_PROCESS:
               tooltip = Messages.licensePaneFeatureProcBatchProcessTooltip$;
               break;
            case PROFILER_SPECTRAL_BINNING:
               tooltip = Messages.licensePaneFeatureProfSpecBinningTooltip$;
               break;
            case PROFILER_BATCH_EDIT:
               tooltip = Messages.licensePaneFeatureProfBatchEditTooltip$;
               break;
            case PROFILER_DM_EXPORT:
               tooltip = Messages.licensePaneFeatureProfDMExportTooltip$;
               break;
            case PROFILER_RESTRICTED_FITTING:
               // This tooltip is a formatted message with the number 3 filled into its
               // placeholder.
               tooltip = Messages.printf(Messages.licensePaneFeatureProfEvalFittingTooltip$, 3);
               break;
            case BENCHTOP_RESTRICTED:
               tooltip = Messages.licensePaneFeatureBenchtopTooltip$;
               break;
         }

         checkBox.setTooltip(new InfoTooltip(tooltip));
         // Check boxes are locked in predefined mode, so features can then be changed only by
         // picking a group.
         checkBox.disableProperty().bind(predefinedConfigRadio.selectedProperty());
         featureCheckBoxes.add(checkBox);
         // This checks the index-equals-ordinal rule: values() runs in ordinal order and each box
         // is appended in turn. The check runs only when assertions are enabled.
         assert feature.ordinal() == featureCheckBoxes.indexOf(checkBox);
      }

      // Find the edition with the greatest number of features, and arrange the UI feature
      // checkboxes for it in two columns.
      LicenseEdition maxLicenseKey = null;
      int maxNumberFeatures = 0;

      // Scans every edition for the largest feature set; because the comparison is a strict >, the
      // first such edition wins a tie. If every set were empty, maxLicenseKey would stay null and
      // arrangeFeatures would throw.
      for (LicenseEdition licenseKey : LicenseEdition.values()) {
         EnumSet<LicenseFeature> features = LicenseFeature.featuresFor(licenseKey);

         if (features.size() > maxNumberFeatures) {
            maxNumberFeatures = features.size();
            maxLicenseKey = licenseKey;
         }
      }

      // The pane asks for two columns and fills tiles row by row, so the pairs built by
      // arrangeFeatures sit side by side at that width.
      featureTilePane.setPrefColumns(2);
      featureTilePane.setTileAlignment(Pos.BASELINE_LEFT);

      // The initial layout uses the largest edition; refresh later rearranges the boxes for the
      // model's actual edition.
      arrangeFeatures(maxLicenseKey);

      VBox featuresBox = new VBox(Spacing.scale(1.5), editionBox, featureTilePane);
      // Don't center-align the checkboxes; allow them to go to the left
      featuresBox.setMaxWidth(Region.USE_PREF_SIZE);

      Section featurePane = new Section(featuresBox);
      // Lets the section fill the space granted by the Vgrow in buildLayout while its content
      // stays centered.
      featurePane.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
      featurePane.setAlignment(Pos.CENTER);

      return featurePane;
   }

   /**
    * Arrange the feature checkboxes for the given license key.
    * 
    * @param licenseKey the license key in question
    */
   private void arrangeFeatures(LicenseEdition licenseKey) {
      // licenseKey must not be null; refresh passes the model's edition to this method directly.
      Preconditions.checkNotNull(licenseKey);

      // The selling features the edition has are laid out first in a fixed order, each paired
      // with one of the edition's remaining features (or a blank), followed by the rest.

      LicenseFeature[] sellingFeatures = new LicenseFeature[] {
            LicenseFeature.PROCESSOR, LicenseFeature.PROFILER, LicenseFeature.LIBMAN, LicenseFeature.CUSTOMIZER, LicenseFeature.SIMULATOR,
            LicenseFeature.PROCESSOR_SAVE, LicenseFeature.PROFILER_SAVE, LicenseFeature.CUSTOMIZER_SAVE,
            LicenseFeature.SIMULATOR_SAVE, LicenseFeature.PROCESSOR_BATCH_IMPORT, LicenseFeature.PROCESSOR_BATCH_PROCESS,
            LicenseFeature.PROFILER_SPECTRAL_BINNING, LicenseFeature.PROFILER_BATCH_EDIT, LicenseFeature.PROFILER_DM_EXPORT};

      List<Node> featureList = new ArrayList<>();
      EnumSet<LicenseFeature> licenseKeyFeatures = LicenseFeature.featuresFor(licenseKey);
      // Working on a clone keeps licenseKeyFeatures intact for the contains checks below;
      // otherFeatures then holds the edition's non-selling features, which an EnumSet iterates in
      // ordinal order.
      EnumSet<LicenseFeature> otherFeatures = licenseKeyFeatures.clone();
      otherFeatures.removeAll(Arrays.asList(sellingFeatures));

      Iterator<LicenseFeature> otherIterator = otherFeatures.iterator();

      // First pass over the selling features in a deterministic order
      for (LicenseFeature feature : sellingFeatures) {
         if (licenseKeyFeatures.contains(feature)) {
            featureList.add(featureCheckBoxes.get(feature.ordinal()));

            // Place another feature, or a blank if no other
            if (otherIterator.hasNext()) {
               LicenseFeature otherFeature = otherIterator.next();
               featureList.add(featureCheckBoxes.get(otherFeature.ordinal()));
            } else {
               // The empty Region fills the pair's second slot, so the next selling feature still
               // begins a new row.
               featureList.add(new Region());
            }
         }
      }

      // Append the remaining other features
      while (otherIterator.hasNext()) {
         LicenseFeature otherFeature = otherIterator.next();
         featureList.add(featureCheckBoxes.get(otherFeature.ordinal()));
      }

      // setAll drops from the pane any check boxes outside this edition; they stay in
      // featureCheckBoxes, and refresh still sets their state.
      featureTilePane.getChildren().setAll(featureList);
   }

   /**
    * Prepares all listeners from UI events and model changes.
    */
   private void bindListeners() {
      // Handlers capture this LicenseInfo; removeListeners asks the controller again for it, so
      // detaching works only if the controller returns the same instance.
      final LicenseInfo licenseInfo = controller.getLicenseInfo();

      // Changes to license fields or lastLicenseSaveDate will cause the UI to be updated.
      licenseChangeListener = (observed) -> {
         refresh();
      };

      // The listener is registered for each listed license field and for the save-needed event
      // type; a change to any of them re-reads the whole model.
      licenseInfo.addListener(licenseChangeListener, LicenseField.LICENSEE, LicenseField.EDITION_STRING, LicenseField.ACTIVATION_KEY,
            LicenseField.EXPIRY_DATE, LicenseField.LAST_SAVE_DATE, LicenseField.LICENSE_KEY, LicenseField.NCPUS, LicenseField.LICENSE_FEATURES, DocumentEventType.DOCUMENT_SAVE_NEEDED);

      // This observer watches document events through the controller; unlike
      // licenseChangeListener, it recomputes customConfigSelected before it refreshes.
      licenseObserver = new LicenseListener() {
         @Override
         public void onDocumentChanged(DocumentEvent evt) {
            // Treat the license as a custom configuration when no predefined configuration matches it
            LicenseFeatureGroup config = findMatchingConfig(licenseInfo.getLicenseKey(), licenseInfo.getEditionString(), licenseInfo
                  .getLicenseFeatures());
            // A document change whose edition, edition string and features match a predefined
            // group switches the pane back to predefined mode. This discards a custom choice that
            // was made only through the radio.
            customConfigSelected = config == null;
            refresh();
         }

         @Override
         public void onDocumentSaved() {
            // After a save the flag is cleared, so refresh shows predefined mode whenever the
            // saved license matches a group.
            customConfigSelected = false;
            refresh();
         }
      };

      controller.addObserver(licenseObserver);

      // Input to activation key box changes the model
      activationKeyField.setOnAction((e) -> {
         // This guard is shared by every input handler below: it skips the handler while refresh
         // is writing values, so programmatic updates are not turned into undoable actions.
         if (!updatingUi) {
            // Surrounding whitespace is trimmed before the key reaches the model; the licensee and
            // CPU handlers do the same.
            controller.execute(new ChangeActivationKeyAction(controller, activationKeyField.getValue().trim()));
         }
      });
      // Input to licensee box changes the model
      licenseeField.setOnAction((e) -> {
         if (!updatingUi) {
            controller.execute(new ChangeLicenseeAction(controller, licenseeField.getValue().trim()));
         }
      });

      lcpuField.setOnAction((e) -> {
         if (!updatingUi) {
            // The CPU count is passed on as trimmed text, not as a parsed number.
            controller.execute(new ChangeCpuCountAction(controller, lcpuField.getValue().trim()));
         }
      });

      // Input to version combo changes the model
      versionComboBox.setOnAction((e) -> {
         if (!updatingUi) {
            // Only the license key is set here; the resulting model change makes refresh reload
            // the predefined groups and the feature layout for that edition.
            LicenseEdition licenseKey = versionComboBox.getValue();
            // Set the license key
            controller.execute(new ChangeLicenseKeyAction(controller, licenseKey));
         }
      });

      // Input to radio and date changes the model
      ActionHandler onExpiryChange = (e) -> {
         if (!updatingUi) {
            Long expiry;

            // Long.MAX_VALUE is the never-expires value, and refresh reads any smaller value as a
            // real date. When the date field is not active, its contents are ignored and the
            // current time is sent instead.
            if (neverExpiresRadio.isSelected()) {
               expiry = Long.MAX_VALUE;
            } else if (expiryDateField.isActive()) {
               expiry = (Long) expiryDateField.getValue();
            } else {
               expiry = System.currentTimeMillis();
            }

            controller.execute(new ChangeExpiryDateAction(controller, expiry));
         }
      };

      expiresRadio.setOnAction(onExpiryChange);
      neverExpiresRadio.setOnAction(onExpiryChange);
      // Editing the date directly always sends the field's value, whichever radio is selected.
      expiryDateField.setOnAction((e) -> {
         if (!updatingUi) {
            controller.execute(new ChangeExpiryDateAction(controller, (Long) expiryDateField.getValue()));
         }
      });

      // Input to configuration combo box changes the model
      predefinedConfigComboBox.setOnAction((e) -> {
         if (!updatingUi) {
            // The combo is enabled only in predefined mode, so this handler expects the predefined
            // radio to be selected.
            assert predefinedConfigRadio.isSelected();
            LicenseFeatureGroup config = predefinedConfigComboBox.getValue();
            // Choosing a group sends that whole group as a single action, rather than separate
            // edition and feature changes.
            controller.execute(new ChangeFeatureGroupAction(controller, config));
         }
      });

      // Input to configuration radio buttons changes internal state
      ActionHandler onConfigChange = (e) -> {
         if (!updatingUi) {
            // The radio choice is stored locally; choosing custom changes no model state and only
            // unlocks the edition field and the check boxes.
            customConfigSelected = customConfigRadio.isSelected();

            // If predefined selected, "set" default config
            if (!customConfigSelected) {
               // If no existing predefined config, default to G4
               if (predefinedConfigComboBox.getValue() == null) {
                  // GROUP4 is the fallback when predefined mode is chosen while the combo is
                  // empty; refresh redraws the controls before the group is applied.
                  predefinedConfigComboBox.setValue(LicenseFeatureGroup.GROUP4);
                  refresh();
               }

               LicenseFeatureGroup config = predefinedConfigComboBox.getValue();
               // Re-reads the combo after the possible fallback and applies that group to the
               // model.
               controller.execute(new ChangeFeatureGroupAction(controller, config));
            }
         }
      };

      predefinedConfigRadio.setOnAction(onConfigChange);
      customConfigRadio.setOnAction(onConfigChange);

      // Input to edition box changes the model
      editionField.setOnAction((e) -> {
         if (!updatingUi) {
            // Convert edition string to lowercase
            String editionString = editionField.getValue().toLowerCase().trim();
            // The edition string is lowercased and trimmed before the model receives it.
            controller.execute(new ChangeEditionStringAction(controller, editionString));
         }
      });

      // Individual feature change will change the model
      ActionHandler onFeatureChange = (e) -> {
         // Grab the index of the feature checkbox out of the master list of features
         CheckBox checkBox = (CheckBox) e.getSource();
         // indexOf gives the box's position, which equals the feature's ordinal, so
         // values()[index] recovers the feature.
         int index = featureCheckBoxes.indexOf(checkBox);

         // Starts from the model's current feature set, adds or removes only this feature, and
         // sends the whole set as one action.
         EnumSet<LicenseFeature> features = licenseInfo.getLicenseFeatures();
         LicenseFeature feature = LicenseFeature.values()[index];
         if (checkBox.isSelected()) {
            features.add(feature);
         } else {
            features.remove(feature);
         }

         controller.execute(new ChangeLicenseFeaturesAction(controller, features));
      };

      for (CheckBox checkBox : featureCheckBoxes) {
         checkBox.setOnAction(onFeatureChange);
      }

      // Changes to text boxes trigger new validation checks
      textChangeListener = (ov, o, n) -> {
         // Every keystroke revalidates, so the status bar follows text that the model has not yet
         // received; the model is updated only through the action handlers.
         updateValidation();
      };

      activationKeyField.textProperty().addListener(textChangeListener);
      licenseeField.textProperty().addListener(textChangeListener);
      lcpuField.textProperty().addListener(textChangeListener);
      expiryDateField.textProperty().addListener(textChangeListener);
      editionField.textProperty().addListener(textChangeListener);

      // Focus changes trigger new validation checks
      focusChangeListener = (ov, o, n) -> {
         // A focus change alters which field counts as the focus owner in updateValidation, and
         // therefore which message wins.
         updateValidation();
      };

      activationKeyField.focusedProperty().addListener(focusChangeListener);
      licenseeField.focusedProperty().addListener(focusChangeListener);
      lcpuField.focusedProperty().addListener(focusChangeListener);
      expiryDateField.focusedProperty().addListener(focusChangeListener);
      editionField.focusedProperty().addListener(focusChangeListener);
   }

   /**
    * Cleans up listeners when this component is no longer used.
    */
   private void removeListeners() {
      final LicenseInfo licenseInfo = controller.getLicenseInfo();
      licenseInfo.removeListener(licenseChangeListener);
      controller.removeObserver(licenseObserver);

      // Clearing every onAction drops the handlers that refer to the controller and the model.
      activationKeyField.setOnAction(null);
      licenseeField.setOnAction(null);
      versionComboBox.setOnAction(null);
      expiresRadio.setOnAction(null);
      neverExpiresRadio.setOnAction(null);
      expiryDateField.setOnAction(null);
      predefinedConfigRadio.setOnAction(null);
      predefinedConfigComboBox.setOnAction(null);
      customConfigRadio.setOnAction(null);
      editionField.setOnAction(null);
      lcpuField.setOnAction(null);

      for (CheckBox checkBox : featureCheckBoxes) {
         checkBox.setOnAction(null);
      }

      activationKeyField.textProperty().removeListener(textChangeListener);
      licenseeField.textProperty().removeListener(textChangeListener);
      lcpuField.textProperty().removeListener(textChangeListener);
      expiryDateField.textProperty().removeListener(textChangeListener);
      editionField.textProperty().removeListener(textChangeListener);

      activationKeyField.focusedProperty().removeListener(focusChangeListener);
      licenseeField.focusedProperty().removeListener(focusChangeListener);
      lcpuField.focusedProperty().removeListener(focusChangeListener);
      expiryDateField.focusedProperty().removeListener(focusChangeListener);
      editionField.focusedProperty().removeListener(focusChangeListener);
   }

   /**
    * @return the pre-defined LicenseConfig of the given license edition whose edition string and features match, or null
    *         if there is none.
    */
   private LicenseFeatureGroup findMatchingConfig(LicenseEdition editionName, String editionString, EnumSet<LicenseFeature> features) {
      // Returns the first group, in forEdition order, whose name equals editionString and whose
      // feature set equals features. A null editionString never matches, because equals(null) is
      // false.
      LicenseFeatureGroup selectedConfig = null;

      // If there is a matching predefined configuration, select it, otherwise set to custom.
      for (LicenseFeatureGroup config : LicenseFeatureGroup.forEdition(editionName)) {
         // Both parts must match, so the same features under a different edition string count as a
         // custom configuration.
         if (config.getName().equals(editionString) && config.getFeatures().equals(features)) {
            selectedConfig = config;
            break;
         }
      }

      return selectedConfig;
   }

   /**
    * Updates the validation user interface
    */
   private void updateValidation() {
      boolean licenseeIsValid;
      final LicenseInfo licenseInfo = controller.getLicenseInfo();
      // A text field counts as valid only if it reports itself active and its value is not blank;
      // the values stored in the model are not consulted.
      licenseeIsValid = licenseeField.isActive() && !RegionParser.isBlank(licenseeField.getValue());

      boolean activationKeyIsValid;
      activationKeyIsValid = activationKeyField.isActive() && !RegionParser.isBlank(activationKeyField.getValue());

      boolean lcpuCountIsValid;
      // The CPU count must also be a positive integer; for example, "0" fails.
      lcpuCountIsValid = lcpuField.isActive() && !RegionParser.isBlank(lcpuField.getValue())
            && Integer.valueOf(lcpuField.getValue()) > 0;

      boolean editionIsValid;
      editionIsValid = editionField.isActive() && !RegionParser.isBlank(editionField.getValue());

      boolean expiryIsValid = false;
      boolean expiryInPast = false;
      // Expiry is valid when never-expires is chosen or the date field is active; the date is
      // compared with the current time only when the expires radio is selected.
      if (neverExpiresRadio.isSelected() || expiryDateField.isActive()) {
         expiryIsValid = true;

         if (expiryIsValid && expiresRadio.isSelected()) {
            long expiryDate = (Long) expiryDateField.getValue();

            // Expired as of now?
            long now = System.currentTimeMillis();
            // The chosen date counts as past only after that day ends, so a date of today is not
            // yet in the past.
            expiryInPast = now > ExpiryUtils.endOfDay(expiryDate);
         }
      }

      boolean featureSelected = false;
      // The loop stops at the first checked box, so featureSelected is true when any box is
      // checked, including boxes the current layout leaves out of the pane.
      for (CheckBox checkBox : featureCheckBoxes) {
         featureSelected = checkBox.isSelected();
         if (featureSelected) {
            break;
         }
      }

      // Without a scene there is no focus owner, and no field is treated as focused.
      Node focusOwner = getScene() == null ? null : getScene().getFocusOwner();
      // True when the focused field is itself invalid; the branches below then show only that
      // field's problem. Example: with the CPU field focused and holding "0" while the activation
      // key is blank, the activation key branch is skipped and the CPU error is shown.
      boolean fieldNonEmpty = (focusOwner == licenseeField && !licenseeIsValid) || (focusOwner == lcpuField && !lcpuCountIsValid)
            || (focusOwner == activationKeyField && !activationKeyIsValid)
            || (focusOwner == expiryDateField && (!expiryIsValid || expiryInPast))
            || (focusOwner == editionField && !editionIsValid);

      // Show activation key invalid error before licensee invalid error
      Message message = null;

      if (!activationKeyIsValid && (!fieldNonEmpty || activationKeyField == focusOwner)) {
         // Text shorter than 29 characters is shown as incomplete (INFO); at 29 or more characters
         // the key is reported as invalid (ERR).
         if (activationKeyField.getText().length() < 29) {
            message = new Message(Messages.licensePaneIncompleteActKeyMsg$, MessageType.INFO);
         } else {
            message = new Message(Messages.licensePaneInvalidActKeyMsg$, MessageType.ERR);
         }
      } else if (!licenseeIsValid && (!fieldNonEmpty || licenseeField == focusOwner)) {
         message = new Message(Messages.licensePaneInvalidLicenseeMsg$, MessageType.INFO);
      } else if (!lcpuCountIsValid && (!fieldNonEmpty || lcpuField == focusOwner)) {
         message = new Message(Messages.licensePaneInvalidNumberCPUsMsg$, MessageType.ERR);
      } else if ((expiryIsValid && !expiryInPast) || (fieldNonEmpty && expiryDateField != focusOwner)) {
         if (!editionIsValid && (!fieldNonEmpty || editionField == focusOwner)) {
            message = new Message(Messages.licensePaneInvalidEditionMsg$, MessageType.ERR);
         } else {
            if (!featureSelected) {
               message = new Message(Messages.licensePaneInvalidFeaturesMsg$, MessageType.ERR);
            }
         }
      } else if (expiryInPast) {
         // A past date produces only a warning and does not count toward the invalid result
         // computed below.
         message = new Message(Messages.licensePanePastExpiryMsg$, MessageType.WARN);
      } else {
         // Reached when neither never-expires is selected nor the date field is active, so the
         // date is reported as invalid.
         message = new Message(Messages.licensePaneInvalidExpiryMsg$, MessageType.ERR);
      }

      // In any event, while the expiry date is in focus, show an informative message
      if (message == null && focusOwner == expiryDateField) {
         // Counts whole days between the start of today and the start of the expiry day: the
         // millisecond difference divided by 86,400,000. For example, an expiry tomorrow gives 1
         // and the singular message; any other count gives the plural.
         long days = (DateUtils.startOfDay((Long) expiryDateField.getValue()) - DateUtils.startOfDay(System.currentTimeMillis())) / 1000 / 60
               / 60 / 24;
         message = new Message(Messages.printf(Messages.pluralize(Messages.licensePaneExpiresInMsg$, days != 1), days),
               MessageType.OK);
      }

      // Show save message when there is no other message
      boolean saveMessage = message == null && licenseInfo.getLastSaveDate() != null && !licenseInfo.isEvaluation();
      // The last save time is shown only when no other message applies, a save date exists, and
      // the license is not an evaluation.
      if (saveMessage) {
         Date saveDate = new Date(licenseInfo.getLastSaveDate());
         message = new Message(Messages.printf(Messages.licensePaneSaveDateMsg$, saveDateFormat.format(saveDate)),
               MessageType.OK);
      }

      // Set validation messages
      if (message != null && licenseInfo.isDirty()) {
         // A message appears only while the license is dirty; otherwise the status bar is cleared
         // even if a message was chosen.
         statusBar.showMessage(message);
      } else {
         statusBar.clear();
      }

      // Every check except the past-expiry warning must pass; the result is recorded on the model
      // under this class's simple name.
      boolean isValid = activationKeyIsValid && licenseeIsValid && lcpuCountIsValid && expiryIsValid && editionIsValid && featureSelected;
      licenseInfo.setInvalid(!isValid, getClass().getSimpleName());
   }

   /**
    * Updates the UI from the model.
    */
   private void refresh() {
      final LicenseInfo licenseInfo = controller.getLicenseInfo();
      LicenseEdition licenseKey = licenseInfo.getLicenseKey();
      String editionString = licenseInfo.getEditionString();

      // The flag is set before any control is written, because a JavaFX ComboBox fires its
      // onAction when setValue changes it, and the guard keeps those writes from executing
      // actions.
      updatingUi = true;

      activationKeyField.setValue(licenseInfo.getActivationKey());
      licenseeField.setValue(licenseInfo.getLicensee());
      lcpuField.setValue(licenseInfo.getNcpus().toString());
      versionComboBox.setValue(licenseKey);

      // Reset available configurations and select the one matching the authoritative model
      EnumSet<LicenseFeatureGroup> licenseConfigs = LicenseFeatureGroup.forEdition(licenseKey);

      // Only replace the items when they differ
      if (!predefinedConfigComboBox.getItems().equals(licenseConfigs)) {
         predefinedConfigComboBox.getItems().setAll(licenseConfigs);
      }

      // If no configuration is "found" set to Custom
      LicenseFeatureGroup selectedConfig = findMatchingConfig(licenseKey, editionString, licenseInfo.getLicenseFeatures());
      // customConfigSelected keeps custom mode on even when the model matches a group; in custom
      // mode the combo keeps whatever value it had before.
      boolean configCustom = customConfigSelected || selectedConfig == null;

      if (!configCustom) {
         predefinedConfigComboBox.setValue(selectedConfig);
      }

      // Select radiobutton according to configuration
      predefinedConfigRadio.setSelected(!configCustom);
      customConfigRadio.setSelected(configCustom);

      long expiry = licenseInfo.getExpiryDate();

      // Long.MAX_VALUE selects never-expires and leaves the date field holding its previous value.
      if (expiry < Long.MAX_VALUE) {
         expiresRadio.setSelected(true);
         expiryDateField.setValue(expiry);
      } else {
         neverExpiresRadio.setSelected(true);
      }

      // Show the edition string
      editionField.setValue(licenseInfo.getEditionString());

      // Rearrange features based on model edition key
      arrangeFeatures(licenseKey);

      // Select individual features according to authoritative model
      EnumSet<LicenseFeature> features = licenseInfo.getLicenseFeatures();
      // Every box is set from the model, including boxes that arrangeFeatures left out of the
      // pane.
      for (LicenseFeature feature : LicenseFeature.values()) {
         featureCheckBoxes.get(feature.ordinal()).setSelected(features.contains(feature));
      }

      // The flag is cleared before updateValidation runs; that call also pushes the validity
      // result to the model.
      updatingUi = false;
      updateValidation();
   }
}
