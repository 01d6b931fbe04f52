/*
 * Shows the Profiler welcome screen with formatted main text, a sample data entry and preferences
 * under the "profiler.welcome.dialog" key. The sample entry's label depends on whether the app
 * runs in benchtop mode, and it builds a ProfileSampleLoader for the "profiler.cnx" sample.
 */
package bratenia.ccma.h.dialogs;

import bratenia.ccma.common.ui.dialogs.welcome.WelcomeDialog;
import bratenia.ccma.common.core.io.SampleLoader;
import bratenia.ccma.common.core.app.Context;
import bratenia.ccma.application.services.AppServices;
import bratenia.ccma.application.samples.params.SampleParams;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.workspace.samples.loaders.ProfileSampleLoader;
import bratenia.ccma.profiler2.Messages;
import bratenia.utils.RegionParser;

import java.util.Map;

/**
 * Main Welcome screen for Profiler
 */
public final class ProfilerWelcomeDialog extends WelcomeDialog
    {

    /** Profiler sample factory */
    public static final Sample SAMPLE_FACTORY = new SampleInfo();

    public ProfilerWelcomeDialog(BatchContext context)
        {
        super(context, RegionParser.format(Messages.welcomeDialogMainText$, "https://support.example/suite/11.0/#?profiler", "%s"), SAMPLE_FACTORY,
                AppServices.getInstance().getPreferences(),
                "profiler.welcome.dialog");
        }

    /**
     * Loads a sample data set.
     */
    private static final class SampleInfo extends Sample
        {
        /**
         * Creates a new instance of SampleInfo.
         */
        public SampleInfo()
            {
            // Runs once, when SAMPLE_FACTORY is initialized, so the benchtop check is made at
            // class load and the label stays fixed afterwards.
            super(AppServices.getInstance().isBenchtop() ? Messages.welcomeDialogBenchtopSampleText$ : Messages.welcomeDialogSampleText$, "profiler.cnx", "");
            }

        @Override
        protected SampleLoader createLoader(Context context, Map parameters)
            {
            SampleParams sParams = new SampleParams(parameters);
            // The context must be a BatchContext, or the cast throws ClassCastException; the raw
            // parameter map is wrapped in SampleParams for the loader.
            return new ProfileSampleLoader((BatchContext) context, sParams);
            }
        }
    }
