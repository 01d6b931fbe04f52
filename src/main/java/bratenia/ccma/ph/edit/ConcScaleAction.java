/*
 * Lets the user pick one factor for scaling the concentrations of the selected clusters and
 * applies it as a single command. The session is locked while the task runs. The modal dialog
 * checks the typed factor against an upper limit: the concentration ceiling divided by the largest
 * concentration among the selected clusters. The dialog returns the factor as a Double. The task
 * then rejects values that would do nothing or are out of range before it builds and executes the
 * command.
 */
package bratenia.ccma.ph.edit;

import bratenia.ccma.core.ui.dialog.base.BaseDialog;
import bratenia.ccma.common.ui.controls.fields.NumberField;
import bratenia.ccma.common.ui.components.ValidationPanel.MessageType;
import bratenia.ccma.core.ui.layout.Spacing;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.ConcentrationUnit;
import bratenia.ccma.application.AppConfig;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.Messages;
import bratenia.ccma.profiler2.session.ProfileSession;
import bratenia.utils.task.Task;

import com.google.common.base.Preconditions;

import java.text.NumberFormat;
import java.util.Iterator;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

public final  class ConcScaleAction extends Task 
{
	/**
	 * Upper bound of the allowed concentration range. Dividing it by the largest selected
	 * concentration gives the highest permitted factor, and it also appears in the too-high status
	 * message.
	 */
	private static final double maxConc  = Concentration.LIMITS.getUpper();
	
	private final BatchContext context;
	
	public ConcScaleAction (BatchContext context)
	{
		super (false, false);
		Preconditions.checkNotNull (context);
		
		this.context = context;
	}

	
	//++
	// Task Protocol
	//--
	
	@Override
	public void run ()
	{
		super.run ();
		
		// The class name is used as the lock key, so unlock in the finally block must get exactly
		// the same string.
		String lockActionName = getClass().getName ();
		context.getSession ().lock (lockActionName);
		try
		{
		    double factor = -1.0;

	    	BaseDialog dialog = new ConcScaleDialog ().showAndWait ();

			if (dialog.isCancelled ())
				setCancelled(true);
			else
			{
				factor = (Double)dialog.getResult ();
				// A neutral factor of 1.0, a negative value, positive infinity or NaN ends the
				// task as cancelled, so no command is created for them.
				if (factor == 1.0 || (factor < 0.0) || factor == Double.POSITIVE_INFINITY ||
						Double.isNaN(factor)) 
					setCancelled(true);
			}
			
			if ( !isCancelled())
			{
				ConcScaleCommand command = ConcScaleCommand.create (context, factor);
				context.execute (command);
			}
		}
		finally
		{
			// Runs on every path, including exceptions from the dialog or the command, so the
			// session is never left locked.
			context.getSession ().unlock (lockActionName);
		}
	}
	
	private class ConcScaleDialog extends BaseDialog
	{
		public ConcScaleDialog ()
		{
			super (context.getOwnerWindow(), Messages.adjustConcScaleDialogTitle$, null, true, true);
		}

		
		//++
		// BaseDialog Protocol
		//--
		
