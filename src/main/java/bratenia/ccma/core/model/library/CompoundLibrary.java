package bratenia.ccma.core.model.library;

import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.CompoundDefinition;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.utils.range.Range;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The compounds the application knows, read from {@code compounds.txt} beside this class. Each compound starts with
 * {@code compound <uuid> <name>}, followed by {@code reference} (a chemical-shift reference), {@code ph <low> <high>}
 * (the pH range its shifts hold for) and one line per cluster:
 * {@code cluster <centre ppm> <window ppm> <protons> <width> [excluded] [ph] [<J Hz>:<n> ...]}, where each
 * {@code J:n} splits the peaks by a coupling to n equivalent protons; a cluster line ending in {@code peaks} takes its
 * peaks from the {@code peak <offset Hz> <protons> <width>} lines after it.
 */
public final class CompoundLibrary
{
    private static final CompoundLibrary INSTANCE = new CompoundLibrary();

    private final Map<ClusterId,CompoundDefinition> compounds = new LinkedHashMap<>();
    private final Map<ClusterId,Double> masses = new java.util.HashMap<>();

    private CompoundLibrary()
    {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(CompoundLibrary.class.getResourceAsStream("compounds.txt"), StandardCharsets.UTF_8))) {
            read(in);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private CompoundLibrary(BufferedReader in) throws IOException
    {
        read(in);
    }

    public static CompoundLibrary getInstance()
    {
        return INSTANCE;
    }

    /** The compound's molar mass in g/mol, or NaN when the library doesn't know it. */
    public double getMolarMass(ClusterId id)
    {
        return masses.getOrDefault(id, Double.NaN);
    }

    public boolean contains(ClusterId id)
    {
        return compounds.containsKey(id);
    }

    /** The definition of a compound, or null. */
    public CompoundDefinition find(ClusterId id)
    {
        return compounds.get(id);
    }

    /** A compound ready to be placed on a spectrum, or null. */
    public Compound load(ClusterId id)
    {
        CompoundDefinition d = compounds.get(id);
        return d == null ? null : new Compound(d);
    }

    /** The definitions, in the library's order. */
    public Collection<CompoundDefinition> getDefinitions()
    {
        return compounds.values();
    }

    private void read(BufferedReader in) throws IOException
    {
        UUID uuid = null;
        String name = null;
        boolean reference = false;
        Range ph = null;
        List<CompoundDefinition.Cluster> clusters = new ArrayList<>();
        for (String line = in.readLine(); ; line = in.readLine()) {
            String[] f = line == null ? new String[] {"compound"} : line.strip().split("\\s+");
            if (f[0].equals("compound")) {
                if (name != null) {
                    CompoundDefinition d = new CompoundDefinition(uuid, name, reference, 0L, ph, clusters);
                    compounds.put(d.getId(), d);
                }
                if (line == null)
                    return;
                uuid = UUID.fromString(f[1]);
                name = line.strip().split("\\s+", 3)[2];
                reference = false;
                ph = null;
                clusters = new ArrayList<>();
            }
            else if (f[0].equals("mass"))
                masses.put(new ClusterId(uuid, 0, name), Double.parseDouble(f[1]));
            else if (f[0].equals("reference"))
                reference = true;
            else if (f[0].equals("ph"))
                ph = new Range(Double.parseDouble(f[1]), Double.parseDouble(f[2]));
            else if (f[0].equals("cluster"))
                clusters.add(cluster(f));
            else if (f[0].equals("peak"))
                clusters.get(clusters.size() - 1).addPeak(Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3]));
        }
    }

    /** A cluster line; its J-couplings give a first-order multiplet of binomial intensities. */
    private static CompoundDefinition.Cluster cluster(String[] f)
    {
        List<String> rest = List.of(f).subList(5, f.length);
        CompoundDefinition.Cluster c = new CompoundDefinition.Cluster(Double.parseDouble(f[1]), Double.parseDouble(f[2]), rest.contains("excluded"), rest.contains("ph") || rest.stream().anyMatch(t -> t.startsWith("ph=")));
        double protons = Double.parseDouble(f[3]), width = Double.parseDouble(f[4]);
        rest.stream().filter(t -> t.startsWith("ph=")).forEach(t -> c.setPhSlope(Double.parseDouble(t.substring(3))));
        List<double[]> peaks = new ArrayList<>(List.of(new double[] {0, 1}));
        for (String token : rest) {
            if (!token.contains(":"))
                continue;
            double j = Double.parseDouble(token.split(":")[0]);
            int n = Integer.parseInt(token.split(":")[1]);
            List<double[]> split = new ArrayList<>();
            for (double[] p : peaks)
                for (int k = 0; k <= n; k++)
                    split.add(new double[] {p[0] + (k - n / 2.0) * j, p[1] * binomial(n, k) / Math.pow(2, n)});
            peaks = split;
        }
        if (!rest.contains("peaks"))
            for (double[] p : peaks)
                c.addPeak(p[0], p[1] * protons, width);
        return c;
    }

    private static double binomial(int n, int k)
    {
        double b = 1;
        for (int i = 1; i <= k; i++)
            b = b * (n - k + i) / i;
        return b;
    }

    /** A library read from a file of this format (e.g. an exported compound pack); lines of other kinds are skipped. */
    public static CompoundLibrary read(Path file) throws IOException
    {
        try (BufferedReader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return new CompoundLibrary(in);
        }
        catch (RuntimeException e) {
            throw new IOException("not a compound file: " + file, e);
        }
    }

    /** The lines of this format that define the compound, with its molar mass when known (not NaN). */
    public static List<String> describe(CompoundDefinition d, double mass)
    {
        List<String> lines = new ArrayList<>();
        lines.add("compound " + d.getId().uuid() + " " + d.getName());
        if (!Double.isNaN(mass))
            lines.add("mass " + mass);
        if (d.isReference())
            lines.add("reference");
        if (d.getValidPhRange() != null)
            lines.add("ph " + d.getValidPhRange().getLower() + " " + d.getValidPhRange().getUpper());
        for (int c = 0; c < d.getClusterCount(); c++) {
            double protons = 0;
            for (int p = 0; p < d.getPeakCount(c); p++)
                protons += d.getPeakHeight(c, p);
            lines.add("cluster " + d.getClusterPpm(c) + " " + d.getWindow(c) + " " + protons + " 1.0" + (d.isExcluded(c) ? " excluded" : "") + (d.isPhDependent(c) ? " ph" : "") + " peaks");
            for (int p = 0; p < d.getPeakCount(c); p++)
                lines.add("peak " + d.getPeakOffset(c, p) + " " + d.getPeakHeight(c, p) + " " + d.getPeakWidth(c, p));
        }
        return lines;
    }

    private static final SpectrumListener MANIFEST = new SpectrumListener();
    private static final GroupChecker GROUPS = new GroupChecker();

    public static SpectrumListener getManifest()
    {
        return MANIFEST;
    }

    public static GroupChecker getGroups()
    {
        return GROUPS;
    }
}
