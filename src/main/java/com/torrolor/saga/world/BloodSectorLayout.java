/*
 * Builds a fixed map of the sector from constants and four fixed-seed simplex noises, so every
 * caller gets the same terrain. The static block runs first. It lays out one winding river per
 * camp, a road beside each river and a gate road, plus a bounding box for each polyline. It then
 * calls height to place the arrival point. sample is the single query: for one column it measures
 * distance to camps, rivers and roads, blends a mountain factor, layers height adjustments and
 * picks a zone, and height, zone and bloodDepth read from its result.
 */
package com.torrolor.saga.world;

import java.util.Arrays;

import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;
import net.minecraft.world.phys.Vec3;

/**
 * Kan Sektörü'nün tek kaynak haritası: kamplar, nehirler, yollar ve arazi yüksekliği
 * buradan sorgulanır.
 */
public final class BloodSectorLayout {
    private BloodSectorLayout() {
    }

    /**
     * Columns with |x| or |z| at or above this are outside the sector, and sample returns a
     * default VOID sample for them. The outer 260 blocks inside it are forced to full mountain.
     */
    public static final int HALF = 5000;
    public static final int RIVER_Y = 70;
    /**
     * GROUND_Y sits two blocks above RIVER_Y. River banks, camps and the central bowl are
     * flattened to GROUND_Y, and PEAK needs a height above RIVER_Y + 130.
     */
    public static final int GROUND_Y = 72;
    public static final double MEADOW_R = 250.0;
    /**
     * PLAZA_R equals MOAT_IN, so the moat ring starts exactly where the plaza ends; the zone
     * checks in sample test PLAZA_R and then MOAT_OUT.
     */
    public static final double PLAZA_R = 58.0;
    public static final double MOAT_IN = 58.0; // hendeğin iç yarıçapı
    public static final double MOAT_OUT = 63.0; // hendeğin dış yarıçapı
    public static final double DOME_R = 30.0;

    public enum Zone {VOID, PLAZA, MOAT, MEADOW, FOREST, ROAD, RIVER, CAMP, GATE, MOUNTAIN, PEAK}

    /**
     * Bir kamp. {@link #gateAngle}: kamptan merkeze bakan yön.
     */
    public record Camp(String boss, int x, int z, int r,
                       boolean cellar,
                       int wall, int tents, int houses) {
        /**
         * Example: for the camp at (8, -2152) this is atan2(2152, -8), about 1.5745 radians,
         * pointing almost straight along +z toward the origin.
         */
        public double gateAngle() {
            return Math.atan2(-z, -x);
        }
    }

    /**
     * Order matters: river k, road k, box k and box CAMPS.length + k all belong to camp k, and
     * campNear returns the first match in this order.
     */
    public static final Camp[] CAMPS = {
            new Camp("thalaghor", 8, -2152, 64, false, 5, 7, 3),
            new Camp("mountain", 2280, -72, 80, false, 6, 10, 5),
            new Camp("chained", -2280, -104, 82, true, 6, 10, 5),
            new Camp("falkreth", -1416, 1512, 150, true, 8, 28, 12),
            new Camp("rotten", 1272, 1560, 80, false, 6, 10, 5),
    };

    /** Boss arenasının merkezi. */
    public static final double BM_X = 2920, BM_Z = -170;
    /** Giriş kapısı. */
    public static final int GATE_X = 0, GATE_Z = 1620;
    /**
     * Assigned at the end of the static block, because height goes through sample, which needs
     * RIVERS, ROADS and BOX already filled.
     */
    public static final Vec3 ARRIVAL;

    // ---- Gürültü kaynakları (sabit tohumlu) ----
    private static final SimplexNoise NOISE1 = new SimplexNoise(new LegacyRandomSource(725201L), true);
    private static final SimplexNoise NOISE2 = new SimplexNoise(new LegacyRandomSource(725202L), true);
    private static final SimplexNoise NOISE3 = new SimplexNoise(new LegacyRandomSource(725203L), true);
    private static final SimplexNoise NOISE4 = new SimplexNoise(new LegacyRandomSource(725204L), true);

    /** 1..3 ilgili gürültüyü, diğer değerler dördüncüyü örnekler. */
    public static double noise(int which, double x, double z) {
        // Any value of which outside 1..3, including 0 and negatives, falls through to NOISE4.
        return (which == 1 ? NOISE1 : which == 2 ? NOISE2 : which == 3 ? NOISE3 : NOISE4).get(x, z);
    }

