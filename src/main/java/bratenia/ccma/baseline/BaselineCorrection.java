/*
 * Fits a baseline under a spectrum and returns it as a Baseline made of breakpoints. There are
 * four methods: a straight line between the two end means, breakpoints fitted by local regression
 * on points not zero-flagged (CMX), an asymmetrically weighted Whittaker smoother, and an
 * iterative BXR penalized solve. A static initializer loads default breakpoint counts, lambdas and
 * window counts from Preferences into public static fields, and defaultParameters falls back to
 * the second of each when a parameter string lacks a key. findBaseline dispatches on the spec. A
 * spec carrying "breakPointsString" goes to restoreBaseline, which keeps the stored positions but
 * takes fresh y values from a recomputed baseline vector; otherwise the method for the type runs.
 * The Whittaker and BXR paths build a full-length vector and evenBreakPoints samples it at a fixed
 * stride; the CMX path samples raw intensities through localFitPoint.
 */
package bratenia.ccma.baseline;

import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.spectrum.effect.Baseline;
import bratenia.ccma.application.settings.Preferences;
import bratenia.ccma.peak.PeakAnalysis;
import bratenia.ccma.core.peak.settings.BaselineSettings.BaselineSpec;
import bratenia.ccma.core.peak.settings.BaselineSettings.BaselineType;
import bratenia.utils.RegionParser;
import bratenia.utils.Stopwatch2;
import bratenia.utils.logging.Log;
import bratenia.utils.math.NumUtil;
import bratenia.utils.range.IndexSet;
import bratenia.utils.range.Range;
import bratenia.utils.fx.UiThread;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Point2D;

import no.uib.cipr.matrix.DenseVector;
import no.uib.cipr.matrix.LowerSymmBandMatrix;
import no.uib.cipr.matrix.Vector;

import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.apache.commons.math3.util.MathArrays;

import static bratenia.ccma.core.peak.settings.BaselineSettings.BaselineType.BXR_SPLINE;
import static bratenia.ccma.core.peak.settings.BaselineSettings.BaselineType.CMX_SPLINE;
import static bratenia.ccma.core.peak.settings.BaselineSettings.BaselineType.LINEAR;
import static bratenia.ccma.core.peak.settings.BaselineSettings.BaselineType.WHITTAKER_SPLINE;
import static bratenia.ccma.core.units.Unit.HZ;
import static bratenia.ccma.core.units.Unit.PPM;
import static bratenia.ccma.core.units.Unit.PTS;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Baseline correction using spline, Whittaker and BXR approaches.
 */
public final class BaselineCorrection
{
    /**
     * Configured defaults: breakpoint counts and lambdas for BXR and Whittaker, and CMX spline windows
     */
    public static int whittakerBpCount0, whittakerBpCount1, whittakerBpCount2, whittakerBpCount3, whittakerBpCount4;
    /**
     * whittakerLambdaMin and whittakerLambdaMax come straight from the preference, while
     * whittakerLambdaMid is their geometric mean, computed in the static block and used by
     * defaultParameters.
     */
    public static double whittakerLambdaMin, whittakerLambdaMid, whittakerLambdaMax;
    /**
     * Index 1 of these counts is the default breakpoint multiplier that defaultParameters supplies
     * for BXR; findBaseline later scales it by the spectrum size.
     */
    public static int bxrBpCount0, bxrBpCount1, bxrBpCount2, bxrBpCount3, bxrBpCount4;
    /**
     * As with the Whittaker lambdas, Mid is derived from Min and Max rather than read from
     * preferences.
     */
    public static double bxrLambdaMin, bxrLambdaMid, bxrLambdaMax;
    /**
     * Index 1 is the default window count for CMX splines; windowBreakPoints divides the spectrum
     * length by the chosen count to get the window length in points.
     */
    public static int cmxSplineWindows0, cmxSplineWindows1, cmxSplineWindows2, cmxSplineWindows3, cmxSplineWindows4;

    /**
     * Sentinel returned by parseNumberField and lookupNumber when a value is absent or unparsable;
     * it is compared against both int and double results, and a configured value of exactly -1337
     * is indistinguishable from a missing one.
     */
    private static final int INVALID = -1337;

