package bratenia.ccma.application.research;

import bratenia.ccma.core.model.compound.ClusterPeak;
import bratenia.ccma.core.model.compound.CompoundDefinition;
import bratenia.utils.expression.Expression;

import java.util.UUID;

public class SpectrumSimulator {
    /**
     * Given a compound and 2 frequencies, simulates the compound at the new field strength: each peak is moved
     * relative to its cluster's weighted mean position, and the cluster windows are shifted by the resulting change
     * of the cluster position.
     *
     * @param inputSoD Compound to be simulated and overwritten
     * @param source Original spectrometer frequency, in MHz
     * @param target Target spectrometer frequency, in MHz
     */
    public static void simulateSpectrum(CompoundDefinition inputSoD, double source, double target) {
        double frqRatio = source / target;
        for(int i = 0; i < inputSoD.getClusterCount(); i++) {
            double mean = SpectrumUtils.weightedMeanPpm(inputSoD, i);
            double fnPristineCpnd = inputSoD.getClusterPpm(i);
            for(int j = 0; j < ((ClusterPeak) inputSoD).getPeakCount(i); j++) {
                double fnPditn = inputSoD.getPeakPpm(i, j);
                Double xPditn = mean + frqRatio * (fnPditn - mean);
                Double deltaX = xPditn - fnPditn;
                inputSoD.setPeakPpmExpression(i, j, Expression.parse(((ClusterPeak) inputSoD).getPeak(i, j).toString() + " + " + Double.toString(deltaX)));
            }
            Double deltaCpndPpm = inputSoD.getClusterPpm(i) - fnPristineCpnd;
            inputSoD.setLowerWindowExpression(i, Expression.parse(inputSoD.getLowerWindowExpression(i).toString() + " + " + Double.toString(deltaCpndPpm)));
            inputSoD.setUpperWindowExpression(i, Expression.parse(inputSoD.getUpperWindowExpression(i).toString() + " + " + Double.toString(deltaCpndPpm)));
        }

        inputSoD.setFrequency(target);

        inputSoD.setId(UUID.randomUUID());
        String previousCpndDesc = inputSoD.getComment();
        String newCpndDesc = "Automatically simulated at " + target + " MHz from an experimental spectrum at "
            + source + "MHz\n" + previousCpndDesc;
        inputSoD.setComment(newCpndDesc);
    }

}