    // ---- Nehirler ve yollar (kamp başına bir tane, artı kapı yolu) ----
    static final double[][] RIVERS = new double[CAMPS.length][]; // x, z çiftleri
    /**
     * One slot more than CAMPS: the last entry is the gate road.
     */
    static final double[][] ROADS = new double[CAMPS.length + 1][]; // x, z çiftleri
    /**
     * River boxes sit at 0..n-1, camp road boxes at n..2n-1 and the gate road box at 2n, so road k
     * always uses BOX[n + k].
     */
    private static final double[][] BOX = new double[CAMPS.length * 2 + 1][]; // minX,minZ,maxX,maxZ

    static {
        // Her kamptan merkeze doğru kıvrılarak akan nehir ve yanında ona paralel yol.
        for (int k = 0; k < CAMPS.length; k++) {
            Camp c = CAMPS[k];
            // Unit vector from the camp toward the origin; len is nonzero because no camp sits at
            // the origin.
            double dx = -c.x, dz = -c.z, len = Math.sqrt(dx * dx + dz * dz);
            double ux = dx / len, uz = dz / len;
            double px = -uz, pz = ux;            // akış yönüne dik
            // Example: for the camp at (8, -2152), len is about 2152, so tEnd is about 2092 and
            // the river stops about 60 blocks from the origin, two blocks outside the plaza.
            double tEnd = len - PLAZA_R - 2;      // meydanın hemen önünde biter
            int steps = 72;
            // 73 points stored as interleaved x, z pairs.
            double[] rr = new double[(steps + 1) * 2];
            double[] ll = new double[(steps + 1) * 2];
            for (int i = 0; i <= steps; i++) {
                double t = (double) i / steps, d = t * tEnd;
                // Menderes: iki sinüsün toplamı, uçlara doğru sönümlenir
                double sw = Math.sin(Math.PI * Math.min(1.0, t * 1.15))
                        * (70 * Math.sin(t * Math.PI * 2.2 + k * 1.7) + 28 * Math.sin(t * Math.PI * 6.1 + k));
                // The outer sine is zero at the camp and stays at 1 once t reaches 1/1.15 ≈ 0.87.
                // This line fades the swing linearly from full at t = 0.86 to zero at t = 1, so
                // both ends lie on the straight line from camp to centre.
                if (t > 0.86) sw *= Math.max(0.0, (1 - t) / 0.14);
                rr[i * 2] = c.x + ux * d + px * sw;
                rr[i * 2 + 1] = c.z + uz * d + pz * sw;
            }
            for (int i = 0; i <= steps; i++) {
                // The tangent comes from the neighbours on either side. At the ends a or b clamps
                // to the point itself, giving a one-sided difference, and the 1e-9 on L avoids
                // division by zero for coincident points.
                int a = Math.max(0, i - 1), b = Math.min(steps, i + 1);
                double tx = rr[b * 2] - rr[a * 2], tz = rr[b * 2 + 1] - rr[a * 2 + 1];
                double L = Math.sqrt(tx * tx + tz * tz) + 1e-9;
                double off = 13 + 3 * Math.sin(i * 0.37 + k); // nehirden yana uzaklık
                // The offset runs along the tangent rotated a quarter turn, 10 to 16 blocks from
                // the river, so the road stays parallel on one side of it.
                ll[i * 2] = rr[i * 2] - tz / L * off;
                ll[i * 2 + 1] = rr[i * 2 + 1] + tx / L * off;
            }
            // Yolun son noktası merkeze doğru uzatılır.
            int l = steps * 2;
            double edx = ll[l], edz = ll[l + 1], eL = Math.sqrt(edx * edx + edz * edz);
            double[] road = Arrays.copyOf(ll, ll.length + 2);
            // Appends one point at radius 53 in the direction of the last road point, which is
            // inside PLAZA_R, so the road reaches into the plaza.
            road[ll.length] = edx / eL * 53.0;
            road[ll.length + 1] = edz / eL * 53.0;
            RIVERS[k] = rr;
            ROADS[k] = road;
            BOX[k] = bounds(rr);
            BOX[CAMPS.length + k] = bounds(road);
        }
        // Kapıdan merkeze hafifçe kıvrılan yol.
        int N = 40;
        double[] gr = new double[(N + 1) * 2];
        for (int i = 0; i <= N; i++) {
            // z runs from 1620 down to 246, just outside the ring road at radius 244. x swings up
            // to 26 blocks and returns to GATE_X at both ends because sin(πt) is zero there.
            double t = (double) i / N, z = GATE_Z - t * 1374.0;
            gr[i * 2] = GATE_X + 26 * Math.sin(t * Math.PI * 2) * Math.sin(Math.PI * t);
            gr[i * 2 + 1] = z;
        }
        ROADS[CAMPS.length] = gr;
        BOX[CAMPS.length * 2] = bounds(gr);

        // Samples six blocks inside the gate; the arrival sits one block above that height, at the
        // centre of the column.
        int ay = height(GATE_X, GATE_Z - 6);
        ARRIVAL = new Vec3(GATE_X + 0.5, ay + 1, GATE_Z - 5.5);
    }