    /**
     * Runs once at class load, so preference changes made later do not reach these fields.
     */
    static
    {
        // Each value is one field of a colon-separated preference string, so "15:30:50:100:200"
        // yields 15, 30, 50, 100 and 200; intValue truncates any fractional part.
        final int cmxSplinePropWindows0 = parseNumberField("platform.bcfinder.cmxspline.bp.num.windows.values", 0).intValue();
        final int cmxSplinePropWindows1 = parseNumberField("platform.bcfinder.cmxspline.bp.num.windows.values", 1).intValue();
        final int cmxSplinePropWindows2 = parseNumberField("platform.bcfinder.cmxspline.bp.num.windows.values", 2).intValue();
        final int cmxSplinePropWindows3 = parseNumberField("platform.bcfinder.cmxspline.bp.num.windows.values", 3).intValue();
        final int cmxSplinePropWindows4 = parseNumberField("platform.bcfinder.cmxspline.bp.num.windows.values", 4).intValue();
        // Only the first three fields decide the fallback: if any of them fails, all five take the
        // built-in defaults; if they all parse, fields 3 and 4 are copied as returned, sentinel
        // included.
        if (INVALID == cmxSplinePropWindows0 || INVALID == cmxSplinePropWindows1 || INVALID == cmxSplinePropWindows2)
        {
            // revert to defaults
            cmxSplineWindows0 = 15;
            cmxSplineWindows1 = 30;
            cmxSplineWindows2 = 50;
            cmxSplineWindows3 = 100;
            cmxSplineWindows4 = 200;
        }
        else
        {
            cmxSplineWindows0 = cmxSplinePropWindows0;
            cmxSplineWindows1 = cmxSplinePropWindows1;
            cmxSplineWindows2 = cmxSplinePropWindows2;
            cmxSplineWindows3 = cmxSplinePropWindows3;
            cmxSplineWindows4 = cmxSplinePropWindows4;
        }

        // Same five-field colon format as the window counts, read from the Whittaker breakpoint
        // preference.
        final int whBpCount0 = parseNumberField("platform.bcfinder.whittaker.num.bp.values", 0).intValue();
        final int whBpCount1 = parseNumberField("platform.bcfinder.whittaker.num.bp.values", 1).intValue();
        final int whBpCount2 = parseNumberField("platform.bcfinder.whittaker.num.bp.values", 2).intValue();
        final int whBpCount3 = parseNumberField("platform.bcfinder.whittaker.num.bp.values", 3).intValue();
        final int whBpCount4 = parseNumberField("platform.bcfinder.whittaker.num.bp.values", 4).intValue();
        // Same three-field test as for the CMX windows: a failure in fields 0 to 2 restores all
        // five defaults.
        if (INVALID == whBpCount0 || INVALID == whBpCount1 || INVALID == whBpCount2)
        {
            // revert to defaults
            whittakerBpCount0 = 1;
            whittakerBpCount1 = 2;
            whittakerBpCount2 = 4;
            whittakerBpCount3 = 8;
            whittakerBpCount4 = 14;
        }
        else
        {
            whittakerBpCount0 = whBpCount0;
            whittakerBpCount1 = whBpCount1;
            whittakerBpCount2 = whBpCount2;
            whittakerBpCount3 = whBpCount3;
            whittakerBpCount4 = whBpCount4;
        }

        // Same pattern again for the BXR breakpoint counts.
        final int bxrCount0 = parseNumberField("platform.bcfinder.BXR.num.bp.values", 0).intValue();
        final int bxrCount1 = parseNumberField("platform.bcfinder.BXR.num.bp.values", 1).intValue();
        final int bxrCount2 = parseNumberField("platform.bcfinder.BXR.num.bp.values", 2).intValue();
        final int bxrCount3 = parseNumberField("platform.bcfinder.BXR.num.bp.values", 3).intValue();
        final int bxrCount4 = parseNumberField("platform.bcfinder.BXR.num.bp.values", 4).intValue();
        if (INVALID == bxrCount0 || INVALID == bxrCount1 || INVALID == bxrCount2)
        {
            // revert to defaults
            bxrBpCount0 = 1;
            bxrBpCount1 = 2;
            bxrBpCount2 = 4;
            bxrBpCount3 = 8;
            bxrBpCount4 = 14;
        }
        else
        {
            bxrBpCount0 = bxrCount0;
            bxrBpCount1 = bxrCount1;
            bxrBpCount2 = bxrCount2;
            bxrBpCount3 = bxrCount3;
            bxrBpCount4 = bxrCount4;
        }

        // Only two lambda fields are read, min and max; the middle value is derived from them.
        final double whLambda0 = parseNumberField("platform.bcfinder.whittaker.lambda.values", 0).doubleValue();
        final double whLambda1 = parseNumberField("platform.bcfinder.whittaker.lambda.values", 1).doubleValue();
        // If either bound fails to parse, all three lambdas revert to the built-in decade-spaced
        // defaults.
        if (INVALID == whLambda0 || INVALID == whLambda1)
        {
            // revert to defaults
            whittakerLambdaMin = 1e6;
            whittakerLambdaMid = 1e9;
            whittakerLambdaMax = 1e12;
        }
        else
        {
            whittakerLambdaMin = whLambda0;
            whittakerLambdaMax = whLambda1;
            // Midpoint on a log scale: with 1e6 and 1e12 the logs are 6 and 12, their midpoint is
            // 9, so Mid becomes 1e9, matching the default; a non-positive bound makes log10 return
            // NaN or -Infinity.
            whittakerLambdaMid = Math.pow(10, Math.log10(whLambda0) + (Math.log10(whLambda1) - Math.log10(whLambda0))/2);
        }

        final double bxrLambda0 = parseNumberField("platform.bcfinder.BXR.lambda.values", 0).doubleValue();
        final double bxrLambda1 = parseNumberField("platform.bcfinder.BXR.lambda.values", 1).doubleValue();
        if (INVALID == bxrLambda0 || INVALID == bxrLambda1)
        {
            // revert to defaults
            bxrLambdaMin = 1e-12;
            bxrLambdaMid = 1e-9;
            bxrLambdaMax = 1e-6;
        }
        else
        {
            bxrLambdaMin = bxrLambda0;
            bxrLambdaMax = bxrLambda1;
            // Same log-midpoint rule: 1e-12 and 1e-6 give exponents -12 and -6, so Mid becomes
            // 1e-9.
            bxrLambdaMid = Math.pow(10, Math.log10(bxrLambda0) + (Math.log10(bxrLambda1) - Math.log10(bxrLambda0))/2);
        }
    }

    /**
     * @param m non-null map of strings to values
     * @return nicely formatted String containing all keys and values in the
     * passed-in map
     */
    public static String formatMap(Map m)
    {
        // Builds "k1:v1,k2:v2", the shape lookupNumber parses back; an empty map gives an empty
        // string, keys must be Strings because of the cast, and every value must be non-null for
        // toString.
        String text = "";
        for (Object o : m.entrySet())
        {
            Map.Entry me = (Map.Entry)o;
            if (!text.isEmpty()) text += ",";
            text += (String)me.getKey() + ":" + me.getValue().toString();
        }

        return text;
    }

    /**
     * @param type BaselineType
     * @return the default parameters for the given baseline type
     */
    public static final Map defaultParameters(BaselineType type, final String parameterString)
    {
        // For the three spline types, a value found in parameterString wins and a missing or
        // unparsable one falls back to the index-1 default; LINEAR and any other type give an
        // empty map.
        final Map result = new HashMap();
        switch (type)
        {
            case CMX_SPLINE:
                // The lookup returns a Double that is truncated here; e.g.
                // "spline.num.bp.windows:30" stores Integer 30, while an absent key stores
                // cmxSplineWindows1.
                final int numWindows = lookupNumber(parameterString, "spline.num.bp.windows").intValue();

                result.put("spline.num.bp.windows", (numWindows == INVALID)?cmxSplineWindows1 : numWindows);
                break;
            case WHITTAKER_SPLINE:
                final int numBp = lookupNumber(parameterString, "wh_spline.num.bp").intValue();
                result.put("wh_spline.num.bp", (numBp == INVALID)?whittakerBpCount1 : numBp);
                // The int sentinel widened to double, so the comparison below matches the Double
                // returned for a missing key; the ternary boxes lambdas as Double, which
                // restoreBaseline later unboxes with a cast.
                final double unknown = INVALID;
                final double lambda = lookupNumber(parameterString, "wh_spline.lambda").doubleValue();
                result.put("wh_spline.lambda", (lambda == unknown)?whittakerLambdaMid : lambda);
                break;
            case BXR_SPLINE:
                final int numBpBXR = lookupNumber(parameterString, "bxr_spline.num.bp").intValue();
                result.put("bxr_spline.num.bp", (numBpBXR == INVALID)?bxrBpCount1 : numBpBXR);
                final double unknownBXR = INVALID;
                final double lambdaBXR = lookupNumber(parameterString, "bxr_spline.lambda").doubleValue();
                result.put("bxr_spline.lambda", (lambdaBXR == unknownBXR)?bxrLambdaMid : lambdaBXR);
                break;
        }

        return result;
    }

    /**
     * Generate a nicely formatted text string containing x,y (ppm, intensity) values
     * for each break point
     * @param baseline non-null Baseline
     * @return nicely formatted string containing the break points
     */
    public static String formatBreakPoints(Baseline baseline, Spectrum spectrum)
    {
        // Output is "ppm,intensity:ppm,intensity", the exact format restoreBaseline parses, so the
        // two must change together.
        checkNotNull(baseline);
        checkNotNull(spectrum);

        final StringBuilder bpString = new StringBuilder();
        for (Point2D point : baseline)
        {
            // Baseline x values are in points and are converted to ppm so the string stays
            // meaningful for spectra with a different point count.
            bpString.append(spectrum.convert(PTS, PPM, point.getX()));
            bpString.append(',');
            bpString.append(point.getY());

            // Every pair is followed by a colon, and the final one is stripped off after the loop.
            bpString.append(':');
        }

        //remove last :
        return bpString.substring(0, bpString.length()-1);
    }

