package bratenia.ccma.core.model.library;

import bratenia.ccma.core.model.compounds.ProfileManager;
import bratenia.utils.progress.Progress;

import java.util.Collection;
import java.util.function.Consumer;

/**
 * The installed reference compound sets, by spectrometer frequency.
 */
public final class CompoundIndex
{
    private CompoundIndex()
    {
    }

    /** @param all whether to count sets being installed too (none are) */
    public static Collection<Integer> getInstalledIds(boolean all)
    {
        return ProfileManager.getRegistry().getInstalled();
    }

    /** Installs the reference compounds of the frequency. */
    public static void install(int frequency, Progress progress, Consumer<String> message)
    {
        message.accept("Installing the reference compounds of " + frequency + " MHz");
        ProfileManager.getRegistry().install(frequency);
        progress.setValue(1);
    }
}
