package com.torrolor.saga.anim;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntFunction;

/**
 * Parses and runs <code>.anim</code> files: poses, the channels they set and
 * clips. Hot reload builds a new set, and the game just swaps its reference.
 *
 * <p>Pose values are EULER ANGLES IN DEGREES; channels ending in <code>.rx</code>,
 * <code>.ry</code> or <code>.rz</code> are converted to radians on load so the
 * rig never touches a degree.
 */
public final class AnimSet {

    /** Where diagnostic lines go (reload confirmations, malformed-file notices). */
    public static Consumer<String> LOG = System.err::println;

    /**
     * Read once at class load. An unset or empty property means no hot reload, and load uses only
     * the bundled resource.
     */
    private static final Path DIR = System.getProperty("aoso.animdir") != null
            && !System.getProperty("aoso.animdir").isEmpty()
            ? Path.of(System.getProperty("aoso.animdir")) : null;

    /** The creature name — the file is {@code <name>.anim}. */
    public final String name;
    private final String[] channels;
    private final Map<String, Integer> index = new HashMap<>();
    private final Map<String, Clip> clips;
    /**
     * Wall-clock millis of the last reload check; fresh() uses it to debounce.
     */
    private long checked;
    /**
     * Modification time (millis) of the file text this set was parsed from; 0 for a bundled
     * resource.
     */
    private long stamp;

    private AnimSet(String name, String[] channels, Map<String, Clip> clips, long stamp) {
        this.name = name;
        this.channels = channels;
        // A repeated channel name keeps the later slot.
        for (int i = 0; i < channels.length; i++) index.put(channels[i], i);
        this.clips = clips;
        this.stamp = stamp;
    }

    /** The channel count — a pose buffer is this wide. */
    public int size() { return channels.length; }

    /** The channel's slot in a pose buffer — call once, cache the int. */
    public int ch(String channel) {
        Integer i = index.get(channel);
        if (i == null) throw new IllegalArgumentException(name + ": no channel " + channel);
        return i;
    }

    /** A named clip, or null when the file doesn't know it. */
    public Clip clip(String name) { return clips.get(name); }

    /** Whether a clip is declared. */
    public boolean has(String name) { return clips.containsKey(name); }

    // ----------------------------------------------------------------- play

    /**
     * The whole clock model: fade from the state being left into the state
     * now playing over the current clip's fade-in time (0.25 s when the
     * current state has no clip).
     *
     * @param out    the output pose, sized {@link #size()}; clip values are
     *               added into it, so the caller clears it
     * @param clock  this creature's clock
     * @param now    the simulation timeline's NOW
     * @param stateName maps a state code to its clip key
     * @return the fade weight progress: 1.0 = fully on the new clip
     */
    public float play(float[] out, StateClock clock, float now,
                      IntFunction<String> stateName) {
        Clip to = clips.get(stateName.apply(clock.state()));
        // Integer.MIN_VALUE is read as "no previous state", so nothing fades out.
        Clip from = clock.prevState() == Integer.MIN_VALUE ? null
                : clips.get(stateName.apply(clock.prevState()));
        float fade = to != null ? to.fadeIn : .25f;
        // A zero or negative fade jumps straight to 1 and never divides by it. Example: fade 0.5 s
        // with 0.25 s since the change gives smooth(0.5) = 0.5.
        float u = fade <= 0f ? 1f : smooth(clock.since(now) / fade);
        // Once u reaches 1, the outgoing clip is no longer sampled at all.
        if (from != null && u < 1f) from.addTo(out, clock.prevTime(now), 1f - u);
        // With no outgoing clip, the new one plays at full weight at once rather than rising from
        // zero.
        if (to != null) to.addTo(out, clock.time(now), from == null ? 1f : u);
        return u;
    }

    /** Blend one clip, sampled at {@code time}, over the pose at {@code weight}. */
    public void mix(float[] pose, String name, float time, float weight, float[] scratch) {
        Clip clip = clips.get(name);
        if (clip == null || weight <= 0f) return;
        // scratch must be at least as wide as the clip's channel count; it is cleared here so
        // callers can reuse one buffer.
        Arrays.fill(scratch, 0f);
        clip.addTo(scratch, time, 1f);
        // Per-channel lerp toward the clip. Channels the clip leaves alone sample 0, so weight 1
        // pulls them to zero too. Example: pose 2, clip 4, weight 0.25 gives 2.5. Weight is not
        // clamped above 1.
        for (int i = 0; i < pose.length; i++) pose[i] += (scratch[i] - pose[i]) * weight;
    }