    /**
     * Compute or restore a baseline for a spectrum depending on the BaselineSpec and the presence of an initial breakpoints string.
     *
     * @param baselineSpec to use in the correction
     * @param spectrum to correct
     * @return a baseline or null if an issue is encountered
     */
    public static Baseline findBaseline(BaselineSpec baselineSpec, Spectrum spectrum)
    {
        Baseline retval = null;

        // A stored breakpoint string takes precedence over recomputation for every type, including
        // LINEAR.
        if (baselineSpec.getParameters().containsKey("breakPointsString"))
        {
            Log.info("in findFromAutoBC with predetermined breakpoints ");
            retval = BaselineCorrection.restoreBaseline(spectrum, baselineSpec, (String)baselineSpec.getParameters().get("breakPointsString"));
        }
        else
        {
            Log.info("in findFromAutoBC without predetermined breakpoints ");
            switch (baselineSpec.getType())
            {
                case CMX_SPLINE:
                    // The parameters map must hold the keys for its type, as produced by
                    // defaultParameters; a missing key makes the unboxing call fail.
                    final int windows =((Number)baselineSpec.getParameters().get("spline.num.bp.windows")).intValue();
                    retval = BaselineCorrection.cmxSplineBaseline(spectrum, windows);
                    break;
                case WHITTAKER_SPLINE:
                    final Number num = (Number)baselineSpec.getParameters().get("wh_spline.num.bp");
                    Log.info("numBp= "+ num.intValue());
                    final Number lambdaNum = (Number)baselineSpec.getParameters().get("wh_spline.lambda");
                    // The stored count is a multiplier on 0.4 % of the spectrum size: with 65536
                    // points, (int)(0.004*65536) = 262, so a count of 2 asks for 524 breakpoints;
                    // the spectrum needs at least 250 points for this product to be non-zero,
                    // because whittakerBaseline divides the size by it.
                    retval = BaselineCorrection.whittakerBaseline(spectrum, num.intValue() * (int) (0.004 * spectrum.getSize()), lambdaNum.doubleValue());
                    break;
                case BXR_SPLINE:
                    final Number numBxr = (Number)baselineSpec.getParameters().get("bxr_spline.num.bp");
                    Log.info("numBp= "+ numBxr.intValue());

                    final Number lambdaBxrNum = (Number)baselineSpec.getParameters().get("bxr_spline.lambda");
                    // Same scaling as the Whittaker case, and the same minimum spectrum size.
                    retval = BaselineCorrection.bxrBaseline(spectrum, numBxr.intValue() * (int) (0.004 * spectrum.getSize()), lambdaBxrNum.doubleValue());
                    break;
                // LINEAR uses no parameters; a type with no case here leaves the result null.
                case LINEAR:
                    retval = BaselineCorrection.linearBaseline(spectrum);
                    break;
            }
        }

        return retval;
    }

    /**
     * Compute a linear baseline through the averaged intensities at both ends
     * @param spectrum to use
     * @return two-point linear baseline
     */
    public static final Baseline linearBaseline(Spectrum spectrum)
    {
        checkNotNull(spectrum);
        checkNotNull(spectrum.getData());

        // The line joins the mean of the first window to the mean of the last, so it slopes
        // whenever the two ends differ.
        final double[] data = spectrum.getData();
        final int size = data.length;
        final int lastIndex = size-1;

        // The averaging window is a fixed 30 Hz converted to points, so its width in points
        // depends on the spectral resolution.
        final int windowSizePts = (int)spectrum.convertWidth(HZ, PTS, 30);
        final double yLeft = NumUtil.meanOfRange(data, 0, windowSizePts);
        // The right window ends at lastIndex and mirrors the left one.
        final double yRight = NumUtil.meanOfRange(data, lastIndex - windowSizePts, lastIndex);

        final Point2D pointLeft = new Point2D(0, yLeft);
        final Point2D pointRight = new Point2D(lastIndex, yRight);

        // Both points sit exactly on the first and last indices, so the line spans the whole
        // spectrum.
        final Baseline horizLine = new Baseline(new BaselineSpec(LINEAR), pointLeft, pointRight);
        assert horizLine.getPointCount() == 2;

        return horizLine;
    }

    /**
     * Compute auto-baseline correction with breakpoints found from the zero flags
     * @param spectrum to use
     * @param splineBufferWindow number of windows; 0 or less samples the whole spectrum
     * @return spline baseline
     */
    public static final Baseline cmxSplineBaseline(Spectrum spectrum, int splineBufferWindow)
    {
        // A non-positive window count selects regular sampling through collectBreakPoints; a
        // positive count selects the window scan with that many windows.
        final boolean useZeroFlags = splineBufferWindow <= 0;

        UiThread.check(false);
        checkNotNull(spectrum);
        checkNotNull(spectrum.getData());
        Log.info(RegionParser.header(" STARTING AUTO BASELINE CORRECTION "));
        final Stopwatch2 sw = new Stopwatch2();
        // One flag per data point; both breakpoint pickers fit lines only through points whose
        // flag is false.
        final boolean[] zeroFlags = ZeroFlagger.computeFlags(spectrum, true, false);

        final Point2D[] b;
        if (useZeroFlags)
        {
            b = collectBreakPoints(spectrum, zeroFlags);
        }
        else
        {
            b = windowBreakPoints(spectrum, zeroFlags, splineBufferWindow);
        }
        Log.info("Generated %d breakpoints in %.2f s\n", b.length, sw.elapsedSeconds());
        Log.info(RegionParser.header(null));

        final Map result = new HashMap();
        // The spec records the window count passed in, so restoring through findBaseline and
        // defaultParameters can reproduce the same mode.
        result.put("spline.num.bp.windows", splineBufferWindow);
        final BaselineSpec baselineSpec = new BaselineSpec(CMX_SPLINE,result);
        final Baseline baseline = new Baseline(baselineSpec, b);
        // Checked only when assertions are enabled; the baseline needs more than two points.
        assert baseline.getPointCount() > 2;

        return baseline;
    }

