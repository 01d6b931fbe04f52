/*
 * Suggests a pH for the spectrum from where pH-dependent peak clusters currently sit, and lets the
 * user apply a new pH. The run method works out the entries to evaluate: selected cluster entries,
 * else the peak fits of selected clusters, else every entry in the cluster model. It then drops
 * Citrate, zero or undefined concentrations, entries with no compound, and entries their compound
 * excludes. findBestPh picks the pH with the smallest weighted position error over those entries.
 * buildSuggestions solves each cluster's own pH with solvePh and ranks the clusters by how
 * sensitive they are to pH. The dialog shows that ranking and offers the best pH as the default,
 * and a confirmed change is executed as a command with the selection restored afterwards.
 */
package bratenia.ccma.ph.edit;

import bratenia.ccma.core.ui.dialog.Alerts;
import bratenia.ccma.core.ui.dialog.base.BaseDialog;
import bratenia.ccma.common.ui.controls.fields.NumberField;
import bratenia.ccma.core.ui.controls.fields.ReadOnlyTextArea;
import bratenia.ccma.common.ui.components.ValidationPanel.MessageType;
import bratenia.ccma.core.ui.layout.Spacing;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterEntry;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.format.NumericRange;
import bratenia.ccma.core.units.PhaseParameter;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.clusters.ClusterSet;
import bratenia.ccma.profiler2.session.ProfileSession;
import bratenia.utils.RegionParser;
import bratenia.utils.task.Task;
import bratenia.utils.exceptions.EvaluationException;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

public final  class PhSuggestionAction extends Task
{
    private final BatchContext context;
	/**
	 * Holds the text shown in the dialog's read-only area. run() fills it, either with the ranked
	 * suggestion lines or with a fixed no-suggestions marker.
	 */
	private String suggestions; 
	
	public PhSuggestionAction (BatchContext context)
	{
		super (false, false);
		Preconditions.checkNotNull (context);
		this.suggestions = "";
		this.context = context;
	}

	//++
	// Task Protocol - Trigger PH suggestions 
	//--
	