    /** Cubic ease — the fade shape, input clamped to 0..1. */
    public static float smooth(float t) {
        t = Math.max(0f, Math.min(1f, t));
        // Example: smooth(0.25) = 0.0625 × 2.5 = 0.15625; smooth(0.5) = 0.5.
        return t * t * (3f - 2f * t);
    }

    // ------------------------------------------------------------- loading

    /** Reload when the file changed. Debounced; a malformed file keeps the
     *  live set and leaves a line, never throws into the game loop. */
    public AnimSet fresh() {
        if (DIR == null) return this;
        long now = System.currentTimeMillis();
        if (now - checked < 400) return this;
        // Set before any file access, so a failing check also waits out the 400 ms.
        checked = now;
        Path file = DIR.resolve(name + ".anim");
        try {
            if (!Files.exists(file)) return this;
            long t = Files.getLastModifiedTime(file).toMillis();
            if (t == stamp) return this;
            // Stored before parsing, so a malformed file is reported once and re-read only after
            // its modification time changes again.
            stamp = t;
            // The reloaded set keeps the live channel list, so cached ch() slots stay valid.
            AnimSet fresh = parse(name, channels, Files.readString(file), t);
            LOG.accept("[anim] reloaded " + file + " (" + fresh.clips.size() + " clips)");
            // The new set inherits the debounce and already holds stamp t, so the next call
            // doesn't re-read the same file.
            fresh.checked = now;
            return fresh;
        } catch (Exception e) {
            LOG.accept("[anim] " + file + ": " + e.getMessage());
            return this;
        }
    }

    /** Load {@code <name>.anim}: editor-facing file when the anim dir is set,
     *  bundled asset otherwise. The channel list comes from the caller. */
    public static AnimSet load(String name, String[] channels) {
        String text = null;
        long stamp = 0;
        if (DIR != null) {
            Path file = DIR.resolve(name + ".anim");
            try {
                if (Files.exists(file)) {
                    text = Files.readString(file);
                    stamp = Files.getLastModifiedTime(file).toMillis();
                }
            } catch (IOException e) {
                LOG.accept("[anim] " + file + ": " + e.getMessage());
            }
        }
        // A file missing from the anim dir, or one that failed to read, falls back to the bundled
        // asset.
        if (text == null) {
            try (InputStream in = AnimSet.class.getResourceAsStream(
                    "/assets/aoso/anim/" + name + ".anim")) {
                // Unlike fresh(), a missing asset at load time is fatal.
                if (in == null)
                    throw new IllegalStateException("missing animation file " + name + ".anim");
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new IllegalStateException("can't read " + name + ".anim", e);
            }
        }
        return parse(name, channels, text, stamp);
    }

    // ------------------------------------------------------------- parsing

    /** A clip under construction — declared keys plus layer blocks. */
    private static final class ClipDraft {
        String name;
        float length;
        /**
         * Same default as the fallback fade in play().
         */
        float fade = .25f;
        boolean loop;
        /**
         * Each entry is {Float time, Map<Integer, Float> channel values, Ease}.
         */
        final List<Object[]> keys = new ArrayList<>();
        /**
         * Channel index to key list; each key is {time, value, ease ordinal}. own replaces the
         * pose keys, add layers onto them.
         */
        final Map<Integer, List<float[]>> own = new HashMap<>();
        final Map<Integer, List<float[]>> add = new HashMap<>();
        /**
         * Channel-name prefix to lag seconds. Insertion order matters, because build lets the last
         * matching prefix win.
         */
        final Map<String, Float> lag = new LinkedHashMap<>();
    }

