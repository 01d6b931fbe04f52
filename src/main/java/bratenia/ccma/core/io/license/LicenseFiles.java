package bratenia.ccma.core.io.license;

import bratenia.ccma.core.model.license.License;
import bratenia.ccma.core.model.license.LicenseEdition;
import bratenia.ccma.core.model.license.LicenseFeature;
import bratenia.utils.logging.Log;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Properties;

/**
 * Reads and writes licence files (.cnxlic): a properties text of the licence's fields. An expiry date or save date is
 * written in milliseconds since the epoch, "never" expiring as {@code never}; features as their names, comma separated.
 */
public final class LicenseFiles
{
    private static final String HEADER = "CCMA license";

    /** The licence in the file, or null when it cannot be read. */
    public License read(Path path)
    {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            p.load(in);
            EnumSet<LicenseFeature> features = EnumSet.noneOf(LicenseFeature.class);
            for (String f : p.getProperty("features").split(","))
                if (!f.isBlank())
                    features.add(LicenseFeature.valueOf(f.strip()));
            String expiry = p.getProperty("expiryDate");
            String saved = p.getProperty("saveDate");
            return License.create(required(p, "licensee"), required(p, "edition"), required(p, "activationKey"),
                saved == null ? null : Long.valueOf(saved), "never".equals(expiry) ? Long.MAX_VALUE : Long.parseLong(expiry),
                LicenseEdition.valueOf(required(p, "licenseKey")), Integer.valueOf(required(p, "ncpus")), features);
        }
        catch (IOException | RuntimeException e) {
            Log.log("cannot read the license " + path + ": " + e);
            return null;
        }
    }

    private static String required(Properties p, String key)
    {
        String value = p.getProperty(key);
        if (value == null)
            throw new IllegalArgumentException("no " + key);
        return value;
    }

    /** Writes the licence, stamped with the time of this save; false when it cannot be written. */
    public boolean write(License license, Path path)
    {
        license.setLastSaveDate(System.currentTimeMillis());
        Properties p = new Properties();
        p.setProperty("licensee", license.getLicensee());
        p.setProperty("edition", license.getEditionString());
        p.setProperty("activationKey", license.getActivationKey());
        p.setProperty("saveDate", license.getLastSaveDate().toString());
        p.setProperty("expiryDate", license.getExpiryDate() == Long.MAX_VALUE ? "never" : Long.toString(license.getExpiryDate()));
        p.setProperty("licenseKey", license.getLicenseKey().name());
        p.setProperty("ncpus", license.getNcpus().toString());
        p.setProperty("features", String.join(",", license.getFeatures().stream().map(Enum::name).toList()));
        try (Writer out = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            p.store(out, HEADER);
            return true;
        }
        catch (IOException e) {
            Log.log("cannot write the license " + path + ": " + e);
            return false;
        }
    }
}