	@Override
	public void run()
	{
		super.run();
		
		String lockActionName = getClass().getName();
		context.getSession().lock (lockActionName);
		Spectrum	spectrum = context.getSession ().getSpectrum ();
		ClusterModel clusterModel = context.getSession ().getClusterModel ();
		// The pH before any change. It is used in the alert and as the old value given to the
		// command.
		double currentPh = spectrum.getPh().getValue(); 
		double ph = currentPh;
		double bestPh = ph;
		
		try
		{
			Set<ClusterEntry> clusterEntrySet = new HashSet<ClusterEntry> ();
			ProfileSession profSession = context.getSession ();
			clusterEntrySet.addAll (profSession.getSelectedClusterEntries ());
					
			// Falls back in order: selected entries, then the peak fits of selected clusters, then
			// all entries in the model.
			if (clusterEntrySet.size() == 0)
			{
				Set<ClusterId> clusterIds = profSession.getSelectedClusterIds ();
				// no cluster entries selected
				//   -- fall back to the selected clusters, or to all clusters in ClusterModel
				if (clusterIds.size ()>0)
				{
					// clusters selected, add the cluster values to the set for evaluation
					for ( ClusterId clusterid : clusterIds )
					{
						clusterEntrySet.addAll (clusterModel.getPeakFits (clusterid).keySet ());
					}
				}
				else
				{
					//no compounds or clusters selected - evaluate all clusters in the session
					clusterEntrySet.addAll (clusterModel.getAllEntries ().keySet ());
				}
			}
					
			//Remove Citrate
			clusterEntrySet.removeIf (e -> "Citrate".equals (e.getClusterId ().getName ()));
					
			// Remove all with conc= 0 or undefined
			clusterEntrySet.removeIf (e -> clusterModel.getConcentration(e.getClusterId ()).equals(Concentration.ZERO) || 
						clusterModel.getConcentration(e.getClusterId ()).equals(Concentration.NONE));

			// Remove all non-compounds
			clusterEntrySet.removeIf (e -> profSession.getClusterSet().getCompound(e.getClusterId ()) == null);
			// Remove entries excluded by their compound
			clusterEntrySet.removeIf (e -> profSession.getClusterSet().getCompound(e.getClusterId ()).isExcluded (e));
			
			boolean noSuggestions = true;
			if (clusterEntrySet.size()>0)   
			{
				// Can return the spectrum's current pH unchanged if no scanned pH gives a positive
				// error.
				bestPh = PhSuggestionAction.findBestPh (clusterEntrySet, profSession.getClusterSet(), spectrum, clusterModel);
				SortedMap<Double[], String> suggestionsMap;
				suggestionsMap = PhSuggestionAction.buildSuggestions (clusterEntrySet, profSession.getClusterSet (),
						profSession.getSpectrum(), bestPh);
				
				// keep only clusters whose position changes by more than 0.001 ppm over +/- 0.1 pH
				suggestionsMap = suggestionsMap.headMap(new Double [] {0.001, Double.POSITIVE_INFINITY});
				// Entries are in descending order of ppm change, so the lines that react most
				// strongly to pH come first.
				suggestions = String.join ( "\n", suggestionsMap.values());
				noSuggestions = (suggestions.length ())==0;
			}

			if (noSuggestions)
			{
				Alerts.show(context.getOwnerWindow(),
						"No suggestions can be made regarding the pH of the spectrum from the "+
						"position(s) of the currently selected cluster(s) or compound(s) taking "+
						"into account its current value (" + currentPh + ")."+
						" You can nonetheless proceed to changing the pH value."+
						" Please refer to the Samplecorp manual for additional information.",
						"pH Tool", Alerts.INFORMATION, true);
						
				// The dialog shows this marker instead of an empty area, and the proposed pH falls
				// back to the current value.
				suggestions = "NO SUGGESTIONS";
				bestPh = ph;
			}
			
	    	BaseDialog dialog = new PhToolDialog (bestPh).showAndWait ();

			if (dialog.isCancelled ())
				setCancelled(true);
			else
			{		
				// Cancelling is only one way to stop: a NaN value, or a value equal to the
				// spectrum's current pH, also cancels without executing anything.
				ph = (double) dialog.getResult ();
				
				if (Double.isNaN (ph))
					setCancelled(true);

				if (ph == context.getSession().getSpectrum ().getPh ().getValue())
					setCancelled(true);
			}
			
			if ( !isCancelled())
			{
				// The selection is saved before the command and restored after it, so the user's
				// selected clusters survive the pH change.
				Set<ClusterId> savedClusterIds = profSession.saveSelection();
				
				double phError = profSession.getSpectrum ().getPhError();
				// The existing pH error is passed for both the old and the new value, so only the
				// pH value itself changes.
				PhChangeCommand command = PhChangeCommand.create(context, 
						currentPh, phError,
						ph,        phError);
				
				context.execute(command);
				profSession.restoreSelection(savedClusterIds);
			}				
		}
		finally
		{
			context.getSession ().unlock (lockActionName);
		}
	}
	
	
	
	

	//++
	// Utility Functions
	//--

    public static double solvePh (Spectrum spectrum, Compound compound, int clusterId, double ppmPosition)
    {
        // Moves the given spectrum and compound to each trial pH as a side effect. Callers pass
        // copies so that session objects are not changed.
        double minPpmDelta = Double.POSITIVE_INFINITY;

        double ph = 0.0;
        double solvedpH = 0.0;

        // The first pass covers the compound's whole valid pH range in steps of 0.1.
        Range curLimits = compound.getValidPhRange();
        double min = curLimits.getLower();
        double max = curLimits.getUpper();
        double incrementalSize=0.1;
        double ppmDelta = 0.0;

        // do initial limits scan with incrementalSize=0.1
        do 
        {
        	for (ph = min; ph <= max; ph += incrementalSize) 
        	{
        		spectrum.setPh (new PhaseParameter (ph));
        		compound.applySpectrum (spectrum);
        		// The distance between the cluster's computed position at this trial pH and the
        		// target ppm. The smallest distance wins, and on ties the earlier, lower pH is
        		// kept.
        		ppmDelta = Math.abs (ppmPosition - compound.getClusterPosition(clusterId));
        		if (ppmDelta < minPpmDelta) 
        		{
        			minPpmDelta = ppmDelta;
        			solvedpH = ph;
        		}
        	}
        	
        	// define limits around solvedpH (+/- incrementalSize/2) for next range of scan
        	min = solvedpH-incrementalSize/2;
        	// Narrows the window to half a step either side of the best pH. For example, a best of
        	// 6.8 gives a next scan of 6.75 to 6.85.
        	max = solvedpH+incrementalSize/2;
        	// Dividing by ten gives 0.01 for the second pass. After that the step falls below 0.01
        	// and the loop ends.
        	incrementalSize/=10;
          }
          while (incrementalSize >= 0.01); // while resolution to ph to 2 digits

        // Returns 0.0 if the valid range is empty, because no trial pH is ever scanned.
        return solvedpH;
    }

	
	private class PhToolDialog extends BaseDialog
	{
		public PhToolDialog (Double value)
		{
			super (context.getOwnerWindow(), "pH Tool", null, true, true);
			
			this.value = value;
		}

		
		//++
		// BaseDialog Protocol
		//--
		