    private static double[] bounds(double[] p) {
        // An empty array leaves these sentinels in place, giving an inverted box that polyDist
        // rejects for any realistic point.
        double mnx = 1e9, mnz = 1e9, mxx = -1e9, mxz = -1e9;
        for (int i = 0; i < p.length; i += 2) {
            mnx = Math.min(mnx, p[i]);
            mxx = Math.max(mxx, p[i]);
            mnz = Math.min(mnz, p[i + 1]);
            mxz = Math.max(mxz, p[i + 1]);
        }
        return new double[]{mnx, mnz, mxx, mxz};
    }

    /** Çoklu çizgiye uzaklık; en yakın noktanın [0,1] konumu tOut'a yazılır. Kutunun dışında MAX_VALUE. */
    static double polyDist(double[] p, double[] box, double x, double z, double margin, double[] tOut) {
        // Outside the box grown by margin no segment is examined and tOut is left untouched.
        // sample relies on this, since it only reads tOut after finding a smaller distance.
        if (x < box[0] - margin || x > box[2] + margin || z < box[1] - margin || z > box[3] + margin)
            return Double.MAX_VALUE;
        double best = Double.MAX_VALUE, bestT = 0;
        int segs = p.length / 2 - 1;
        for (int i = 0; i < segs; i++) {
            double ax = p[i * 2], az = p[i * 2 + 1], bx = p[i * 2 + 2], bz = p[i * 2 + 3];
            double ddx = bx - ax, ddz = bz - az, len2 = ddx * ddx + ddz * ddz;
            // Projects the point onto the segment, clamped to its ends; a zero-length segment uses
            // its start point.
            double f = len2 < 1e-9 ? 0 : Mth.clamp(((x - ax) * ddx + (z - az) * ddz) / len2, 0, 1);
            double ex = ax + ddx * f - x, ez = az + ddz * f - z, d = ex * ex + ez * ez;
            if (d < best) {
                best = d;
                // The position counts segments, not length. Example: the nearest point halfway
                // along segment 36 of 72 gives (36 + 0.5) / 72 ≈ 0.507.
                bestT = (i + f) / segs;
            }
        }
        if (tOut != null) tOut[0] = bestT;
        // Squared distances are compared, and only the winner is square-rooted.
        return Math.sqrt(best);
    }

    // ----------------------------------------------------------------------
    // Arazi
    // ----------------------------------------------------------------------

    public static final class Sample {
        /**
         * These defaults stay for columns outside the sector: a VOID zone, an Integer.MIN_VALUE
         * height and a null camp.
         */
        public Zone zone = Zone.VOID;
        public int height = Integer.MIN_VALUE;
        public Camp camp;
        public double campDist = Double.MAX_VALUE, riverDist = Double.MAX_VALUE;
        public double riverHalf = 3, roadDist = Double.MAX_VALUE;
        public double r, mountain;
    }

    static double smooth(double from, double to, double x) {
        // Smoothstep. from may exceed to, which gives a falling ramp. Example: smooth(300, 230,
        // 265) gives t = 0.5 and returns 0.5, while smooth(300, 230, 230) returns 1.
        double t = Mth.clamp((x - from) / (to - from), 0, 1);
        return t * t * (3 - 2 * t);
    }

    private static double ridge(double x, double z, SimplexNoise n) {
        // Peaks at 1 where the noise crosses zero and falls off on both sides, which draws sharp
        // ridge lines.
        double v = 1 - Math.abs(n.get(x, z));
        return v * v;
    }