    /** Parse an .anim text. Throws IllegalArgumentException with a line
     *  number — the caller decides whether that is fatal. */
    public static AnimSet parse(String name, String[] channels, String text, long stamp) {
        Map<String, Integer> ci = new HashMap<>();
        for (int i = 0; i < channels.length; i++) ci.put(channels[i], i);
        // poses: name → channel:value map; rest is implied zero, never declared
        Map<String, Map<Integer, Float>> poses = new HashMap<>();
        // "rest" exists without being declared, so keys and bases can name it. A "pose rest" line
        // replaces it.
        poses.put("rest", new HashMap<>());
        Map<String, Float> lag = new LinkedHashMap<>();
        List<ClipDraft> clips = new ArrayList<>();
        List<String[]> mirrors = new ArrayList<>();   // [name, source, where]
        Map<Integer, Float> curPose = null;
        ClipDraft curClip = null;
        // trim() below also strips a trailing \r, so CRLF files parse the same.
        String[] lines = text.split("\n");
        for (int ln = 0; ln < lines.length; ln++) {
            String raw = lines[ln];
            int hash = raw.indexOf('#');           // # starts a comment — always
            String line = (hash >= 0 ? raw.substring(0, hash) : raw).replace('\t', ' ');
            if (line.isBlank()) continue;
            // Any leading space or tab counts as indentation, at any depth.
            boolean indented = line.startsWith(" ");
            String s = line.trim();
            String where = name + ".anim:" + (ln + 1) + ": ";
            try {
                if (!indented) {
                    // a header keyword closes whatever block it follows
                    curPose = null;
                    curClip = null;
                    // A missing word throws ArrayIndexOutOfBounds, which the catch below turns
                    // into a line-numbered error.
                    String[] w = s.split("\\s+");
                    switch (w[0]) {
                        case "pose" -> {
                            // pose NAME < base, base: channel value, ...
                            String rest = s.substring(4).trim();
                            String values = "";
                            int colon = rest.indexOf(':');
                            if (colon >= 0) {
                                values = rest.substring(colon + 1);
                                rest = rest.substring(0, colon).trim();
                            }
                            String[] bases = rest.split("<");
                            String pname = bases[0].trim();
                            Map<Integer, Float> pose = new HashMap<>();
                            if (bases.length > 1)
                                for (String b : bases[1].trim().split("[\\s,]+")) {
                                    if (b.isEmpty()) continue;
                                    Map<Integer, Float> base = poses.get(b);
                                    if (base == null) throw new IllegalArgumentException(
                                            "unknown pose '" + b + "'");
                                    // Bases must be declared earlier in the file. A later base
                                    // overrides an earlier one on shared channels, and the pose's
                                    // own values override both.
                                    pose.putAll(base);
                                }
                            curPose = pose;
                            // Redeclaring a name affects only references that come after it.
                            poses.put(pname, pose);
                            pairs(values, ci, pose, false);
                        }
                        case "clip" -> {
                            // clip NAME SECONDS [loop] [fade SECONDS]
                            ClipDraft c = new ClipDraft();
                            c.name = w[1];
                            c.length = Float.parseFloat(w[2]);
                            // "fade" with no number after it fails on w[++i] and is reported with
                            // the line number.
                            for (int i = 3; i < w.length; i++) {
                                if (w[i].equals("loop")) c.loop = true;
                                else if (w[i].equals("fade")) c.fade = Float.parseFloat(w[++i]);
                                else throw new IllegalArgumentException(
                                        "unknown clip option '" + w[i] + "'");
                            }
                            curClip = c;
                            clips.add(c);
                        }
                        // Rig-wide lag, applied to every clip wherever it appears in the file,
                        // because clips are built only after the whole file is read.
                        case "lag" -> lag.put(w[1], Float.parseFloat(w[2]));
                        // Resolved after all clips are built, so the source may be declared later
                        // in the file.
                        case "mirror" -> mirrors.add(new String[] {w[1], w[2], where});
                        default -> throw new IllegalArgumentException(
                                "expected pose, clip or lag, not '" + w[0] + "'");
                    }
                    continue;
                }
                // indented: field of the open pose or clip
                if (curPose != null) {
                    // Further indented lines add or replace values on the pose still open.
                    pairs(s, ci, curPose, false);
                    continue;
                }
                ClipDraft clip = curClip;
                if (clip == null) throw new IllegalArgumentException(
                        "indented line outside a pose or clip");
                if (s.startsWith("@") || s.startsWith("+")) {
                    // @channel key, key ... — own keys, replacing the pose keys
                    // +channel key, key ... — layer, added onto the channel
                    boolean layer = s.startsWith("+");
                    String body = s.substring(1).trim();
                    int sp = body.indexOf(' ');
                    // A channel with no keys gives sp = -1, and substring throws.
                    String chName = body.substring(0, sp);
                    Integer cidx = ci.get(chName);
                    if (cidx == null) throw new IllegalArgumentException("no channel '" + chName + "'");
                    // Only values are scaled to radians; key times stay in seconds.
                    float scale = AnimSet.rotation(chName) ? DEG : 1f;
                    List<float[]> keys = new ArrayList<>();
                    for (String k : body.substring(sp + 1).split(",")) {
                        String[] kw = k.trim().split("\\s+");
                        if (kw.length < 2) throw new IllegalArgumentException("a key needs a time and a value");
                        Ease e = kw.length > 2 ? Ease.of(kw[2]) : Ease.SMOOTH;
                        keys.add(new float[] {Float.parseFloat(kw[0]),
                                Float.parseFloat(kw[1]) * scale, e.ordinal()});
                    }
                    (layer ? clip.add : clip.own).put(cidx, keys);
                } else if (s.startsWith("lag ")) {
                    String[] w = s.split("\\s+");
                    // Clip lag lines override rig lag lines for the same prefix.
                    clip.lag.put(w[1], Float.parseFloat(w[2]));
                } else {
                    // T POSE[*weight][+POSE[*weight]...] [EASE] [; channel value ...]
                    String addText = null;
                    int semi = s.indexOf(';');
                    if (semi >= 0) {
                        addText = s.substring(semi + 1);
                        s = s.substring(0, semi).trim();
                    }
                    String[] w = s.split("\\s+");
                    float t = Float.parseFloat(w[0]);
                    Map<Integer, Float> mix = new HashMap<>();
                    // Weighted poses sum channel by channel. Example: "a*0.5+b" with 0.2 on a
                    // channel in a and 0.1 in b gives 0.2.
                    for (String part : w[1].split("\\+")) {
                        String[] pw = part.split("\\*");
                        Map<Integer, Float> pose = poses.get(pw[0]);
                        if (pose == null) throw new IllegalArgumentException(
                                "unknown pose '" + pw[0] + "'");
                        float m = pw.length > 1 ? Float.parseFloat(pw[1]) : 1f;
                        for (Map.Entry<Integer, Float> e : pose.entrySet())
                            mix.merge(e.getKey(), e.getValue() * m, Float::sum);
                    }
                    // Values after ';' add onto the mixed pose instead of replacing it.
                    if (addText != null) pairs(addText, ci, mix, true);
                    Ease e = w.length > 2 ? Ease.of(w[2]) : Ease.SMOOTH;
                    // Kept in file order; Keys.add sorts them by time during build.
                    clip.keys.add(new Object[] {t, mix, e});
                }
            } catch (RuntimeException e) {
                // Every parse failure gets the "name.anim:N: " prefix and keeps the original
                // exception as its cause.
                throw new IllegalArgumentException(where + e.getMessage(), e);
            }
        }
        // lower the clips onto tracks
        Map<String, Clip> out = new HashMap<>();
        for (ClipDraft c : clips) out.put(c.name, build(c, channels, lag));
        // mirrors last: they are whole-clip reflections of a clip just built
        for (String[] m : mirrors) {
            Clip source = out.get(m[1]);
            if (source == null) throw new IllegalArgumentException(
                    m[2] + "no clip '" + m[1] + "' to mirror");
            // Mirrors run in file order and see earlier mirrors. A mirror named like an existing
            // clip replaces it.
            out.put(m[0], mirror(source, m[0], channels, ci));
        }
        return new AnimSet(name, channels, out, stamp);
    }

