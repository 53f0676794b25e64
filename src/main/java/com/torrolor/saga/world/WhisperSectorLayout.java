package com.torrolor.saga.world;

import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

/**
 * The Whisper sector diagram — single source of truth: pure functions of position decide the
 * terrain height and name every zone, so the generator and the biome plan can never disagree.
 *
 * <p>Geometry: a heart around the origin with height noise around {@link #SURFACE}, a plaza and a
 * clearing with a noisy rim, domain mounds and glades where the four domains sit on the compass
 * points, one pond beside the armored domain, four diagonal paths plus trails to the domains, a
 * path ring near the edge, and the void beyond {@link #R_EDGE}.
 *
 * <p>Stateless: every call re-derives; nothing is cached.
 */
public final class WhisperSectorLayout {

    private WhisperSectorLayout() {}

    /** Base surface elevation of the sector. */
    public static final int SURFACE = 64;
    /** Beyond this radius of the origin is the void. */
    public static final double R_EDGE = 5000;

    /** Mean radius of the central clearing. */
    public static final double CLEARING = 300;
    /** Plaza radius: the Whisper Stone court at the heart. */
    public static final double PLAZA = 26;
    /** Radius of the path ring near the edge. */
    public static final double RING = 4930;
    /** Path half-width and trail half-width. */
    public static final double PATH_HALF = 6, TRAIL_HALF = 2.5;
    /** Radius of the glade around each domain. */
    public static final double GLADE_R = 30;
    /** Base radius of the pond. */
    public static final double POND_R = 11;

    /** One domain: the boss that lives there and its centre column. */
    public record Domain(String boss, int x, int z) {}
    /**
     * pondDepth takes DOMAINS[1] as the pond's home, so reordering this array moves the pond.
     */
    public static final Domain[] DOMAINS = {
            new Domain("ruin", 8, -1400),
            new Domain("armored", 1400, 8),
            new Domain("echo", 8, 1400),
            new Domain("silent", -1400, 8)
    };

    /** Fixed-seed noise instances: N1/N2 shape the height, N2/N3 also drive surface and edge detail. */
    private static final SimplexNoise N1 = new SimplexNoise(new LegacyRandomSource(41040L), true);
    private static final SimplexNoise N2 = new SimplexNoise(new LegacyRandomSource(41041L), true);
    private static final SimplexNoise N3 = new SimplexNoise(new LegacyRandomSource(41042L), true);

    /**
     * Any value of which other than 1 or 2 selects N3. The seeds are fixed, so the output never
     * depends on the world seed.
     */
    public static double noise(int which, double x, double z) {
        return (which == 1 ? N1 : which == 2 ? N2 : N3).get(x, z);
    }

    /**
     * Bearing in degrees measured clockwise from north (negative z): east = (x>0, z=0) = 90.
     */
    static double compass(double x, double z) {
        // atan2(x, -z) gives 0 for north (0, -1), 90 for east and 180 for south. West gives -90,
        // which the next line maps to 270.
        double bearing = Math.toDegrees(Math.atan2(x, -z)); // zero toward grid north
        return bearing < 0 ? bearing + 360 : bearing;
    }

    /** The first domain within {@code radius} of this column, or null. */
    public static Domain domainNear(double x, double z, double radius) {
        for (Domain d : DOMAINS) {
            // The comparison is strict (<), and the first match in DOMAINS order wins. Domains sit
            // about 1980 blocks apart, so small radii never overlap.
            if (Mth.square(x - d.x) + Mth.square(z - d.z) < radius * radius) return d;
        }
        return null;
    }

    /** Clearing radius along this bearing. */
    static double clearingEdge(double x, double z) {
        double bearing = Math.atan2(x, -z);
        // Sampling noise around a circle of radius 2.5 makes the edge depend only on bearing and
        // close without a seam. The radius stays near 300 ± 26.
        return CLEARING + 26 * N3.get(Math.cos(bearing) * 2.5, Math.sin(bearing) * 2.5);
    }

    /** The zones the generator builds and the biome plan colors. */
    public enum Zone { VOID, PLAZA, CLEARING, PATH, GLADE, NORTH, EAST, SOUTH, WEST }