    /**
     * Bir sütunun bölgesini, yüksekliğini ve yakındaki kamp/nehir/yol uzaklıklarını hesaplar.
     */
    public static Sample sample(int x, int z) {
        Sample s = new Sample();
        if (Math.abs(x) >= HALF || Math.abs(z) >= HALF) return s;
        double r = Math.sqrt((double) x * x + (double) z * z);
        s.r = r;

        double[] tOut = new double[1];
        for (Camp c : CAMPS) {
            // Picks the nearest camp by centre distance. CAMPS is non-empty, so s.camp is always
            // set past the bounds check, and the blends below read s.camp.r.
            double d = Math.sqrt(Mth.square(x - c.x) + Mth.square(z - c.z));
            if (d < s.campDist) {
                s.campDist = d;
                s.camp = c;
            }
        }
        for (int k = 0; k < CAMPS.length; k++) {
            // The 260 margin is wide enough that rivers still count for the widest blends below
            // (riverDist - 190 and riverHalf + 30) instead of being cut off by the box test.
            double d = polyDist(RIVERS[k], BOX[k], x, z, 260, tOut);
            if (d < s.riverDist) {
                s.riverDist = d;
                // Half-width along the river: about 2.4 at the camp, widest at about 4.2 near t ≈
                // 0.385, and back to 2.4 from t ≈ 0.77 onward, plus up to ±0.4 of noise.
                s.riverHalf = 2.4 + 1.8 * Math.sin(Math.PI * Math.min(1, tOut[0] * 1.3))
                        + 0.4 * NOISE3.get(x * 0.02, z * 0.02);
            }
        }
        for (int k = 0; k < ROADS.length; k++) {
            double d = polyDist(ROADS[k], BOX[CAMPS.length + k], x, z, 200, null);
            if (d < s.roadDist) s.roadDist = d;
        }
        // The ring at radius 244 lies just inside MEADOW_R. Its distance applies everywhere, even
        // where every polyline road was rejected by its box.
        s.roadDist = Math.min(s.roadDist, Math.abs(r - 244.0)); // çayırı çevreleyen halka yol

        // dağlık oranı
        double angA = Math.atan2(z, x);
        // The meadow boundary varies with angle around 1300, by up to ±320. The noise is sampled
        // on a circle of radius 1.6, so the boundary stays continuous all the way round.
        double meadowEdge = 1300 + 320 * NOISE2.get(Math.cos(angA) * 1.6, Math.sin(angA) * 1.6);
        // Negative when the column is inside any open-ground limit: the meadow edge, radius 330,
        // camp r + 200, 190 from a river or 150 from a road. Otherwise it is the positive distance
        // past the nearest of these limits.
        double forestD = Math.min(Math.min(Math.min(Math.min(
                r - meadowEdge, r - 330),
                s.campDist - (s.camp.r + 200)),
                s.riverDist - 190),
                s.roadDist - 150);
        double maxA = Math.max(Math.abs(x), Math.abs(z));
        // mu ramps from 0 at forestD ≤ 0 to 1 at 460, with the edge jittered by up to 110 blocks
        // of noise.
        double mu = smooth(0, 460, forestD + 110 * NOISE4.get(x / 300.0, z / 300.0));
        // boss arenası çevresi her zaman dağlık
        double bmd = Math.sqrt(Mth.square(x - BM_X) + Mth.square(z - BM_Z));
        // Within 330 blocks of the boss arena mu is 1, fading out by 760.
        mu = Math.max(mu, smooth(760, 330, bmd));
        if (maxA > HALF - 260) mu = 1;
        s.mountain = mu;

        // yükseklik
        double hills = GROUND_Y + 3.4 * NOISE1.get(x / 150.0, z / 150.0)
                + 1.6 * NOISE2.get(x / 42.0, z / 42.0);
        double range = 90
                + (60 + 90 * (0.5 + 0.5 * NOISE2.get(x / 1400.0, z / 1400.0))) * ridge(x / 950.0, z / 950.0, NOISE3)
                + 50 * ridge(x / 260.0, z / 260.0, NOISE1)
                + 16 * ridge(x / 75.0, z / 75.0, NOISE4)
                + 5 * NOISE4.get(x / 30.0, z / 30.0);
        // mu of 0 gives gentle hills only, and mu of 1 gives mountains that never dip below the
        // hills. The next line then adds 175 at the arena centre, about 64 at 400 blocks, scaled
        // by mu.
        double land = Mth.lerp(mu, hills, Math.max(hills, range));
        // boss arenasının etrafındaki zirve
        land += 175 * Math.exp(-Mth.square(bmd / 400.0)) * mu;
        // sektör kenarında duvar gibi yükselen dağlar
        if (maxA > HALF - 260) {
            // tt runs from 0 at 4740 to just under 1 at the edge, adding up to about 90 blocks
            // quadratically.
            double tt = (maxA - (HALF - 260)) / 260.0;
            land += tt * tt * 90;
        }
        // merkez çanağı düzleştirilir
        double bowl = Mth.lerp(smooth(300, 230, r), land, GROUND_Y + 0.7 * NOISE2.get(x / 30.0, z / 30.0));
        // The bowl line above flattens columns within 230 of the origin to GROUND_Y with slight
        // noise, blending back to terrain by 300. Inside 69, just past MOAT_OUT, the height is
        // exactly GROUND_Y.
        if (r < 69) bowl = GROUND_Y;
        // Camps are flat at GROUND_Y inside r + 6 and blend out by r + 34. Example: thalaghor,
        // with r 64, is flat out to 70 blocks from its centre.
        double camp = Mth.lerp(smooth(s.camp.r + 34, s.camp.r + 6, s.campDist), bowl, GROUND_Y);
        // Within riverHalf + 3 of the river line the height is GROUND_Y, two above RIVER_Y,
        // blending to the surrounding height by riverHalf + 30.
        double water = Mth.lerp(smooth(s.riverHalf + 30, s.riverHalf + 3, s.riverDist), camp, GROUND_Y);
        // yol üzerinde yükseklik tam sayıya yuvarlanır
        double road = Mth.lerp(smooth(4.5, 1.5, s.roadDist) * (1 - mu), water, Math.round(water));
        // Within 1.5 blocks of a road the height snaps to a whole number, fading out by 4.5; the
        // factor 1 - mu weakens this in mountains. The final height is capped at 360.
        s.height = (int) Math.round(Math.min(road, 360));

        // bölge
        if (r < PLAZA_R) s.zone = Zone.PLAZA;
        else if (r < MOAT_OUT) s.zone = Zone.MOAT;
        else if (s.riverDist < s.riverHalf) s.zone = Zone.RIVER;
        else if (s.campDist < s.camp.r + 1.5) s.zone = Zone.CAMP;
        else if (Mth.square(x - GATE_X) + Mth.square(z - GATE_Z) < 18 * 18) s.zone = Zone.GATE;
        else if (s.roadDist < 2.6 && mu < 0.6) s.zone = Zone.ROAD;
        else if (r < MEADOW_R) s.zone = Zone.MEADOW;
        else if (mu > 0.55) s.zone = bmd < 420 && s.height > RIVER_Y + 130 ? Zone.PEAK : Zone.MOUNTAIN;
        else s.zone = Zone.FOREST;
        // The zone chain above takes the first match: plaza and moat by radius, then river, camp,
        // a gate circle of radius 18, road only where mu < 0.6, meadow inside 250, then MOUNTAIN
        // or PEAK when mu > 0.55, otherwise FOREST. PEAK needs a column within 420 of the arena
        // and higher than 200. A river running through a camp therefore reads as RIVER.
        return s;
    }

