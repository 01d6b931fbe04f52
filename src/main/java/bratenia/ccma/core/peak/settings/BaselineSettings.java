package bratenia.ccma.core.peak.settings;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The kinds of baseline and the settings a baseline was made with.
 */
public final class BaselineSettings
{
    private BaselineSettings()
    {
    }

    /** The kinds of baseline; the key prefix starts the keys of the type's settings. */
    public enum BaselineType
    {
        NONE("none", "Baseline"),
        LINEAR("linear", "Linear"),
        CMX_SPLINE("spline.", "CMX Spline"),
        WHITTAKER_SPLINE("wh_spline.", "Whittaker Spline"),
        BXR_SPLINE("bxr_spline.", "BXR Spline"),
        LAST_BASELINE("last", "Last Used Baseline"),
        FROM_FILE("file", "Baseline From File");

        private final String prefix;
        private final String displayName;

        BaselineType(String prefix, String displayName)
        {
            this.prefix = prefix;
            this.displayName = displayName;
        }

        /** The key stored in preferences and files. */
        public String key()
        {
            return name().toLowerCase();
        }

        public String keyPrefix()
        {
            return prefix;
        }

        /** The type of a key, or null for an unknown key. */
        public static BaselineType fromKey(String key)
        {
            for (BaselineType t : values())
                if (t.key().equalsIgnoreCase(key == null ? "" : key.strip()))
                    return t;
            return null;
        }

        @Override
        public String toString()
        {
            return displayName;
        }
    }

    /** A baseline type with its settings: Integer breakpoint counts, Double lambdas, a String of breakpoints. */
    public static final class BaselineSpec
    {
        private final BaselineType type;
        private final Map parameters;

        public BaselineSpec(BaselineType type)
        {
            this(type, new HashMap());
        }

        public BaselineSpec(BaselineType type, Map parameters)
        {
            this.type = type;
            this.parameters = parameters;
        }

        public BaselineType getType()
        {
            return type;
        }

        public Map getParameters()
        {
            return parameters;
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof BaselineSpec && type == ((BaselineSpec) o).type && Objects.equals(parameters, ((BaselineSpec) o).parameters);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(type, parameters);
        }
    }
}