    /**
     * Checks run in priority order: void, plaza, glade, clearing, diagonal paths, trails, ring,
     * then the compass quarter. A glade therefore overrides any path that crosses it.
     */
    public static Zone zone(double x, double z) {
        double r = Math.sqrt(x * x + z * z);
        if (r >= R_EDGE) return Zone.VOID;
        if (r < PLAZA) return Zone.PLAZA;
        if (domainNear(x, z, GLADE_R) != null) return Zone.GLADE;
        if (r < clearingEdge(x, z)) return Zone.CLEARING;
        for (int k = 0; k < 4; k++) { // the four diagonal paths
            double bearing = Math.toRadians(45 + 90 * k);
            double bx = Math.sin(bearing), bz = -Math.cos(bearing);
            // A positive dot product keeps each path on its own ray from the origin. The cross
            // product gives the perpendicular distance, which is compared with a half-width of 6 ±
            // 1.5.
            if (x * bx + z * bz > 0 && Math.abs(x * bz - z * bx) < PATH_HALF + 1.5 * N2.get(x * 0.02, z * 0.02)) {
                return Zone.PATH;
            }
        }
        for (Domain d : DOMAINS) { // winding trails from the heart out to each domain
            // Domains with x == 8 lie on the z axis and the rest lie on the x axis, so along and
            // across swap between the two cases.
            boolean southerly = d.x == 8;
            double along = southerly ? z * Math.signum(d.z) : x * Math.signum(d.x);
            double across = southerly ? x - 8 : z - 8;
            double off = 1.2 * N2.get(along * 0.03, d.x * 0.01 + d.z * 0.013);
            // Trails run from the origin to the domain centre and wander by 3 × off, up to about
            // ±3.6 blocks. Inside the clearing the earlier check has already returned.
            if (along > 0 && along < Math.abs(southerly ? d.z : d.x) && Math.abs(across - off * 3) < TRAIL_HALF) {
                return Zone.PATH;
            }
        }
        // This gives a path band from radius 4924 to 4936.
        if (Math.abs(r - RING) < PATH_HALF) return Zone.PATH;
        double bearing = compass(x, z);
        if (bearing >= 315 || bearing < 45) return Zone.NORTH;
        if (bearing < 135) return Zone.EAST;
        if (bearing < 225) return Zone.SOUTH;
        return Zone.WEST;
    }

    static double smooth(double a, double b, double t) {
        // a and b must differ. For example, smooth(36, 66, 51) = 0.5.
        double u = Mth.clamp((t - a) / (b - a), 0, 1);
        return u * u * (3 - 2 * u);
    }

    /** Solid floor for a column, or {@link Integer#MIN_VALUE} for void or too-low columns. */
    public static int height(int x, int z) {
        double r = Math.sqrt((double) x * x + (double) z * z);
        if (r >= R_EDGE) return Integer.MIN_VALUE;   // the void
        double broad = 3.4 * N1.get(x / 96.0, z / 96.0) + 1.5 * N2.get(x / 24.0, z / 24.0);
        // w is 0 up to radius 270 and 1 from radius 370 on.
        double w = smooth(CLEARING - 30, CLEARING + 70, r);      // broad relief fades in past the clearing
        double h = SURFACE + w * broad                            // gentle ripples inside the clearing, flat plaza
                + (1 - w) * (r > 36 ? 0.7 * N2.get(x / 30.0, z / 30.0) * smooth(36, 66, r) : 0);
        Domain d = domainNear(x, z, 36);                          // domains sit on level ground
        // Within 20 blocks of a domain the floor is exactly SURFACE, blending back to the noise
        // height by 36 blocks.
        if (d != null) h = Mth.lerp(smooth(20, 36, Math.sqrt(Mth.square(x - d.x) + Mth.square(z - d.z))), SURFACE, h);
        // From radius 4940 the floor drops by 80 × ((r - 4940) / 60)², which is 20 at 4970 and 80
        // at 5000.
        if (r > RING + 10) h -= Math.pow((r - (RING + 10)) / 60, 2) * 80; // the rim drops away toward the void
        int ih = (int) Math.round(h);
        // Floors below 6 count as void, so the rim turns into void columns before R_EDGE is
        // reached.
        return ih < 6 ? Integer.MIN_VALUE : ih;
    }

    /** How many blocks of water the pond holds in this column below sea level (0 = outside the pond). */
    public static int pondDepth(int x, int z) {
        var home = DOMAINS[1]; // the pond sits at the armored domain
        double er = Math.sqrt(Mth.square(x - home.x) + Mth.square(z - home.z));
        double rim = POND_R + 1.4 * N3.get(x * 0.15, z * 0.15);
        if (er >= rim) return 0;
        // Depth is 6 at the centre, because round(4.5) is 5, and falls to 1 at the rim. Halfway
        // out it is 1 + round(3.375) = 4.
        return 1 + (int) Math.round(4.5 * (1 - (er / rim) * (er / rim))); // deepest at the centre
    }
}