    /** Mirror a clip: a channel on an R or L part takes its twin's track and
     *  lag, and tracks on .ry, .rz and .x channels flip sign. */
    private static Clip mirror(Clip src, String name, String[] channels, Map<String, Integer> ci) {
        int n = channels.length;
        Clip.Track[] tracks = new Clip.Track[n];
        float[] lag = new float[n];
        for (int i = 0; i < n; i++) {
            String ch = channels[i];
            int dot = ch.indexOf('.');
            // Example: "armR.rz" splits into part "armR" and suffix ".rz", and the twin is
            // "armL.rz".
            String part = dot < 0 ? ch : ch.substring(0, dot);
            String suffix = dot < 0 ? "" : ch.substring(dot);
            int from = i;
            if (part.endsWith("R") || part.endsWith("L")) {
                String twin = part.substring(0, part.length() - 1)
                        + (part.endsWith("R") ? "L" : "R") + suffix;
                Integer j = ci.get(twin);
                // A channel whose twin doesn't exist mirrors its own track.
                if (j != null) from = j;
            }
            boolean negate = ch.endsWith(".ry") || ch.endsWith(".rz") || ch.endsWith(".x");
            Clip.Track st = src.tracks[from];
            // Unflipped tracks are shared with the source clip, not copied.
            tracks[i] = st == null ? null : (negate ? st.negated() : st);
            lag[i] = src.lag[from];
        }
        return new Clip(name, src.length, src.loop, src.fadeIn, tracks, lag);
    }

    /**
     * π / 180.
     */
    private static final float DEG = 0.017453292f;

