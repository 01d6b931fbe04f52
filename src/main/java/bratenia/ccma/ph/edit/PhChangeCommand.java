/*
 * Applies a pH change to either a processor session or a batch profiling session as an undoable
 * task. run adjusts the cluster model for the new pH through PhAdjuster when needed, stores the
 * new pH and its error on the spectrum, and marks the session modified. create builds the forward
 * command with menu labels naming both readings. inverse returns a command with start and end
 * swapped that reuses those labels, so undoing runs the same code towards the starting reading.
 */
package bratenia.ccma.ph.edit;

import bratenia.ccma.core.calc.PhAdjuster;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.units.PhReading;
import bratenia.ccma.core.units.PhaseParameter;
import bratenia.ccma.processor.ProcessorContext;
import bratenia.ccma.processor.session.ProcessorSession;
import bratenia.ccma.profiler2.session.ProfileSession;
import bratenia.utils.command.Command;
import bratenia.utils.task.Task;

import com.google.common.base.Preconditions;

/**
 * Handles undo and redo of pH change.
 */
public final class PhChangeCommand extends Task {

    /* FIELDS */
    private PhReading startPh;
    /**
     * run applies only endPh; startPh matters to inverse, which makes it the reading to apply.
     */
    private PhReading endPh;
    /**
     * Either a ProcessorContext or a profiler2 BatchContext; run chooses which session to read and
     * update by this type.
     */
    private Object target;
    
    
    /* METHODS */
    public static PhChangeCommand create (Object target, double startPhValue, double startPhErr,
            double endPhValue, double endPhErr) {

        PhReading startPh = new PhReading(new PhaseParameter(startPhValue), startPhErr);
        PhReading endPh = new PhReading(new PhaseParameter(endPhValue), endPhErr);

        // Commands built here pass false as the auto flag; only inverse derives it from isUndo().
        PhChangeCommand command = new PhChangeCommand(target, startPh, endPh, false);
        command.setUndoMenuName("Undo pH change from "  + startPh.getPh().getValue() + "\u00b1" + startPh.getError() +
                " to " + endPh.getPh().getValue() + "\u00b1" + endPh.getError());
        command.setRedoMenuName("Redo pH change from " + startPh.getPh().getValue() + "\u00b1" + startPh.getError() +
                " to " + endPh.getPh().getValue() + "\u00b1" + endPh.getError());
        
        return command;
    }


    /**
     * Constructor.
     */
    private PhChangeCommand (Object target, PhReading startPh, PhReading endPh, boolean auto) {
        super(false, true, auto);
        Preconditions.checkNotNull(target);
        this.target = target;
        this.startPh = startPh;
        this.endPh = endPh;
    }


    @Override
    public void run () {
        super.run();

        ClusterModel clusterModel = null;
        ProfileSession session = null;
        ProcessorSession process = null;
        Spectrum spectrum = null;

        if (!isCancelled()) {
            if (target instanceof ProcessorContext) {
                process = ((ProcessorContext) target).getSession();
                clusterModel = process.getClusterModel();
                spectrum = process.getSpectrum();
            } else if (target instanceof bratenia.ccma.profiler2.BatchContext) {
                session = ((bratenia.ccma.profiler2.BatchContext) target).getSession();
                clusterModel = session.getClusterModel();
                spectrum = session.getSpectrum();
            }

            double setPh = endPh.getPh().getValue();
            double setPhErr = endPh.getError();
            // The spectrum's pH is read before setPh below, so the test that follows sees the old
            // value; setting the pH first would make setPh != spcPh always false.
            double spcPh = spectrum.getPh().getValue();
            double deltaPh = PhAdjuster.delta(spectrum, setPh);
            ClusterModel model = clusterModel;

            // The model is adjusted when the adjuster reports a shift or the stored pH differs,
            // and only then is the adjusted model written back to the matching session.
            if (deltaPh != 0.0 || setPh != spcPh) {
                model = PhAdjuster.adjust(spectrum, clusterModel, setPh, deltaPh);

                if (target instanceof bratenia.ccma.profiler2.BatchContext) {
                    session.setClusterModel(model);
                } else if (target instanceof ProcessorContext) {
                    process.setClusterModel(model);
                }
            }

            // Setting pH value
            spectrum.setPh(new PhaseParameter(setPh));
            spectrum.setPhError(setPhErr);

            // Only the batch session gets clustersChanged; both kinds of session are marked
            // modified.
            if (target instanceof bratenia.ccma.profiler2.BatchContext) {
                session.clustersChanged();
                session.setModified(true);
            } else if (target instanceof ProcessorContext) {
                process.setModified(true);
            }
        }
    }


    @Override
    public Command inverse () {
        // Swapping the readings makes run apply startPh; the auto flag is the negation of isUndo()
        // on this command.
        PhChangeCommand command = new PhChangeCommand(target, endPh, startPh, !isUndo());
        command.setUndoMenuName(getUndoMenuName());
        command.setRedoMenuName(getRedoMenuName());
        return command;
    }

}
