/*
 * Tests SpectrumSimulator and SpectrumUtils against compounds from the shipped library: moving
 * multiplets to another field strength, overlap scores on a spectrum built by LibrarySpectra,
 * binary vector and interval files, and the gradient of a ramp.
 */
package bratenia.ccma.application.research;

import bratenia.ccma.core.model.compound.CompoundDefinition;
import bratenia.ccma.core.model.library.CompoundLibrary;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.utils.range.IndexSet;
import bratenia.utils.range.Interval;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import static bratenia.ccma.LibrarySpectra.add;
import static bratenia.ccma.LibrarySpectra.id;
import static bratenia.ccma.LibrarySpectra.spectrum;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Field-strength simulation, overlap scores, vector files and the gradient.
 */
class ResearchTest
{
    private static CompoundDefinition definition(String name)
    {
        return new CompoundDefinition(CompoundLibrary.getInstance().find(id(name)));
    }

    @Test
    void simulateSpectrumMovesTheMultipletsToTheOtherField()
    {
        // The spacing of 6.9 / 400 ppm is a 6.9 Hz splitting at 400 MHz, since ppm = Hz / MHz.
        CompoundDefinition lactate = definition("Lactate");
        double mean = SpectrumUtils.weightedMeanPpm(lactate, 1);
        SpectrumSimulator.simulateSpectrum(lactate, 600, 400);
        // Four peaks of cluster 1 give three gaps to check; the cluster's weighted mean ppm must
        // not move.
        for (int k = 1; k < 4; k++)
            assertEquals(6.9 / 400, lactate.getPeakPpm(1, k) - lactate.getPeakPpm(1, k - 1), 1e-9);
        assertEquals(mean, SpectrumUtils.weightedMeanPpm(lactate, 1), 1e-9);
        assertTrue(lactate.getComment().startsWith("Automatically simulated at 400.0 MHz"));
    }

    @Test
    void overlapScoresAreFullForTheCompoundsOwnSpectrumAndTheAreaScoreNoneElsewhere()
    {
        // one point per Hz: the scores' line widths (Hz) and the simulation's (points) agree; 600 = the mass scale
        Spectrum s = spectrum(8192, 2.0);
        s.setMassScale(600);
        add(s, "Creatinine", 1.0, 0);
        // A spectrum made from Creatinine alone must give Creatinine scores of 100, within 0.01;
        // Lactate's second score must stay below 5.
        assertArrayEquals(new double[] {100, 100}, SpectrumUtils.computeOverlapScores(definition("Creatinine"), s), 0.01);
        assertTrue(SpectrumUtils.computeOverlapScores(definition("Lactate"), s)[1] < 5);
    }

    @Test
    void binaryVectorsReadBackInEitherByteOrder(@TempDir Path dir) throws Exception
    {
        double[] v = {1.5, -2.25, 1e-300};
        Path big = dir.resolve("big.bin"), little = dir.resolve("little.bin");
        // false writes big-endian, which DataInputStream reads; true writes little-endian, read
        // through a little-endian ByteBuffer.
        SpectrumUtils.writeBinaryVector(v, big.toString(), false);
        SpectrumUtils.writeBinaryVector(v, little.toString(), true);
        try (DataInputStream in = new DataInputStream(Files.newInputStream(big))) {
            for (double d : v)
                assertEquals(d, in.readDouble());
        }
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(little)).order(ByteOrder.LITTLE_ENDIAN);
        for (double d : v)
            assertEquals(d, b.getDouble());
        SpectrumUtils.writeIntervals(new Interval[] {new IndexSet(1, 2), new IndexSet(5, 9)}, big);
        // Intervals are written as all left ends and then all right ends: 1, 5, 2, 9, which is
        // four doubles of 8 bytes, so 32 bytes. rewind puts the position back to 0, so the
        // equality check compares all 32 bytes.
        assertEquals(ByteBuffer.allocate(32).putDouble(1).putDouble(5).putDouble(2).putDouble(9).rewind(), ByteBuffer.wrap(Files.readAllBytes(big)));
    }

    @Test
    void gradientMagnitudeOfARampIsItsSlope()
    {
        double[] ramp = new double[20];
        for (int i = 0; i < ramp.length; i++)
            ramp[i] = 3 * i;
        double[] g = SpectrumUtils.gradientMagnitude(ramp);
        // On the ramp 3·i the slope is 3, and only the interior points from 1 to 18 are checked.
        for (int i = 1; i < ramp.length - 1; i++)
            assertEquals(3, g[i], 1e-9);
    }
}