    /**
     * Compute Whittaker baseline correction with evenly spaced breakpoints
     * @param spectrum to use
     * @param numBreakPoints number of breakpoints over whole range
     * @param lambda smoothing parameter
     * @return baseline found with this algo
     */
    public static final Baseline whittakerBaseline(Spectrum spectrum, int numBreakPoints, double lambda)
    {
        Log.info("numBreakPoints= " + numBreakPoints);
        UiThread.check(false);
        checkNotNull(spectrum);
        checkNotNull(spectrum.getData());

        Log.info(RegionParser.header(" STARTING Whittaker AUTO BASELINE CORRECTION with lambda= "+lambda));
        // The smoothed vector has one value per data point and supplies the y values of the
        // breakpoints.
        final double[] baselineVector = whittakerSmooth(spectrum, lambda);
        // Stride between sampled points, e.g. 65536 / 524 = 125; numBreakPoints must be positive.
        final int jump = spectrum.getSize() /numBreakPoints;
        final Point2D[] b = evenBreakPoints(spectrum, baselineVector, jump);

        final Map result = new HashMap();
        // Divides by the same size factor that findBaseline multiplied in, e.g. 524 / 262 = 2, so
        // the spec stores the multiplier and a restore reproduces it; Math.max keeps the divisor
        // at least 1.
        result.put("wh_spline.num.bp", numBreakPoints / Math.max(1, (int) (0.004 * spectrum.getSize())));
        result.put("wh_spline.lambda", lambda);

        final BaselineSpec baselineSpec = new BaselineSpec(WHITTAKER_SPLINE,result);
        return new Baseline(baselineSpec, b);
    }

    /**
     * Restore a baseline previously created with the given breakpoints
     * @param spectrum to use
     * @param breakPointsString breakpoints as ppm,intensity pairs separated by ':'
     * @return restored baseline, or null if fewer than two breakpoints remain
     */
    public static final Baseline restoreBaseline(Spectrum spectrum, BaselineSpec baselineSpec, String breakPointsString)
    {
        UiThread.check(false);
        checkNotNull(spectrum);
        checkNotNull(spectrum.getData());

        // Chooses below which vector supplies the y values and whether end points are rebuilt.
        final BaselineType type = baselineSpec.getType();
        final double[] data = spectrum.getData();
        final int size = data.length;
        double[] baselineVector = null;

        // now create baseline, but we'll  need the baseline vector
        final List<Point2D> bpList = new ArrayList<>();
        boolean adjustEnds = false;
        double lambda = -1;
        // Covers the valid indices; stored points whose converted position falls outside it are
        // rejected.
        final Range range = new Range(0, size-1);

        // Each colon-separated item must be "ppm,intensity", e.g. "4.70,120.5:1.20,98" gives two
        // points; items without exactly two fields, or that fail to parse or convert, are dropped
        // without logging.
        for (String breakPoint: breakPointsString.split(":"))
        {
            final String[] subStr = breakPoint.trim().split(",");
            if (subStr.length == 2)
            {
                try
                {
                    final double xppm = Double.parseDouble(subStr[0]);
                    // Positions are kept in ppm in the string so that converting here fits them to
                    // the current spectrum's point grid.
                    final double xpts = spectrum.convert(PPM, PTS, xppm);
                    if (range.contains(xpts))
                    {
                        final double y = Double.parseDouble(subStr[1]);
                        final Point2D pt = new Point2D(xpts,y);
                        bpList.add(pt);
                    }
                    else
                    {
                        Log.info("rejected point "+xppm+" ppm at pts= "+xpts);
                    }
                }
                catch (Throwable ex)
                {
                    // ignore
                }
            }
        }

        Log.info("nb breakpoints after filtering= "+bpList.size());
        // A baseline needs at least two points; the null return passes straight through
        // findBaseline to its caller.
        if (bpList.size() < 2)
        {
            Log.info("Invalid previous baseline, ignoring.");
            return null;
        }

        // CMX and LINEAR read y values from the raw intensities, while Whittaker and BXR recompute
        // a smoothed vector with the stored lambda.
        switch (type)
        {
            case CMX_SPLINE:
                adjustEnds = true;
                baselineVector = data;
                break;
            case WHITTAKER_SPLINE:
                adjustEnds = true;
                // The lambda must be stored as a Double for this cast to succeed, as
                // defaultParameters and whittakerBaseline both store it.
                lambda = (double) baselineSpec.getParameters().get("wh_spline.lambda");
                Log.info(RegionParser.header(" calculating Whittaker AUTO BASELINE CORRECTION with preestablished breakpoints and lambda= "+lambda));
                baselineVector = whittakerSmooth(spectrum, lambda);
                break;
            case BXR_SPLINE:
                adjustEnds = true;
                lambda = (double) baselineSpec.getParameters().get("bxr_spline.lambda");
                Log.info(RegionParser.header(" calculating BXR AUTO BASELINE CORRECTION with preestablished breakpoints and lambda= "+lambda));
                // Recomputes the full BXR vector with the saved lambda; only the breakpoint
                // positions come from the string.
                baselineVector = computeBxrBaseline(spectrum, lambda);
                break;
            case LINEAR:
                adjustEnds = false;
                baselineVector = data;
                break;
            // LAST_BASELINE has no vector to draw from and is refused outright.
            case LAST_BASELINE:
                throw new IllegalStateException();

            default:
                break;
        }

        //updates the y value only, keep the x.
        for (int i=0; i< bpList.size(); i++)
        {
            // The x position is truncated to an index, and the stored intensity is replaced by the
            // vector value there, so only positions survive a restore.
            final double x = bpList.get(i).getX();
            final double y = baselineVector[(int)x];
            final Point2D newPoint = new Point2D(x, y);
            bpList.set(i, newPoint);
        }

        Log.info("----------------------------------------------------------");
        if (adjustEnds)
        {
            Log.info("before removing end points, # of points= "+bpList.size());

            //keep only points with 1<=x<=size-3, the end points are added again below
            bpList.removeIf(point -> (point.getX() < 1 || point.getX() > size-3));
        }
        // For LINEAR nothing is removed, so the count logged is the count after filtering.
        Log.info("after removal of end points, remaining # points= "+bpList.size());
        // Only the smoothed types get rebuilt end points, which mirror evenBreakPoints: one
        // averaged point at index 0 and two at size-2 and size-1 sharing the right-end mean.
        if (type ==WHITTAKER_SPLINE || type== BXR_SPLINE || type == CMX_SPLINE)
        {
            Log.info("adding extra breakpoints at both ends");
            final int windowSizePts = (int)spectrum.convertWidth(HZ, PTS, 30);
            Log.info("windowSizePts for averaging ="+windowSizePts);
            final double yLeft = NumUtil.meanOfRange(baselineVector, 0, windowSizePts);
            // The right averaging window ends at the last index and has the same 30 Hz width as
            // the left one.
            final double yRight = NumUtil.meanOfRange(baselineVector, size-1 - windowSizePts, size-1);
            bpList.add(new Point2D(0, yLeft));
            // Two points with equal y make the last segment flat; they are appended after the
            // interior points, not inserted in order.
            bpList.add(new Point2D(size-2, yRight));
            bpList.add(new Point2D(size-1, yRight));
        }

        Log.info("creating a new baseline with "+bpList.size()+" break pints");
        final Point2D b[] = bpList.toArray(new Point2D[bpList.size()]);
        return new Baseline(baselineSpec, b);
    }