		@Override
		protected Region createContent ()
		{	
			// The field accepts values from 0 to 14.
			NumericRange valueRange = NumericRange.of (0.0, 14.0, 2, 3);
			newPh = new NumberField (valueRange);
			double currentPh = context.getSession ().getSpectrum ().getPh ().getValue();
			// Falls back to the current pH when the proposed value is NaN.
			if (Double.isNaN (value.doubleValue ()))
				value= currentPh;

			newPh.setValue (value);  //pH value holding suggested value
			newPh.setPrefColumnCount (3);
	
			HBox newPhBox = new HBox (Spacing.scale (0.5),
								new Label ("Change pH from " + String.format("%.2f",currentPh) + "  to:"),
								newPh);
			newPhBox.setAlignment (Pos.BASELINE_LEFT);
			newPhBox.setPadding (new Insets (Spacing.scale (0.5), Spacing.scale (0.5), 0, Spacing.scale (12)));
	
			ClusterModel clusterModel = context.getSession ().getClusterModel ();
			assert clusterModel != null;
			
			// Shows the ranked lines or the no-suggestions marker built in run(). The monospace
			// font keeps the padded columns aligned.
			TextArea pHGuess = new ReadOnlyTextArea(suggestions);
		    pHGuess.setFont(Font.font ("monospace", Font.getDefault().getSize()*Spacing.fontScale));
		    pHGuess.setFocusTraversable(false);
		    pHGuess.setEditable(false);
            
		    // let the text area grow to the available height
		    pHGuess.setMaxHeight (Double.MAX_VALUE); 
		    pHGuess.setMinWidth (850.0); //set minimum width to avoid excess scrolling
	
		    VBox.setVgrow (pHGuess, Priority.ALWAYS);
		    VBox displaySelection = new VBox(Spacing.scale (0.5),
						    new Label("Proposed pH according to the current  peak cluster positions:"), 
						    pHGuess, newPhBox);
	
			attachListener();
			refreshStatus ();
			
			return displaySelection;
		}
	
		@Override
		protected void onClose ()
		{
			detachListener ();
			
			super.onClose ();
		}
		
		@Override
		protected void onButtonPressed (ButtonBase button)
		{
			if (button == getOkButton())
			{
					// The result is a boxed Double, which run() unboxes to a double.
					setResult(newPh.getValue().doubleValue());
					setCancelled (false);
					
			}
			else
			{
				setResult (null);
				setCancelled (true);
			}
		}
	
		
		//++
		// Utility Functions
		//--
		
		private void attachListener ()
		{
			listener = (observable, oldValue, newValue) -> refreshStatus ();
			newPh.textProperty ().addListener (listener);
		}
		
		private void detachListener ()
		{
			newPh.textProperty ().removeListener (listener);
		}
		
		private void refreshStatus ()
		{
			Number value = newPh.getValue ();
	
			boolean newPhIsValid  = (value != null);
			if (newPhIsValid)
			{				
				// An exact match with the spectrum's pH counts as no change. It shows a warning
				// and disables OK, matching the check in run().
				if (value.doubleValue () == context.getSession().getSpectrum ().getPh ().getValue())	// no change
				{
					newPhIsValid = false;
	
					getValidationPanel().show (
							"Keeping the pH value the same will have no effect", MessageType.WARN);
				}
				else
					getValidationPanel ().clear ();
			}
			else
			{
				String message = newPh.getErrorMessage (false);
				getValidationPanel ().show (message, MessageType.ERR);
			}
			
			// OK is enabled only for a parsed value that differs from the current pH.
			getOkButton().setDisable (!newPhIsValid);
		}
		