    private static boolean rotation(String ch) {
        return ch.endsWith(".rx") || ch.endsWith(".ry") || ch.endsWith(".rz");
    }

    /** {@code channel value channel value ...} into a pose map (degrees →
     *  radians for rotations). {@code toggle} = add onto existing values
     *  instead of replacing them. */
    private static void pairs(String body, Map<String, Integer> ci, Map<Integer, Float> out, boolean toggle) {
        String[] w = body.trim().split("\\s+");
        // An empty value list splits to one empty word and sets nothing.
        if (w.length == 1 && w[0].isEmpty()) return;
        if (w.length % 2 != 0) throw new IllegalArgumentException(
                "channel without a value in '" + body.trim() + "'");
        for (int i = 0; i < w.length; i += 2) {
            Integer idx = ci.get(w[i]);
            if (idx == null) throw new IllegalArgumentException("no channel '" + w[i] + "'");
            float v = Float.parseFloat(w[i + 1]) * (AnimSet.rotation(w[i]) ? DEG : 1f);
            if (toggle) out.merge(idx, v, Float::sum);
            else out.put(idx, v);
        }
    }

    /** Lower an authored clip onto per-channel tracks. The clip's pose keys
     *  give each channel its values, {@code @} blocks replace them for their
     *  channel, {@code +} blocks add onto them, and a channel whose keys
     *  never leave zero keeps a null track. */
    private static Clip build(ClipDraft c, String[] channels, Map<String, Float> rigLag) {
        int n = channels.length;
        Clip.Track[] tracks = new Clip.Track[n];
        float[] lag = new float[n];
        // lag: rig defaults overridden by clip lines
        Map<String, Float> lags = new LinkedHashMap<>(rigLag);
        lags.putAll(c.lag);
        for (int i = 0; i < n; i++) {
            for (Map.Entry<String, Float> e : lags.entrySet())
                if (channels[i].startsWith(e.getKey())) lag[i] = e.getValue();
            // the channel's base sample list
            Clip.Keys base = new Clip.Keys();
            if (c.own.containsKey(i)) {
                for (float[] k : c.own.get(i)) base.add(k[0], k[1], Ease.values()[(int) k[2]]);
            } else {
                for (Object[] key : c.keys) {
                    @SuppressWarnings("unchecked")
                    Map<Integer, Float> pose = (Map<Integer, Float>) key[1];
                    // Channels a pose doesn't set contribute 0, since rest is implied zero.
                    base.add((Float) key[0], pose.getOrDefault(i, 0f), (Ease) key[2]);
                }
            }
            // layers: base keys gain the layer's interpolated value, layer
            // keys gain the base spline's value
            if (c.add.containsKey(i)) {
                List<float[]> layers = c.add.get(i);
                // Built from the unlayered keys, so layer keys add onto the base curve rather than
                // onto each other.
                Clip.Track spline = base.tv.isEmpty() ? null : base.build();
                Clip.Keys summed = new Clip.Keys();
                for (int k = 0; k < base.tv.size(); k++) {
                    float t = base.tv.get(k)[0];
                    summed.add(t, base.tv.get(k)[1]
                            + sampleAdd(layers, t), base.ease.get(k));
                }
                // layer keys themselves define the motion even without a spline
                for (float[] l : layers)
                    summed.add(l[0], (spline == null ? 0f : spline.eval(l[0])) + l[1],
                            Ease.values()[(int) l[2]]);
                base = summed;
            }
            // a channel gets a track only when some key moves it off zero
            if (base.tv.isEmpty() || !base.moves()) continue;
            tracks[i] = base.build();
        }
        return new Clip(c.name, c.length, c.loop, c.fade, tracks, lag);
    }

    /** The piecewise-linear add sample a layer block contributes at time t;
     *  zero at or outside its first and last key. */
    private static float sampleAdd(List<float[]> layers, float t) {
        // Zero at the first and last key because build adds those keys' own values separately.
        // Keys are read in block order and are expected to ascend in time.
        if (layers.isEmpty() || t <= layers.get(0)[0]) return 0;
        if (t >= layers.get(layers.size() - 1)[0]) return 0;
        for (int i = 1; i < layers.size(); i++) {
            float[] a = layers.get(i - 1), b = layers.get(i);
            if (t <= b[0]) {
                // The max guards keys that share a time. Example: keys (0, 0), (1, 2) at t = 0.25
                // give 0.5.
                float u = (t - a[0]) / Math.max(1e-6f, b[0] - a[0]);
                return a[1] + (b[1] - a[1]) * u;
            }
        }
        return 0;
    }
}
