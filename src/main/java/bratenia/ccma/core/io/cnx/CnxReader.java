/*
 * Converts between a spectrum, with an optional fitted profile, and the tab-separated CNX text
 * laid out below. write builds the whole list of lines in memory in a fixed order and writes them
 * in one call. check and read each run parse, which reads the entire file and hands its lines to
 * contents. parse turns each failure into a result rather than an exception: a missing file, an
 * I/O error, or any runtime error while the lines are interpreted, which covers missing tags, bad
 * numbers and short lines alike.
 */
package bratenia.ccma.core.io.cnx;

import bratenia.ccma.core.data.spectrum.processing.ProcessingStep;
import bratenia.ccma.core.data.spectrum.processing.RegionDeletion;
import bratenia.ccma.core.data.spectrum.window.Windowing;
import bratenia.ccma.core.model.compound.cluster.ClusterEntry;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.spectrum.effect.Baseline;
import bratenia.ccma.core.param.ParameterValue;
import bratenia.ccma.core.peak.settings.BaselineSettings.BaselineSpec;
import bratenia.ccma.core.peak.settings.BaselineSettings.BaselineType;
import bratenia.ccma.core.status.io.ReadResult;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.PhaseParameter;
import bratenia.utils.range.Range;

import javafx.geometry.Point2D;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

/**
 * Reads and writes CNX files: UTF-8 text, one item a line, fields split by tabs.
 * <pre>
 * CNX	1
 * spectrum	frequency MHz	sweep width Hz	offset (point of 0 ppm)	line width Hz	mass scale	pH	pH error
 * step	deletion|windowing	low	high            (points)
 * baseline	TYPE	key=i|d|s:value;...	x,y x,y ...
 * profile                                      (present when the file holds a profile)
 * compound	uuid	concentration|-	fitted	starred	pinned	hidden	modified	colour|-	name
 * shift	uuid	cluster index	offset ppm	fixed
 * real	v v v ...
 * imag	v v v ...
 * </pre>
 */
public final class CnxReader
{
    /**
     * Must be the exact first line; contents rejects anything else, including a different version
     * number.
     */
    private static final String MAGIC = "CNX\t1";

    private CnxReader()
    {
    }

    /** Whether the file can be read; a damaged file gives {@link ReadResult#DAMAGED}. */
    public static ReadResult check(Path path)
    {
        // Both entry points parse the file in full, so calling check and then read reads and
        // interprets it twice.
        return parse(path).result;
    }

    /** The contents of the file, or null when {@link #check} fails. */
    public static CnxContents read(Path path)
    {
        return parse(path).contents;
    }

    public static void write(Path path, CnxContents contents) throws IOException
    {
        Spectrum s = contents.getSpectrumData();
        List<String> lines = new ArrayList<>();
        lines.add(MAGIC);
        // contents relies on this field order: sp[1] frequency, sp[2] sweep width, sp[3] offset,
        // then line width, mass scale, pH and pH error in sp[4] to sp[7]. Reordering either side
        // breaks files written before the change.
        lines.add(join("spectrum", s.getFrequency(), s.getSweepWidth(), s.getOffset(), s.getLineWidth(), s.getMassScale(), s.getPh().getValue(), s.getPhError()));
        for (ProcessingStep step : s.getProcessingSteps()) {
            // Steps that are not windowing are written as deletions, with the two bounds of their
            // range as the numbers.
            Range r = step instanceof Windowing ? ((Windowing) step).getWindow() : ((RegionDeletion) step).getRange();
            lines.add(join("step", step instanceof Windowing ? "windowing" : "deletion", r.getLower(), r.getUpper()));
        }
        for (Baseline b : s.regions()) {
            // Each setting is written as key=t:value, where t is i for an Integer, d for a Double
            // and s for anything else, so that baseline can restore the type. For example, an
            // Integer 3 under the key order becomes order=i:3.
            StringJoiner settings = new StringJoiner(";"), points = new StringJoiner(" ");
            ((Map<?,?>) b.spec().getParameters()).forEach((k, v) -> settings.add(k + "=" + (v instanceof Integer ? "i:" : v instanceof Double ? "d:" : "s:") + v));
            b.forEach(p -> points.add(p.getX() + "," + p.getY()));
            lines.add(join("baseline", b.spec().getType().name(), settings, points));
        }
        ClusterModel model = contents.getClusterModel();
        if (model != null) {
            lines.add("profile");
            for (ClusterId id : model.getCompounds()) {
                Concentration c = model.getConcentration(id);
                ClusterModel.State st = model.getState(id);
                // An unset concentration and a missing custom colour are each written as -, and
                // the compound name goes last.
                lines.add(join("compound", id.uuid(), c.isUnset() ? "-" : c.value(), c.isFitted(), st.isStarred(), st.isPinned(), st.isHidden(), st.isModified(), st.hasCustomColor() ? st.getCustomColor() : "-", id.getName()));
            }
            // Reading gathers all lines first and handles every compound before any shift, so the
            // order of these lines in the file does not matter to contents.
            model.getAllEntries().forEach((e, v) -> lines.add(join("shift", e.getClusterId().uuid(), e.getIndex(), v.value(), v.fixed())));
        }
        // Double.toString gives enough digits for Double.parseDouble to recover each value
        // exactly, so points survive a write and read unchanged.
        lines.add(join("real", values(s.getData())));
        lines.add(join("imag", values(s.getImaginary())));
        Files.write(path, lines, StandardCharsets.UTF_8);
    }

    private static String values(double[] data)
    {
        StringJoiner j = new StringJoiner(" ");
        for (double d : data)
            j.add(Double.toString(d));
        return j.toString();
    }

