package bratenia.ccma.application.settings;

import bratenia.utils.logging.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javafx.scene.paint.Color;

/**
 * The application's one preference store: the shipped defaults, overridden by the user's values, which are saved on every change.
 */
public final class Preferences
{
    private static final Properties defaults = new Properties();
    private static final Properties values = new Properties(defaults);
    /** Each listener with the keys it listens to; an empty set means all keys. */
    private static final Map<ColorChooser,Set<String>> listeners = new LinkedHashMap<>();

    static {
        try (InputStream in = Preferences.class.getResourceAsStream("defaults.properties")) {
            defaults.load(in);
        }
        catch (IOException e) {
            throw new IllegalStateException("the default preferences are missing", e);
        }
        reload();
    }

    private static final Preferences instance = new Preferences();

    private Preferences()
    {
    }

    /** The store, as a handle for the services that hand it on. */
    public static Preferences getInstance()
    {
        return instance;
    }

    private static Path file()
    {
        return Paths.get(System.getProperty("ccma.preferences", Paths.get(System.getProperty("user.home"), ".ccma", "preferences.properties").toString()));
    }

    /** Reads the user's values again from their file. */
    public static synchronized void reload()
    {
        values.clear();
        Path file = file();
        if (Files.isReadable(file))
            try (InputStream in = Files.newInputStream(file)) {
                values.load(in);
            }
            catch (IOException e) {
                Log.error("cannot read the preferences " + file, e);
            }
    }

    /** The value of the key, never null: an unknown key reads as the empty string. */
    public static synchronized String getString(String key)
    {
        return values.getProperty(key, "");
    }

    public static boolean isEmpty(String key)
    {
        return getString(key).isBlank();
    }

    public static boolean getBoolean(String key)
    {
        return Boolean.parseBoolean(getString(key).strip());
    }

    public static int getInt(String key)
    {
        return Integer.parseInt(getString(key).strip());
    }

    public static double getDouble(String key)
    {
        return Double.parseDouble(getString(key).strip());
    }

    public static Color getColor(String key)
    {
        return Color.web(getString(key).strip());
    }

    /** Stores the value (its text form), saves the user's values and tells the listeners of the key. */
    public static void set(String key, Object value)
    {
        String text = String.valueOf(value);
        List<ColorChooser> told;
        synchronized (Preferences.class) {
            if (text.equals(values.getProperty(key)))
                return;
            values.setProperty(key, text);
            save();
            told = listeners.entrySet().stream().filter(e -> e.getValue().isEmpty() || e.getValue().contains(key)).map(Map.Entry::getKey).toList();
        }
        told.forEach(l -> l.preferenceChanged(key));
    }

    private static void save()
    {
        Path file = file();
        Properties own = new Properties();
        own.putAll(values);
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                own.store(out, "CCMA preferences");
            }
        }
        catch (IOException e) {
            Log.error("cannot save the preferences " + file, e);
        }
    }

    /** Listens to the given keys, or to all keys when none is given. */
    public static synchronized void addListener(ColorChooser listener, String... keys)
    {
        listeners.merge(listener, new HashSet<>(List.of(keys)), (old, added) -> {
            if (old.isEmpty() || added.isEmpty())
                return Set.of();
            added.addAll(old);
            return added;
        });
    }

    public static synchronized void removeListener(ColorChooser listener)
    {
        listeners.remove(listener);
    }
}