    /**
     * Compute Baseline using the BXR approach
     * @param spectrum to use
     * @param numBreakPoints number of breakpoints over whole range
     * @param lambda smoothing parameter
     * @return baseline found with this algo
     */
    public static final Baseline bxrBaseline(Spectrum spectrum, int numBreakPoints, double lambda)
    {
        Log.info("numBreakPoints= " + numBreakPoints);
        UiThread.check(false);
        checkNotNull(spectrum);
        checkNotNull(spectrum.getData());

        Log.info(RegionParser.header(" STARTING BXR AUTO BASELINE CORRECTION with lambda= "+lambda));


        // Full-length BXR baseline vector, later sampled at a fixed stride exactly as on the
        // Whittaker path.
        final double[] baselineVector = computeBxrBaseline(spectrum, lambda);
        // Same stride rule as on the Whittaker path: numBreakPoints must be positive.
        final int jump = spectrum.getSize() /numBreakPoints;
        final Point2D[] b = evenBreakPoints(spectrum, baselineVector, jump);

        final Map result = new HashMap();
        // Stores the multiplier rather than the raw count, mirroring the scaling in findBaseline.
        result.put("bxr_spline.num.bp", numBreakPoints / Math.max(1, (int) (0.004 * spectrum.getSize())));
        result.put("bxr_spline.lambda", lambda);

        final BaselineSpec baselineSpec = new BaselineSpec(BXR_SPLINE,result);
        return new Baseline(baselineSpec, b);
    }

    /**
     * compute at roughly an even frequency the breakpoints based on baseline vector
     * @param spectrum to use
     * @param baselineVector previous vector
     * @param jump number of points to jump
     * @return newly found breakpoints
     */
    private static final Point2D[] evenBreakPoints(Spectrum spectrum, double[] baselineVector, int jump)
    {
        // Used only to report how long breakpoint generation took.
        final Stopwatch2 sw = new Stopwatch2();
        final int size = spectrum.getData().length;
        final int lastIndex = size-1;

        final List<Point2D> bpList =  Lists.newLinkedList();

        // Samples at jump, 2·jump, and so on. With 1000 points and a jump of 100 this gives 100 to
        // 900; the last one is then removed, leaving 100 to 800, and 0, 998 and 999 are appended.
        // jump must be positive, or the loop never advances.
        for (int i=jump; i<baselineVector.length; i=i+jump)
        {
            bpList.add(new Point2D(i, baselineVector[i]));
        }

        //the last point does not need to be there: remove it
        bpList.remove(bpList.size() - 1);

        // add one averaged point at the left end and two at the right end
        final int windowSizePts = (int)spectrum.convertWidth(HZ, PTS, 30);
        Log.info("windowSizePts for averaging ="+windowSizePts);
        // End values are window means of the smoothed vector rather than single samples, which
        // damps end noise.
        final double yLeft = NumUtil.meanOfRange(baselineVector, 0, windowSizePts);
        final double yRight = NumUtil.meanOfRange(baselineVector, lastIndex-windowSizePts, lastIndex);
        bpList.add(new Point2D(0, yLeft));
        // The two right-end points share one y value, which makes the final segment horizontal.
        bpList.add(new Point2D(lastIndex-1, yRight));
        bpList.add(new Point2D(lastIndex, yRight));

        final Point2D b[] = bpList.toArray(new Point2D[bpList.size()]);
        Log.info("Generated %d breakpoints in %.2f s\n", b.length, sw.elapsedSeconds());
        Log.info(RegionParser.header(null));

        return b;
    }

    /**
     * Given an X value fit a linear regression to the non-zero points within the window and return a point on
     * the line.
     * @param x the reference X
     * @param data intensities to use
     * @param zeroFlags array of boolean values indicating zero flags (null for none)
     * @return data-adjusted point on the regression line
     */
    public static final Point2D localFitPoint(final int x, final double[] data, final boolean[] zeroFlags)
    {
        // Flags may be null, but then nothing is added to the regression, too few observations
        // remain, and the raw data point is returned.
        checkArgument(null == zeroFlags || zeroFlags.length == data.length);
        checkArgument(x >= 0 && x < data.length);

        final int windowSize = 50;
        final double zeroProportionThreshold = 0.5;
        // Despite its name, windowSize divides the data length: 65536 points give 1310 neighbours
        // on each side, and any length under 100 gives 1.
        final int HALF_WINDOW = Math.max(1, data.length/windowSize);
        // minimum number of points to compute a regression
        final int minPointsPerSignificantZero = 3;
        int numNonZeroPoints = 0;

        // The boolean asks the regression to fit an intercept, which the line evaluation below
        // uses.
        final SimpleRegression simpleRegression = new SimpleRegression(true);
        if (null != zeroFlags)
        {
            // first add the strict point
            simpleRegression.addObservation(new double[]{x},data[x]);

            // then add that point's neighbours, but only if they're not flagged as zeros
            for (int i = 0; i < HALF_WINDOW; i++)
            {
                // ensure it's within range
                if (x - i >= 0)
                {
                    if (!zeroFlags[x - i])
                    {
                        // Because i starts at 0, x itself is added again on each side when
                        // unflagged, so it can carry three observations.
                        simpleRegression.addObservation(new double[]{x - i},data[x - i]);
                        numNonZeroPoints++;
                    }
                }

                if (x + i < data.length)
                {
                    if (!zeroFlags[x + i])
                    {
                        simpleRegression.addObservation(new double[]{x + i},data[x + i]);
                        numNonZeroPoints++;
                    }
                }
            }
        }

        // At least three observations are needed before the fit is trusted.
        final boolean similarIntensity = simpleRegression.getN() >= minPointsPerSignificantZero;

        // The fit is used when x is unflagged, or when more than half of the 2·HALF_WINDOW
        // neighbour slots are unflagged; e.g. with HALF_WINDOW 10 a flagged x needs at least 11
        // unflagged neighbours.
        if (similarIntensity && (!zeroFlags[x] || (double)numNonZeroPoints/(HALF_WINDOW*2) > zeroProportionThreshold))
        {
            // no usable slope: just assign the same data point
            if (Double.isNaN(simpleRegression.getSlope()))
            {
                return new Point2D(x, data[x]);
            }
            else
            {
                // The fitted line is evaluated at x itself, so noise at x is replaced by the trend
                // of its neighbourhood.
                double val = (simpleRegression.getSlope() * x) + simpleRegression.getIntercept();
                // y = m*x + b
                return new Point2D(x, val);
            }
        }
        else
        {
            // too few usable points => use original data
            return new Point2D(x, data[x]);
        }
    }

    /**
     * Splits a preference on ':' and parses one field; a missing preference, too few fields or
     * non-numeric text all end in the catch and yield INVALID.
     */
    private static final Number parseNumberField(final String propName, final int fieldIndex)
    {
        Number retval =  null;
        final String fieldValue = Preferences.getString(propName);

        try
        {
            // Returns a Double on success; callers pick intValue or doubleValue.
            retval = Double.parseDouble(fieldValue.split(":")[fieldIndex].trim());
        }
        catch (Throwable t)
        {
            retval =  INVALID;
        }

        return retval;
    }