		private NumberField newPh;
		private ChangeListener listener;
		private Number value;
	}

	
	/**
	 * Builds one line per pH-dependent cluster, keyed by {ppm change over ±0.1 pH around bestPh,
	 * solved pH}. Works on copies of the spectrum and the compounds, so the session's objects keep
	 * their state.
	 */
	public static SortedMap<Double[], String> buildSuggestions (Set<ClusterEntry> clusterEntrySet,
			ClusterSet clusterSet, Spectrum spectrum, double bestPh)	
	{
		//sort by descending ppm change, then by descending pH, so that clusters with the same change keep a line each
		TreeMap<Double[], String> sortedMap = new TreeMap<Double[], String> ( (new Comparator<Double[]>() {
		    @Override
		    public int compare(Double[] o1, Double[] o2) {
		    	// Sorts in descending order of change, then descending pH. Two entries with the
		    	// same change and the same pH share a key, so the later line replaces the earlier
		    	// one.
		    	int byChange = o2[0].compareTo(o1[0]);
		    	return byChange != 0 ? byChange : o2[1].compareTo(o1[1]);
		    }
		}));
		// One copy is shared by all entries. solvePh and the ±0.1 evaluations change its pH in
		// turn.
		Spectrum testSpectrum = new Spectrum(spectrum);
		clusterEntrySet.forEach ((entry) ->
		{
			int clusterId = entry.getIndex ();
			Compound compound = clusterSet.getCompound (entry.getClusterId ());
			if (compound == null)
				return;
			// Only clusters whose first peak depends on pH are listed. All others are skipped
			// silently.
			if (compound.getPeak (clusterId, 0).getDependencies().contains ("ph"))
			{
				Compound testcompound = new Compound(compound);
				testcompound.applySpectrum(testSpectrum);
				testcompound.setClusterModel(null);
				
				// Read from the original compound, so the target is the cluster's current fitted
				// position rather than a position from the copy.
				double ppmPosition = compound.getClusterPosition (clusterId);
				// find the pH at which the cluster sits at its current position
				double pH = PhSuggestionAction.solvePh (testSpectrum, testcompound, clusterId, ppmPosition);

				// The position is sampled at 0.1 below and 0.1 above the best pH. For example,
				// positions of 3.020 and 3.045 give a change of 0.025 ppm.
				testSpectrum.setPh(new PhaseParameter(bestPh-0.10));
				testcompound.applySpectrum(testSpectrum);
				double ppmRange = testcompound.getClusterPosition (clusterId);
				testSpectrum.setPh(new PhaseParameter(bestPh+0.10));
				testcompound.applySpectrum(testSpectrum);
				
				// The absolute difference between the two sampled positions is the sort key and
				// the last column of the line.
				ppmRange = Math.abs(testcompound.getClusterPosition (clusterId)-ppmRange);
				double avgRate = Math.abs (ppmRange);
				sortedMap.put(new Double [] {avgRate, pH},  
					String.format("%-25s clusterID=%2s  bestpH= %.2f  valid pH Range:[%.2f,%.2f]  ∆ppm(±0.1 pH)= %.4f",
						RegionParser.pad (
						compound.getName(),22, true),
						clusterId,
						pH, 
						compound.getValidPhRange().getLower(), compound.getValidPhRange().getUpper(),
						avgRate
						));
			}
		});
		
		return sortedMap;
	}
	
	
	//++
	// Utility Functions
	//--
	// scan the pH from coarse to fine steps and keep the pH with the smallest weighted squared position error
	public static double findBestPh(Set<ClusterEntry> clusterEntrySet, ClusterSet clusterSet, 
			Spectrum spectrum, ClusterModel clusterModel)
	{
		double bestph = 0.0;
		double pHMin, pHMax;
		// The search is fixed to pH 4 to 9, whatever the spectrum's current value.
		Range pHRange = new Range(4.0,9.0);
		double [] incrementalSteps = { 0.1, 0.01};

		pHMin = pHRange.getLower();
		pHMax = pHRange.getUpper();

		double bestError = Double.POSITIVE_INFINITY;
		double totalError; 
		// This starting value is kept when no pH gives a positive total error, for example when no
		// entry qualifies.
		bestph = spectrum.getPh().getValue();
		double delta;
		double baseDeltaPpm;

		  // initial coarse
		  for (int resolution=0; resolution < incrementalSteps.length; resolution++)
		  {
		        totalError = 0.0;
		        // The first pass steps by 0.1 across 4 to 9. The second steps by 0.01 across a
		        // window 0.1 wide centred on the first pass's best pH.
		        for (double ph = pHMin; ph <= pHMax; ph += incrementalSteps[resolution])
		        {
		        	for (ClusterEntry entry : clusterEntrySet)
		        	{
				      int clusterId = entry.getIndex();
				      Compound compound = clusterSet.getCompound(entry.getClusterId());
		        	  
					  // Compounds are also skipped within 0.2 of either end of their valid range.
					  // For example, a range of 6 to 8 is used only for 6.2 < pH < 7.8, depending
					  // on the Range bounds.
					  if ( compound == null ) continue;
					  //only process compounds valid at this pH, at least 0.2 inside their valid pH range
					  if (new Range(compound.getValidPhRange().getLower()+0.2d, 
							  compound.getValidPhRange().getUpper()-0.2d).contains(ph))
						  
					  {	        	  
			        	  if (compound.getPeak (clusterId, 0).getDependencies().contains ("ph")) 
			        	  {
			        		  // use the middle peak of the cluster
			        		  double ppmPosition = compound.getClusterPosition(clusterId);  
			        		  // Subtracting the fitted phase for this entry gives the cluster
			        		  // centre without that offset.
			        		  double ppmCenter = ppmPosition - clusterModel.getPhase(entry).value();
			        		  // Peak index floor(count / 2). For example, a cluster of 3 peaks
			        		  // uses index 1, and a cluster of 4 uses index 2.
			        		  double middlePeak = Math.floor (compound.getPeakCount(clusterId)*0.50);			        		  

			        		  try
			        		  {
			        			  // The offset between the observed centre and the middle peak's
			        			  // model position at the spectrum's current pH.
			        			  baseDeltaPpm = ppmCenter-compound.getPeak (clusterId,(int)middlePeak).evaluate("ph", spectrum.getPh().getValue());
			        			  // The predicted position at trial pH, made from the middle
			        			  // peak's model value at that pH plus the offset found above.
			        			  delta = baseDeltaPpm+compound.getPeak (clusterId,(int)middlePeak).evaluate("ph", ph);
			        			  double deltaBelow =   baseDeltaPpm+compound.getPeak (clusterId,(int)middlePeak).evaluate("ph", ph-0.1d);			        					        		 
			        			  // How far the middle peak moves between ph - 0.1 and ph + 0.1.
			        			  // It weights the error, so clusters that move more with pH count
			        			  // for more.
			        			  double deltaDown =   Math.abs(baseDeltaPpm+compound.getPeak (clusterId,(int)middlePeak).evaluate("ph", ph+0.1d)-deltaBelow);					        		  
						    	  if ( deltaDown >= 0.001)
						    	  {    
				        			  // Squared error times sensitivity. Clusters that move less
				        			  // than 0.001 ppm over the interval add nothing.
				        			  totalError += Math.pow(ppmPosition-delta,2)*deltaDown;
						    	  }
			        		  }
			        		  catch (EvaluationException noCluster)
			        		  {
			        		  } 
			        	  }
					  }
		        	}
		        	// A total of zero does not count as a best, so a pH where no cluster
		        	// contributes cannot win.
		        	if ( totalError < bestError && totalError > 0.0) 
		        	{
		   			bestError = totalError;
		   			bestph = ph;
		        	}
		        	totalError = 0.0;
		        }
				// For example, a coarse best of 7.3 gives a fine scan from 7.25 to 7.35.
				pHMin = bestph- incrementalSteps[resolution]/2.0d;
				pHMax = pHMin+incrementalSteps[resolution];
		  }
		  // round to two decimals
		    bestph =Math.round(bestph*100.0)/100.0;
		        		      
		// The result is rounded to two decimals, matching the 0.01 resolution of the fine pass.
		return bestph;
	}
}
