package com.torrolor.saga.anim;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * A live preview override read from {@code preview.txt} in the directory named by the
 * {@code aoso.animdir} system property, re-read when its mtime changes (checked at most every
 * ~0.3s).  A pin either freezes a clip at a fixed time or plays it in a loop.  Without the
 * property there is no preview.
 *
 * <p>Format, one per line:  {@code <anim-key> <clip> <time>}  |  {@code <anim-key> <clip> play [speed]}
 */
public final class Preview {

    /**
     * Read once when the class loads; setting the property later has no effect, and an empty value
     * counts as absent.
     */
    private static final Path FILE = System.getProperty("aoso.animdir") != null
            && !System.getProperty("aoso.animdir").isEmpty()
            ? Path.of(System.getProperty("aoso.animdir"), "preview.txt") : null;

    /**
     * stamp starts at -1, which no file check yields (an mtime or 0), so the first check always
     * loads.
     */
    private static long checked, stamp = -1;
    private static Map<String, Preview> pins = new HashMap<>();

    public final String clip;   // the clip to show
    private final float at;     // frozen mode: the time returned
    private final boolean play; // play mode: loop the clip
    private final float speed;  // play playback speed (1 real-time)
    /**
     * Set when the pin is built. Every reload builds new pins, so editing the file restarts play
     * loops.
     */
    private final long since = System.nanoTime();

    private Preview(String clip, float at, boolean play, float speed) {
        this.clip = clip; this.at = at; this.play = play; this.speed = speed;
    }

    /** Clip time for this tick: the pinned time, or the elapsed play loop (looping with a 0.6s gap). */
    public float time(float length) {
        if (!play) return at;
        float s = (System.nanoTime() - since) / 1e9f * speed;   // real seconds scaled by speed
        // Example: a 2s clip loops with period 2.6s, so s=2.3 returns 2.3, a time past the clip's
        // end.
        return length > 0 ? s % (length + 0.6f) : s;
    }

    /** The pin for {@code key} (a later line for the same key wins), or null. */
    public static Preview get(String key) {
        if (FILE == null) return null;
        long now = System.currentTimeMillis();
        if (now - checked > 300) {
            checked = now;
            try {
                // A missing file reads as 0, which differs from any loaded stamp, so deleting it
                // clears all pins.
                long m = Files.exists(FILE)
                        ? Files.getLastModifiedTime(FILE).toMillis() : 0;
                if (m != stamp) {
                    // Set before parsing, so a line that fails to parse is not retried until the
                    // file changes again. The previous pins stay, because the exception skips the
                    // swap.
                    stamp = m;
                    Map<String, Preview> fresh = new HashMap<>();
                    if (m != 0) for (String raw : Files.readAllLines(FILE)) {
                        String[] f = raw.trim().split("\\s+");
                        // Only the first token is tested for "#", so a line is skipped only when
                        // it starts with one.
                        if (f.length < 3 || f[0].startsWith("#")) continue;          // short line or comment
                        if (f[2].equals("play"))                                    // loop the clip
                            fresh.put(f[0], new Preview(f[1], 0, true,
                                    f.length > 3 ? Float.parseFloat(f[3]) : 1f));   // speed optional
                        else                                                        // freeze at a time
                            fresh.put(f[0], new Preview(f[1], Float.parseFloat(f[2]), false, 1));
                    }
                    // Swapped in whole, so a lookup never sees a partly built map.
                    pins = fresh;
                }
            } catch (Exception e) { AnimSet.LOG.accept("[anim] preview: " + e.getMessage()); }
        }
        return pins.get(key);   // play mode times itself from `since`
    }
}