    /**
     * Parses "key:value,key:value" and returns the first entry whose key matches exactly,
     * untrimmed; no match, null text or a bad number all give INVALID.
     */
    private static final Number lookupNumber(final String text, final String key)
    {
        Number retval =  INVALID;

        try
        {
            String[] keyValuePairs = text.split(",");
            for(String pair : keyValuePairs)
            {
                String[] entry = pair.split(":");
                // e.g. in "wh_spline.num.bp:3,wh_spline.lambda:1e9", looking up wh_spline.lambda
                // returns 1.0E9; an entry with a leading space before its key would not match.
                if (key.equals(entry[0]))
                {
                    retval = Double.parseDouble(entry[1].trim());
                    break;
                }
            }
        }
        catch (Throwable t)
        {
            retval =  INVALID;
        }

        return retval;
    }

    /**
     * Estimate the baseline with an asymmetrically weighted Whittaker smoother.
     * Points flagged as zero get no weight.
     * @param spectrum used for the computation
     * @param lambda smoothing parameter
     * @return non-null baseline
     */
    public static final double[] whittakerSmooth(final Spectrum spectrum, final double lambda)
    {
        // Window size handed to every noise estimate in this method.
        final int NOISE_WINDOW = 512;

        // Scratch spectrum for noise estimates; the setData calls below go to it, not to the input
        // spectrum.
        final Spectrum referenceSpectrum = new Spectrum(spectrum);

        // Cloned so the smoothing never writes into the spectrum's own array.
        final double[] data = spectrum.getData().clone();
        final int size = data.length;
        final DenseVector vSpectrum = new DenseVector(data);

        Log.info("# points= "+size);

        // includes 0 flags information
        final IndexSet zeroIndexSet = ZeroRegionFinder.find(spectrum, true).getZeroIndices();
        // Logged only; the noise that drives the fit is the one estimated after mean removal.
        Log.info("initial noise= " + PeakAnalysis.estimateNoise(spectrum, NOISE_WINDOW));

        final int meanWindowSize = 32;
        final double[] meanFilter = new double[meanWindowSize];
        for (int k=0; k < meanWindowSize; ++k)
        {
            meanFilter[k] = 1.0/meanWindowSize;
        }

        // Full convolution returns size + 31 values; entry i + 31 is the average of data[i..i+31],
        // and near the end fewer samples remain but the sum is still divided by 32.
        final double[] mean = MathArrays.convolve(data, meanFilter);
        // Offset that aligns each point with the average of itself and the 31 points after it.
        final int mean_offset = meanWindowSize - 1;

        final double[] withoutMeansData = new double[size];
        for (int i = 0; i<size; ++i)
        {
            // Removing the running mean leaves mostly noise, so the next estimate is less inflated
            // by broad features.
            withoutMeansData[i] = data[i] - mean[i + mean_offset];
        }

        referenceSpectrum.setData(withoutMeansData);
        // This noise level becomes the fixed residual threshold of the iteration.
        final double revisedNoiseFromMeanFilterNoise = PeakAnalysis.estimateNoise(referenceSpectrum, NOISE_WINDOW);
        Log.info("revised noise from mean filter= "+revisedNoiseFromMeanFilterNoise);


        // here we take known zero spectral information into account and we know the real baselineVector
        final DenseVector referenceWeight = new DenseVector(size);
        // Working weights, reset from referenceWeight and then changed each iteration.
        final DenseVector weight = new DenseVector(size);

        for (int i = 0; i < size; ++i)
        {
            referenceWeight.set(i, 1.0);
        }

        // zeroes get a 0 weight, never updated below
        zeroIndexSet.forEach(p -> referenceWeight.set(p, 0.0));

        //////////////////
        // begin algo
        //////////////////
        weight.set(referenceWeight);
        // The difference penalty scaled by lambda; each iteration solves (W + lambda·P) d = W·v,
        // where W holds the weights on its diagonal.
        final LowerSymmBandMatrix dMatrix = NumUtil.differencePenaltyMatrix(size);
        dMatrix.scale(lambda);

        // Saves the penalty diagonal because each iteration overwrites it with penalty plus
        // current weight.
        final double[] backupDValues = new double[size];
        for (int i=0; i<size; i++)
        {
            backupDValues[i] = dMatrix.get(i,i);
        }

        final DenseVector y = new DenseVector(size);
        final DenseVector d = new DenseVector(size); // fitted baseline

        // With loop starting at 1, the fit is solved 29 times; there is no convergence test, and
        // the logged count is always 30.
        final int MAXLOOP = 30;
        int loop = 1;
        // Starts at the noise level and is never changed.
        double minThreshold = revisedNoiseFromMeanFilterNoise;
        for (; loop < MAXLOOP; loop++)
        {
            for (int i=0; i < size; i++)
            {
                // Right-hand side W·v; zero-weighted points contribute nothing.
                y.set(i, vSpectrum.get(i)*weight.get(i));
            }

            for (int i=0; i<size; i++)
            {
                // Rebuilt from the backup so weights from the previous pass do not accumulate.
                dMatrix.set(i,i,backupDValues[i] + weight.get(i));
            }

            // solve the linear equation system of equation Ad=c
            dMatrix.solve(y, d);
            // Sums only negative residuals, so it is zero or negative and serves as the scale for
            // the weight ratios below.
            double totalNegativeDifference = 0.0; // sum of the negative differences

            // generate the weights for each signal point including derived weighting
            for (int i=0; i<size; i++)
            {
                // Residual of data over fit, reduced by the noise threshold.
                double difference = vSpectrum.get(i) - d.get(i) - minThreshold;
                y.set(i,difference);
                if (difference < 0.0)
                {
                    totalNegativeDifference += difference;
                }
            }

            for (int i=0; i<size; i++)
            {
                final double yVal = y.get(i);
                // The threshold is subtracted a second time, so a point loses all weight once the
                // data exceed the fit by at least twice the noise, treating it as peak signal.
                if ((yVal-minThreshold) >= 0.0 )
                {
                    weight.set(i,0.0);
                }
                else
                {
                    // The ratio is zero or negative, so the weight lies between 0 and its
                    // reference weight and shrinks as loop and deviation grow; zero-flagged points
                    // stay at 0.
                    final double ratio = (loop*Math.abs(y.get(i)))/ totalNegativeDifference;
                    final double scaleFactor = Math.exp(ratio);
                    final double maxWeight = referenceWeight.get(i);
                    weight.set(i, maxWeight * scaleFactor);
                }
            }
        }

        // Data minus fit, used only for the final noise log; the fit itself is what the method
        // returns.
        final double[] baseline = new double[size];
        for (int i=0; i<size; i++)
        {
            baseline[i] = data[i] - d.get(i);
        }
        referenceSpectrum.setData(baseline);

        final double finalNoiseFromMeanFilterNoise = PeakAnalysis.estimateNoise(referenceSpectrum, NOISE_WINDOW);
        Log.info("final noise= "+finalNoiseFromMeanFilterNoise);

        Log.info("finished Witthaker in " + loop +" iterations");
        // Returns the solver vector's array, one baseline value per point.
        return d.getData();
    }