		@SuppressWarnings("boxing")
		@Override
		protected Region createContent ()
		{			
			// The configured range bounds what the field accepts. The factor limit worked out
			// below is checked separately in refreshStatus.
			factorField = new NumberField (AppConfig.concScaleRange);
			double defaultFactor = 1.1f;  //Concentration scaling, not ph
			
			factorField.setValue (defaultFactor);
			factorField.setPrefColumnCount (7);
	
			HBox factorBox = new HBox (Spacing.scale (0.5),
							new Label (Messages.adjustConcScaleDialogText$),
							factorField);
			factorBox.setAlignment (Pos.BASELINE_LEFT);
			factorBox.setPadding (new Insets (Spacing.scale (0.5), Spacing.scale (2.0), 0,
											Spacing.scale (2.0)));
			
			ProfileSession ctx = context.getSession ();
			ClusterModel clusterModel = ctx.getClusterModel ();
			// Starts from negative infinity, so with no selected clusters the value stays
			// non-positive and the configured maximum is kept.
			assert clusterModel != null;
			
			// the largest concentration of the selected clusters limits the scale factor
			double maxOfLargestConcentrations = Double.NEGATIVE_INFINITY;
			Iterator<ClusterId> iter = ctx.getSelectedClusterIds ().iterator ();
			while (iter.hasNext ())
			{
				ClusterId clusterId = iter.next();
				maxOfLargestConcentrations = Math.max(
						clusterModel.getConcentration (clusterId).value (),
						maxOfLargestConcentrations);
				
			}
			
			// For example, with a ceiling of 100 and a largest selected concentration of 25, any
			// factor above 4 is reported as too high. A non-positive maximum would give a negative
			// or infinite limit, so it is skipped.
			if (maxOfLargestConcentrations > 0.0)
				maxValue = maxConc / maxOfLargestConcentrations;
			// The listener must be attached before the first refresh so that later edits keep the
			// status and the OK button in step.
			attachListener();
	
			// Sets the initial message and button state for the default factor before the user
			// types anything.
			refreshStatus ();
			
			return factorBox;
		}
	
		@Override
		protected void onClose ()
		{
			detachListener ();
			
			super.onClose ();
		}
		
		@SuppressWarnings("boxing")
		@Override
		protected void onButtonPressed (ButtonBase button)
		{
			// The factor is stored boxed as a Double, and run() casts the result back to Double.
			if (button == getOkButton())
			{
					setResult( factorField.getValue().doubleValue() );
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
			// Fires on every text change, so the checks run on each keystroke rather than only on
			// commit.
			listener = (observable, oldValue, newValue) -> refreshStatus ();
			factorField.textProperty ().addListener (listener);
		}
	
		private void detachListener ()
		{
			// Removes the same listener instance stored by attachListener, so it no longer fires
			// after the dialog closes.
			factorField.textProperty ().removeListener (listener);
		}
		
		@SuppressWarnings("boxing")
		private void refreshStatus ()
		{
			Number value = factorField.getValue ();
	
			boolean factorIsValid  = (value != null);
			if (factorIsValid)
			{				
				// Checked first, so a factor that is both too large and otherwise acceptable shows
				// the limit error.
				if (value.doubleValue () > maxValue)
				{
					String maxConcStr = formatter.format(maxConc) + " " + ConcentrationUnit.MMOL_PER_LITRE.getSymbol();	
					String statusMsg = Messages.printf(Messages.adjustConcScaleDialogTooHighStatusText$, maxConcStr);
					
					getValidationPanel().show (statusMsg, MessageType.ERR);
					factorIsValid = false;  
				}
				else if (value.doubleValue () == 1.0)	// no change
				{
					factorIsValid = false;
	
					getValidationPanel().show (
							Messages.adjustConcScaleDialogNeutralStatusText$, MessageType.ERR);
				}
				else
					getValidationPanel ().clear ();
			}
			else
			{
				// The value is null when the text does not parse or lies outside the field's
				// range, so the field's own error text is shown.
				String message = factorField.getErrorMessage (false);
				getValidationPanel ().show (message, MessageType.ERR);
			}
			
			// OK is enabled only for a parsed factor that is neither above the limit nor exactly
			// 1.0.
			getOkButton().setDisable
				   (!factorIsValid || value.doubleValue () == 1.0);
		}
		
		private NumberField factorField;
		/**
		 * The upper end of the configured scale range. createContent replaces it when the selected
		 * clusters have a positive largest concentration.
		 */
		private double maxValue = AppConfig.concScaleRange.getMax().doubleValue();
		private final NumberFormat formatter = AppConfig.numberFormats.createFormat();
		private ChangeListener listener;
	}
}
