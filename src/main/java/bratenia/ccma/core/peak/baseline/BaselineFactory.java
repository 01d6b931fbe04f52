package bratenia.ccma.core.peak.baseline;

import bratenia.ccma.application.settings.Preferences;
import bratenia.ccma.baseline.BaselineCorrection;
import bratenia.ccma.core.peak.settings.BaselineSettings.BaselineSpec;
import bratenia.ccma.core.peak.settings.BaselineSettings.BaselineType;

import java.util.EnumSet;
import java.util.Map;

/**
 * The last baseline used in the Processor, as its Baseline tab keeps it in the preferences.
 */
public final class BaselineFactory
{
    private BaselineFactory()
    {
    }

    /** The type, settings and breakpoints last used; a Whittaker baseline with its defaults when none was kept. */
    public static BaselineSpec loadLastUsed()
    {
        BaselineType type = BaselineType.fromKey(Preferences.getString("processor.baseline.correction.bctype"));
        if (!EnumSet.of(BaselineType.LINEAR, BaselineType.CMX_SPLINE, BaselineType.WHITTAKER_SPLINE, BaselineType.BXR_SPLINE).contains(type))
            type = BaselineType.WHITTAKER_SPLINE;
        Map settings = BaselineCorrection.defaultParameters(type, Preferences.getString("processor.baseline.correction.bcsettings"));
        String breakpoints = Preferences.getString("platform.baseline.correction.lastused.breakpoints");
        if (!breakpoints.isBlank())
            settings.put("breakPointsString", breakpoints);
        return new BaselineSpec(type, settings);
    }
}