    /**
     * Estimate the baseline of a spectrum using the BXR technique.
     * Points flagged as zero get no weight.
     * @param spectrum used for the computation
     * @param lambda smoothing parameter
     * @return non-null baseline
     */
    public static double[] computeBxrBaseline(final Spectrum spectrum, final double lambda)
    {
        Log.info("--------- ComputeBxrBreakpoints -------------");

        final int NOISE_WINDOW = 512;
        // Scratch spectrum for noise estimates, as in whittakerSmooth.
        final Spectrum referenceSpectrum = new Spectrum(spectrum);

        final double[] data = spectrum.getData().clone();
        final int size = data.length;

        Log.info("# points= "+size);

        // includes 0 flags information
        final IndexSet zeroIndexSet = ZeroRegionFinder.find(spectrum, true).getZeroIndices();
        Log.info("initial noise= " + PeakAnalysis.estimateNoise(spectrum, NOISE_WINDOW));

        final int meanWindowSize = 32;
        final double[] meanFilter = new double[meanWindowSize];
        for (int k=0; k < meanWindowSize; ++k)
        {
            meanFilter[k] = 1.0/meanWindowSize;
        }

        // Unlike whittakerSmooth, no offset is applied, so mean[i] covers data[i-31..i], with zero
        // padding for the first 31 points.
        final double[] mean = MathArrays.convolve(data, meanFilter);
        final double[] withoutMeansData = new double[size];
        for (int i = 0; i<size; ++i)
        {
            // Mean-removed data used only to estimate the noise passed to the solver.
            withoutMeansData[i] = data[i] - mean[i];
        }

        referenceSpectrum.setData(withoutMeansData);
        final double revisedNoiseFromMeanFilterNoise = PeakAnalysis.estimateNoise(referenceSpectrum, NOISE_WINDOW);
        Log.info("revised noise from mean filter= "+revisedNoiseFromMeanFilterNoise);


        // here we take known zero spectral information into account and we know the real baselineVector
        final DenseVector referenceWeight = new DenseVector(size);

        for (int i = 0; i < size; ++i)
        {
            referenceWeight.set(i, 1.0);
        }

        // zeroes get a 0 weight, never updated below
        zeroIndexSet.forEach(p -> referenceWeight.set(p, 0.0));

        // The noise estimate becomes sn, which scales both the penalty and the data term inside
        // bxrSolve.
        final double[] baseline = bxrSolve(data, referenceWeight.getData(), lambda, revisedNoiseFromMeanFilterNoise);
        final double[] baselineSubstracted = new double[size];
        for (int i=0; i<size; i++)
        {
            // Corrected data, used only to log the residual noise.
            baselineSubstracted[i] = data[i] - baseline[i];
        }
        referenceSpectrum.setData(baselineSubstracted);

        final double finalNoiseFromMeanFilterNoise = PeakAnalysis.estimateNoise(referenceSpectrum, NOISE_WINDOW);
        Log.info("final noise= "+finalNoiseFromMeanFilterNoise);

        Log.info("finished BxrBaseline");
        return baseline;
    }

    /**
     * Solve for the BXR baseline iteratively.
     * @param data intensities
     * @param w weights, 0 for zero-flagged points
     * @param bxrLambdaTemp smoothing parameter
     * @param sn noise level
     * @return non-null baseline
     */
    public static double[] bxrSolve(final double[] data, final double[] w, final double bxrLambdaTemp, final double sn)
    {
        // Upper bound on solver iterations.
        final int itmaxnrm = 30;
        double currentBxrLambda = bxrLambdaTemp;

        // sqrt(pi/2) ≈ 1.2533, so alphaLambda is about -2.5066/sn.
        final double ALPHA = Math.sqrt(Math.PI/2.0);
        final int size = data.length;
        final DenseVector y = new DenseVector(data);
        final DenseVector ww0 = new DenseVector(w); // zeros and non-zeros
        // The penalty grows with the fourth power of size and is negative, as is the data term;
        // e.g. lambda 1e-9 with 1000 points gives -1000/sn; sn must be non-zero.
        final double lambda = - (currentBxrLambda* Math.pow(size, 4))/sn;
        final double alphaLambda = 2.0 * (-ALPHA / sn);

        final LowerSymmBandMatrix DtD = NumUtil.differencePenaltyMatrix(size);
        // Factor 2 applied once; the diagonal is saved so each iteration can rebuild it.
        DtD.scale(2*lambda);

        final double[] backup = new double [size];
        for (int i=0; i<size; i++)
        {
            backup[i] = DtD.get(i,i);
        }

        final double MAXABSOLUTE = 1.0;

        // The iteration starts from a flat baseline at the mean intensity.
        final double baselineEst = NumUtil.mean(y.getData());

        final DenseVector baselineVector = new DenseVector(size);
        final DenseVector baselineVectorChange = new DenseVector(size);
        for (int i=0; i<size; i++)
        {
            baselineVector.set(i, baselineEst);
        }


        double changeVSBaseline = 1.0;
        int iter = 0;
        final DenseVector dVector = new DenseVector(size);
        // Stops only when an update leaves the vector exactly unchanged, or after 30 iterations.
        while ((changeVSBaseline > 0) && (iter < itmaxnrm))
        {
            baselineVectorChange.set(baselineVector);
            iter++;
            for (int i = 0; i < size; i++)
            {
                // Where the current baseline lies above the data, the data term and weight enter
                // the system; elsewhere only the constant -1 and the bare penalty diagonal are
                // used.
                if (baselineVector.get(i) > y.get(i))
                {
                    dVector.set(i, alphaLambda * y.get(i) - MAXABSOLUTE);
                    // update the diagonal each loop
                    DtD.set(i, i, backup[i] + alphaLambda * ww0.get(i));
                }
                else
                {
                    // The constant on the right-hand side applies to every point.
                    dVector.set(i, -MAXABSOLUTE);
                    DtD.set(i, i, backup[i]);
                }
            }

            // account for 0s
            for (int i = 0; i < size; i++)
            {
                // Zero-flagged points get a zero right-hand side; their diagonal already lacks the
                // data term because their weight is 0.
                dVector.set(i,dVector.get(i)*ww0.get(i));
            }

            // Overwrites baselineVector; its previous values were copied to baselineVectorChange
            // at the start of the pass.
            DtD.solve(dVector, baselineVector);

            // Previous minus new baseline; its two-norm is the stopping measure.
            Vector changeM = baselineVectorChange.add(-1.0, baselineVector);
            changeVSBaseline = changeM.norm(Vector.Norm.Two);
        }

        return baselineVector.getData();
    }


