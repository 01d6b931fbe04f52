/*
 * Checks that LicenseFiles writes a License and reads it back equal, including its save stamp and
 * an expiry of Long.MAX_VALUE. It also checks the failure cases: read gives null for an edited,
 * unparseable or missing file, and write returns false when the target folder does not exist. Each
 * test uses its own JUnit temporary folder and new LicenseFiles instances, so no state passes
 * between calls.
 */
package bratenia.ccma.core.io.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.core.model.license.License;
import bratenia.ccma.core.model.license.LicenseEdition;
import bratenia.ccma.core.model.license.LicenseFeature;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseFilesTest
{
    @Test
    void aLicenseThatNeverExpiresRoundTripsWithItsSaveDate(@TempDir Path dir) throws Exception
    {
        // The licensee name holds a non-ASCII letter, an equals sign and quotes, and the file must
        // carry all of them through for the copy that is read to compare equal.
        License license = License.create("Zoë = \"Labs\", Inc.", "suite", "ABCDE-12345-FGHIJ-67890-KLMNO", null, Long.MAX_VALUE,
            LicenseEdition.SIXTEEN, 2, EnumSet.of(LicenseFeature.PROFILER, LicenseFeature.LICMAN));
        Path file = dir.resolve("a.cnxlic");
        assertTrue(new LicenseFiles().write(license, file));
        assertTrue(license.getLastSaveDate() != null, "the save stamps the license");

        License read = new LicenseFiles().read(file);
        assertEquals(license, read);
        assertEquals(Long.MAX_VALUE, read.getExpiryDate());
    }

    @Test
    void aDamagedOrMissingFileReadsAsNothing(@TempDir Path dir) throws Exception
    {
        Path file = dir.resolve("b.cnxlic");
        License license = License.create("A", "suite", "K", null, 0, LicenseEdition.SEVENTEEN, 1, EnumSet.noneOf(LicenseFeature.class));
        new LicenseFiles().write(license, file);
        // Swapping SEVENTEEN for NINETY in the licenseKey entry leaves the file readable as text,
        // but read must then return null.
        Files.writeString(file, Files.readString(file).replace("licenseKey=SEVENTEEN", "licenseKey=NINETY"));
        assertNull(new LicenseFiles().read(file));
        Files.writeString(file, "not a license");
        assertNull(new LicenseFiles().read(file));
        assertNull(new LicenseFiles().read(dir.resolve("missing.cnxlic")));
        // The parent folders are not created, so write must report failure with false rather than
        // throw.
        assertFalse(new LicenseFiles().write(license, dir.resolve("no/such/dir/c.cnxlic")));
    }
}