    private static String join(Object... fields)
    {
        StringJoiner j = new StringJoiner("\t");
        for (Object f : fields)
            j.add(String.valueOf(f));
        return j.toString();
    }

    /**
     * result is SUCCESS exactly when contents is non-null; every failure result carries null
     * contents.
     */
    private static final class Parsed
    {
        final ReadResult result;
        final CnxContents contents;

        Parsed(ReadResult result, CnxContents contents)
        {
            this.result = result;
            this.contents = contents;
        }
    }

    private static Parsed parse(Path path)
    {
        if (!Files.exists(path))
            return new Parsed(ReadResult.NOT_FOUND, null);
        List<String> lines;
        try {
            lines = Files.readAllLines(path, StandardCharsets.UTF_8);
        }
        catch (IOException e) {
            return new Parsed(ReadResult.UNREADABLE, null);
        }
        try {
            return new Parsed(ReadResult.SUCCESS, contents(lines));
        }
        catch (RuntimeException e) {
            // Any runtime error from contents marks the file DAMAGED. Examples are a
            // NullPointerException for a missing spectrum, real or imag line, a
            // NumberFormatException, or an index beyond the end of a short line.
            return new Parsed(ReadResult.DAMAGED, null);
        }
    }

    private static CnxContents contents(List<String> lines)
    {
        if (lines.isEmpty() || !lines.get(0).equals(MAGIC))
            throw new IllegalArgumentException("not a CNX file");
        Map<String,String[]> single = new HashMap<>();
        List<String[]> steps = new ArrayList<>(), baselines = new ArrayList<>(), compounds = new ArrayList<>(), shifts = new ArrayList<>();
        boolean profile = false;
        for (String line : lines.subList(1, lines.size())) {
            // The limit -1 keeps trailing empty fields, so a baseline with no settings still has
            // an empty f[2] and its points in f[3].
            String[] f = line.split("\t", -1);
            switch (f[0]) {
                case "step" -> steps.add(f);
                case "baseline" -> baselines.add(f);
                case "compound" -> compounds.add(f);
                case "shift" -> shifts.add(f);
                case "profile" -> profile = true;
                // Tags seen once go into single. A repeated tag keeps its last line, and unknown
                // tags are kept but never read.
                default -> single.put(f[0], f);
            }
        }
        String[] sp = single.get("spectrum");
        Spectrum s = new Spectrum(numbers(single.get("real")[1]), numbers(single.get("imag")[1]), number(sp[1]), number(sp[2]), number(sp[3]));
        s.setLineWidth(number(sp[4]));
        s.setMassScale(number(sp[5]));
        s.setPh(new PhaseParameter(number(sp[6])));
        s.setPhError(number(sp[7]));
        for (String[] f : steps) {
            Range r = new Range(number(f[2]), number(f[3]));
            s.getProcessingSteps().add(f[1].equals("windowing") ? new Windowing(r) : new RegionDeletion(r));
        }
        for (String[] f : baselines)
            s.regions().add(baseline(f));
        // Without a profile line, compound and shift lines are ignored and the contents carry no
        // profile.
        if (!profile)
            return new CnxContents(s, null);
        ClusterModel model = new ClusterModel();
        Map<UUID,ClusterId> ids = new HashMap<>();
        for (String[] f : compounds) {
            ClusterId id = new ClusterId(UUID.fromString(f[1]), 1L, f[9]);
            ids.put(id.uuid(), id);
            // The fitted flag in f[3] is read only when a concentration value is present; - gives
            // Concentration.NONE.
            model.setConcentration(id, f[2].equals("-") ? Concentration.NONE : Concentration.of(number(f[2]), Boolean.parseBoolean(f[3])));
            ClusterModel.State st = model.getState(id);
            st.setStarred(Boolean.parseBoolean(f[4]));
            st.setPinned(Boolean.parseBoolean(f[5]));
            st.setHidden(Boolean.parseBoolean(f[6]));
            st.setModified(Boolean.parseBoolean(f[7]));
            st.setCustomColor(f[8].equals("-") ? null : f[8]);
        }
        for (String[] f : shifts)
            model.setPhase(new ClusterEntry(ids.get(UUID.fromString(f[1])), Integer.parseInt(f[2])), ParameterValue.of(number(f[3]), Boolean.parseBoolean(f[4])));
        return new CnxContents(s, model);
    }

    private static Baseline baseline(String[] f)
    {
        Map<String,Object> settings = new HashMap<>();
        for (String kv : f[2].isEmpty() ? new String[0] : f[2].split(";")) {
            // The first = splits the key from the rest. The character after it is the type tag,
            // and the value starts after the colon, so w=d:0.5 gives key w, type d and value 0.5.
            String key = kv.substring(0, kv.indexOf('=')), type = kv.substring(kv.indexOf('=') + 1, kv.indexOf('=') + 2), value = kv.substring(kv.indexOf('=') + 3);
            settings.put(key, type.equals("i") ? (Object) Integer.valueOf(value) : type.equals("d") ? (Object) Double.valueOf(value) : value);
        }
        String[] xy = f[3].split(" ");
        Point2D[] points = new Point2D[xy.length];
        for (int i = 0; i < xy.length; i++)
            points[i] = new Point2D(number(xy[i].split(",")[0]), number(xy[i].split(",")[1]));
        return new Baseline(new BaselineSpec(BaselineType.valueOf(f[1]), settings), points);
    }

    private static double[] numbers(String text)
    {
        // An empty field gives an empty array; splitting it would give one empty string, which
        // Double.parseDouble rejects.
        String[] f = text.isEmpty() ? new String[0] : text.split(" ");
        double[] v = new double[f.length];
        for (int i = 0; i < f.length; i++)
            v[i] = number(f[i]);
        return v;
    }

    private static double number(String s)
    {
        return Double.parseDouble(s);
    }
}