    /**
     * Generate breakpoints by scanning windows from both ends toward the centre, using the ZeroFlags
     * @param spectrum for which the data are used
     * @param zeroFlags a pre-generated boolean[]
     * @param windowCount number of windows over the spectrum
     * @return variable-sized array of points
     */
    private static final Point2D[] windowBreakPoints(final Spectrum spectrum, final boolean[] zeroFlags, final int windowCount)
    {
        checkNotNull(spectrum);
        checkNotNull(spectrum.getData());
        checkArgument(spectrum.getSize() > 0);

        final double[] data = spectrum.getData();
        // Window length in points, not a count: 65536 / 30 = 2184; windowCount must be positive.
        final int windows = data.length/windowCount;

        // Half the data length; the left scan stops below it and the right scan stops above it.
        final int halfWindows = data.length/2;
        // With assertions enabled, windows need at least four points, so 1000 points allow a
        // windowCount of at most 250.
        assert windows >= 4;

        final List<Point2D> pointList =  Lists.newLinkedList();

        // The left scan starts one window in; lastPickUpX starts one window before 0 so the first
        // window is never blocked.
        int x = windows;
        int lastPickUpX = -windows;
        while (x < halfWindows-windows)
        {
            int nbZeros = 0;
            int lastNonZero = -1;

            for (int i=0; i<windows; i++)
            {
                // nbZeros counts unflagged points, and lastNonZero records the first unflagged
                // index in the window, or -1 if there is none.
                nbZeros += zeroFlags[x+i]?0:1;
                if (lastNonZero == -1)
                {
                    // update with non zero
                    lastNonZero = zeroFlags[x+i]? -1:x+i;
                }
            }

            // A window is processed when it has no unflagged point, starts on one, or lies within
            // a window of the last pick; otherwise x jumps ahead to its first unflagged point.
            if (lastNonZero == -1 || lastNonZero==x || x<=lastPickUpX+windows)
            {
                // A fully flagged window yields no point and the scan moves one window on.
                if (nbZeros==0)
                {
                    x += windows;
                }
                else
                {
                    // we will want the point at
                    nbZeros = nbZeros/2;
                    // Walks to the middle unflagged point: with 40 unflagged points the target is
                    // 20, so the 20th is chosen.
                    for (int i=0; i<windows; i++)
                    {
                        nbZeros -= zeroFlags[x+i]?0:1;
                        if (nbZeros <= 0)
                        {
                            final int px = x+i;
                            // Picks must be more than half a window from the previous one, keeping
                            // breakpoints spread out.
                            if (px > lastPickUpX+windows/2)
                            {
                                // calculate a point on the non-zero region best fit line
                                lastPickUpX = px;
                                final Point2D p = localFitPoint(px, data, zeroFlags);
                                pointList.add(p);
                            }
                            break;
                        }
                    }

                    x += windows;
                }
            }
            else
            {
                // move to the first non zero point
                x = lastNonZero;
            }
        }

        // The right scan mirrors the left, starting one window from the end; rightLimit starts one
        // window past the end so the first pick is allowed.
        int rightLimit = data.length + windows;
        x = data.length-1-windows;

        while (x >= halfWindows+windows)
        {
            int nbZeros = 0;
            int firstNonZero = -1;

            for (int i=0; i<windows; i++)
            {
                // Indices run backward from x, so firstNonZero is the first unflagged point met
                // from the right.
                nbZeros += zeroFlags[x-i]?0:1;
                if (firstNonZero == -1)
                {
                    // update with non zero
                    firstNonZero = zeroFlags[x-i]? -1:x-i;
                }
            }

            // Mirror of the left-scan test, using rightLimit in place of lastPickUpX.
            if (firstNonZero == -1 || firstNonZero==x || x>=rightLimit-windows)
            {
                if (nbZeros==0)
                {
                    x -= windows;
                }
                else
                {
                    // we will want the point at
                    nbZeros = nbZeros/2;
                    for (int i=0; i<windows; i++)
                    {
                        nbZeros -= zeroFlags[x-i]?0:1;
                        if (nbZeros <= 0)
                        {
                            final int px = x-i;
                            // Keeps right-side picks more than half a window apart, as on the
                            // left.
                            if (px < rightLimit-windows/2)
                            {
                                rightLimit = px;
                                // calculate a point on the non-zero region best fit line

                                final Point2D p = localFitPoint(px, data, zeroFlags);
                                pointList.add(p);
                            }
                            break;
                        }
                    }

                    x -= windows;
                }
            }
            else
            {
                // move to the first non zero point
                x = firstNonZero;
            }
        }

        // ensure correct region for ends
        final int lastIndex = data.length-1;

        // add breakpoints at start and end points: do linear regressions or else we're introducing new artifacts
        final Point2D leftPointAtX0 = localFitPoint(0, data, zeroFlags);
        // Fixed anchors at 0 and at three quarters of a window, e.g. 1638 when windows is 2184,
        // and mirrored on the right, so both ends are always covered.
        pointList.add(leftPointAtX0);
        final Point2D leftPointAtXWindowLeft = localFitPoint(windows*3/4, data, zeroFlags);
        pointList.add(leftPointAtXWindowLeft);

        final Point2D rightPointAtXWindowRight = localFitPoint(lastIndex-windows*3/4, data, zeroFlags);
        pointList.add(rightPointAtXWindowRight);
        final Point2D rightPointAtLastIndex = localFitPoint(lastIndex, data, zeroFlags);
        // The last anchor is moved to x = length, one past the final index, keeping its fitted y
        // value.
        pointList.add(new Point2D(rightPointAtLastIndex.getX() + 1, rightPointAtLastIndex.getY()));

        return pointList.toArray(new Point2D[pointList.size()]);
    }

    /**
     * Sample the spectrum at a regular step and generate breakpoints at points that are not zero flagged
     * @param spectrum for which the data are used
     * @param zeroFlags a pre-generated boolean[]
     * @return variable-sized array of points
     */
    private static final Point2D[] collectBreakPoints(final Spectrum spectrum, final boolean[] zeroFlags)
    {
        checkNotNull(spectrum);
        checkNotNull(spectrum.getData());
        checkArgument(spectrum.getSize() > 0);
        checkNotNull(zeroFlags);
        checkArgument(zeroFlags.length == spectrum.getSize());

        final List<Point2D> pointList =  Lists.newLinkedList();

        final double[] data = spectrum.getData();

        final int spectrumSize = data.length;
        // Caps sampling near 5000 positions: 65536 points give a step of 13, about 5042 candidates
        // before flagged ones are skipped.
        final int step = Math.max(1, spectrumSize/5000);
        for (int i=0; i<spectrumSize; i = i+step)
        {
            // Flagged positions are skipped; a fully flagged spectrum yields an empty array.
            if (!zeroFlags[i])
            {
                final Point2D p = localFitPoint(i, data, zeroFlags);
                pointList.add(p);
            }
        }

        // Points come out in increasing x because sampling runs left to right.
        return pointList.toArray(new Point2D[pointList.size()]);
    }
}
