package bratenia.ccma.application.research;

import bratenia.ccma.core.model.compound.CompoundDefinition;
import bratenia.utils.expression.Expression;

import java.util.UUID;

public class SpectrumSimulator {
    /**
     * Given a compound and 2 frequencies, simulates the compound at the new field strength: each peak is moved
     * relative to its cluster's weighted mean position, and the cluster windows are shifted by the resulting change
     * of the cluster position.
     *
     * @param compound Compound to be simulated and overwritten
     * @param source Original spectrometer frequency, in MHz
     * @param target Target spectrometer frequency, in MHz
     */
    public static void simulateSpectrum(CompoundDefinition compound, double source, double target) {
        // Splittings are fixed in Hz, so their ppm offsets scale by source/target. Going from 400
        // to 600 MHz gives 0.667, and a peak 0.03 ppm from the mean ends 0.02 ppm from it.
        double frqRatio = source / target;
        for(int i = 0; i < compound.getClusterCount(); i++) {
            double mean = SpectrumUtils.weightedMeanPpm(compound, i);
            double originalClusterPpm = compound.getClusterPpm(i);
            for(int j = 0; j < compound.getPeakCount(i); j++) {
                double peakPpm = compound.getPeakPpm(i, j);
                Double simulatedPpm = mean + frqRatio * (peakPpm - mean);
                Double deltaX = simulatedPpm - peakPpm;
                // The shift is appended to the existing expression text, so whatever the original
                // expression depends on is kept.
                compound.setPeakPpmExpression(i, j, Expression.parse(compound.getPeak(i, j).toString() + " + " + Double.toString(deltaX)));
            }
            // Read after the peak edits; the windows move by the difference from the position read
            // before them.
            Double deltaCpndPpm = compound.getClusterPpm(i) - originalClusterPpm;
            compound.setLowerWindowExpression(i, Expression.parse(compound.getLowerWindowExpression(i).toString() + " + " + Double.toString(deltaCpndPpm)));
            compound.setUpperWindowExpression(i, Expression.parse(compound.getUpperWindowExpression(i).toString() + " + " + Double.toString(deltaCpndPpm)));
        }

        compound.setFrequency(target);

        compound.setId(UUID.randomUUID());
        String previousCpndDesc = compound.getComment();
        String newCpndDesc = "Automatically simulated at " + target + " MHz from an experimental spectrum at "
            + source + "MHz\n" + previousCpndDesc;
        compound.setComment(newCpndDesc);
    }

}
