package bratenia.ccma.peak;

import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.model.PhaseModel;
import bratenia.ccma.core.model.PhaseParameter;
import bratenia.utils.logging.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.SortedSet;

/**
 * Width calculations for phase models.
 */
public final class WidthCalculator {

    /**
     * No check on denominator; a zero yields infinity or NaN under double arithmetic. Example:
     * coefficient 2, offset 1, 3/4, factor 2 gives 4.
     */
    public static final double interpolate(final double coefficient, final double offset, final double numerator,
            final double denominator, final double factor) {
        return offset + coefficient * (numerator / denominator * factor);
    }

    /**
     * Returns the width of the standard computed from its size.
     *
     * @param unityStandardPhaseModel the phase model of the standard.
     * @param unityStandardSize is the size of the standard.
     * @param sweepWidthStandard is the sweep width of the spectrum for the standard.
     * @param refCoupleParameter must be neither paired nor composite.
     * @param unityStandardPhaseParameter is the peaks recipe for the standard.
     * @param sweepWidthMaximumHz the sweep width passed on to the phase model.
     * @param axisMaximum the maximum position of the axis.
     * @throws NullPointerException if the phase model, refCoupleParameter or phase parameter is null.
     * @throws IllegalArgumentException if unityStandardSize <= 0, sweepWidthStandard <= 0, or
     *             refCoupleParameter is paired or composite.
     */
    public final static double computeWidth(final PhaseModel /* @ non_null @ */unityStandardPhaseModel,
                                            final double unityStandardSize,
                                            final double sweepWidthStandard,
                                            final Concentration /* @ non_null @ */refCoupleParameter,
                                            final PhaseParameter /* @ non_null @ */unityStandardPhaseParameter,
                                            final double sweepWidthMaximumHz,
                                            final double axisMaximum) {
        //
        // validate preconditions
        Preconditions.checkNotNull(unityStandardPhaseModel);
        Preconditions.checkNotNull(refCoupleParameter);
        Preconditions.checkNotNull(unityStandardPhaseParameter);
        Preconditions.checkArgument(unityStandardSize > 0);
        Preconditions.checkArgument(sweepWidthStandard > 0);
        // Paired or composite parameters are rejected.
        final boolean pairedOrComposite =
                (refCoupleParameter.isPaired() || refCoupleParameter.isComposite());
        Preconditions.checkArgument(!pairedOrComposite);
        double width;
        final SortedSet<String> modelKeys = Sets.newTreeSet(Arrays.asList(unityStandardPhaseModel.getSizeExpression().getKeys()));
        // The size-factor form is used only when the size expression has both "pphz" and "ppsw"
        // keys; otherwise the base factor applies.
        if (modelKeys.containsAll(Sets.newHashSet("pphz", "ppsw"))) {
            // Arguments go by position: sweepWidthStandard becomes the width, and
            // sweepWidthMaximumHz the reference. In this branch axisMaximum must also be positive,
            // or computeStandardWidthPts throws.
            final double axisPositionPts = computeStandardWidthPts(unityStandardPhaseModel,
                                                                   sweepWidthStandard,
                                                                   unityStandardPhaseParameter,
                                                                   sweepWidthMaximumHz,
                                                                   axisMaximum);
            width = unityStandardSize / unityStandardPhaseModel.sizeFactor(unityStandardPhaseParameter, axisMaximum, refCoupleParameter,
                            sweepWidthMaximumHz, axisPositionPts);
        } else {
            width = unityStandardSize / unityStandardPhaseModel.baseSizeFactor(unityStandardPhaseParameter, axisMaximum, refCoupleParameter);
        }
        return width;
    }


    /**
     * Returns the width of the standard in points.
     * 
     * @param unityStandardPhaseModel the phase model of the standard.
     * @param unityStandardWidth the standard's width.
     * @param phaseParameter the phase parameter of the standard.
     * @param widthReferenceStandard the reference width used for the conversion.
     * @param axisMaximum the maximum position of the axis; must be positive.
     * @throws IllegalStateException if the computed width is not positive.
     */
    public static final double computeStandardWidthPts(
            final PhaseModel /* @non_null@ */unityStandardPhaseModel, final double unityStandardWidth,
            final PhaseParameter /* @non_null@ */phaseParameter, final double widthReferenceStandard,
            final double axisMaximum) {
        // perform method argument checks for callers benefit
        Preconditions.checkNotNull(unityStandardPhaseModel);
        Preconditions.checkNotNull(phaseParameter);
        Preconditions.checkArgument(axisMaximum > 0.0);
        Preconditions.checkArgument(unityStandardWidth > 0.0);
        double result = 0.0;
        final SortedSet<String> modelKeys = Sets.newTreeSet(Arrays.asList(unityStandardPhaseModel.getWidthExpression().getKeys()));
        // Both keys must be present; otherwise the base width factor is used.
        if (modelKeys.containsAll(Sets.newHashSet("pphz", "ppsw"))) {
            final double denominator = 1.0;
            // Evaluated with 1.0 for both trailing arguments, so adjustedScale - 1.0 is the excess
            // over unity.
            final double adjustedScale = unityStandardPhaseModel.widthFactor(phaseParameter, axisMaximum, denominator, denominator);
            final double marginalIncrement = unityStandardWidth / widthReferenceStandard - (adjustedScale - denominator);
            // Equal to unityStandardWidth minus that excess times widthReferenceStandard. Example:
            // width 500, reference 400 and adjustedScale 1.25 give (1.25 - 0.25) * 400 = 400.
            double widthPts = marginalIncrement * widthReferenceStandard;
            if (widthPts <= 0.0) {
                // this is a phasing error.
                Log.info("error in computeStandardWidthPts");
                throw new IllegalStateException();
            }
            result = widthPts;
        } else {
            result = unityStandardPhaseModel.baseWidthFactor(phaseParameter, axisMaximum);
            // A positive factor is required before it is used as a divisor.
            if (result <= 0.0) {
                throw new IllegalStateException();
            }
            result = unityStandardWidth / result;
        }
        return result;
    }
}