    public static int height(int x, int z) {
        // Runs the full sample, so each call costs as much as sample.
        return sample(x, z).height;
    }

    public static Zone zone(double x, double z) {
        // Floors the coordinates, so -0.5 maps to column -1, not 0.
        return sample(Mth.floor(x), Mth.floor(z)).zone;
    }

    /** Hendek ve nehirdeki kan derinliği; nehrin ortasına doğru artar. */
    public static int bloodDepth(Sample s, int x, int z) {
        if (s.zone == Zone.MOAT) return 3;
        if (s.zone != Zone.RIVER) return 0;
        // River depth is 1 + round(2.6·sqrt(1 - d/half)). This gives 4 on the centre line, 2 at
        // three quarters of the way out (1 + round(1.3)) and 1 at the edge.
        return 1 + (int) Math.round(2.6 * Math.sqrt(Math.max(0, 1 - s.riverDist / s.riverHalf)));
    }

    /** Merkezi tam olarak (x, z) olan kamp, yoksa {@code null}. */
    public static Camp campAt(int x, int z) {
        // Matches the centre coordinates exactly, nothing near them.
        for (Camp c : CAMPS) if (c.x == x && c.z == z) return c;
        return null;
    }

    /** (x, z) noktasını r + {@code slack} içinde barındıran ilk kamp, yoksa {@code null}. */
    public static Camp campNear(double x, double z, double slack) {
        // Uses a strict inequality and returns the first match in CAMPS order, so overlapping
        // camps resolve to the earlier entry; a negative slack shrinks the radius.
        for (Camp c : CAMPS)
            if (Mth.square(x - c.x) + Mth.square(z - c.z) < Mth.square(c.r + slack)) return c;
        return null;
    }
}
