package com.torrolor.saga.everglow;

import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

/**
 * Единая аналитическая карта биома. Высота, поверхность и зона вычисляются одними
 * и теми же функциями из шума и координат — чанки стыкуются бесшовно сами (любой
 * край просто сэмплирует общую функцию), а фича-проходы могут проверить зону и
 * высоту в любой точке, не обращаясь к ещё не сгенерированной геометрии.
 *
 * Вход — со стороны -Z.
 */
public final class EverglowLayout {
    private EverglowLayout() {}

    /** Зоны биома. */
    public enum Zone { HEART, GARDENS, FOREST, LAKE, WALLS, DEEP }

    public static final int MIN_Y = 0;
    public static final int HEIGHT = 256;
    /** Верхняя граница свода; потолок держится минимум на 4 блока ниже. */
    public static final int ROOF = 251;
    public static final int WATER_Y = 58;

    /** Высота поверхности в сердце. */
    public static final int HEART_Y = 72;
    /** Нижняя высота поверхности вдоль дороги. */
    public static final int ROAD_Y = 60;
    /** Дно глубокого каньона. */
    public static final int DEEP_Y = 66;

    /** Радиус сердца. */
    public static final double HEART_R = 46;
    /** Базовый радиус внешней стены (до искажения шумом). */
    public static final double WALL_R = 430;
    public static final double CRYSTAL_R = 8.5;
    public static final int SEAL_Z = 22;
    /** Центр пруда. */
    public static final int POOL_X = 0;
    public static final int POOL_Z = 330;
    /** Полуширина каньона Глубины. */
    public static final int DEEP_HALF = 6;
    public static final int DOOR_Z = -492;

    // --- шум ---
    private static final SimplexNoise N1 = new SimplexNoise(new LegacyRandomSource(450721L), true);
    /**
     * Fixed seeds make the layout identical in every world, whatever the world seed.
     */
    private static final SimplexNoise N2 = new SimplexNoise(new LegacyRandomSource(450722L), true);
    private static final SimplexNoise N3 = new SimplexNoise(new LegacyRandomSource(450723L), true);
    private static final SimplexNoise N4 = new SimplexNoise(new LegacyRandomSource(450724L), true);

    /**
     * Layers 1 to 3 pick N1 to N3; any other value falls through to N4.
     */
    public static double noise(int layer, double x, double z) {
        return (layer == 1 ? N1 : layer == 2 ? N2 : layer == 3 ? N3 : N4).get(x, z);
    }

    /**
     * Reversed edges fade out instead of in: smooth(80, 46, 63) has t = 0.5 and returns 0.5.
     */
    static double smooth(double edge0, double edge1, double v) {
        double t = Mth.clamp((v - edge0) / (edge1 - edge0), 0, 1);
        return t * t * (3 - 2 * t);
    }

    // --- внешняя стена ---

    public static double wallR(double x, double z) {
        // Depends only on direction. Sampling the noise on circles keeps the radius continuous
        // across the ±180° seam.
        double a = Math.atan2(z, x);
        return WALL_R + 26 * noise(1, Math.cos(a) * 2.2, Math.sin(a) * 2.2)
                + 8 * noise(2, Math.cos(a) * 7.0, Math.sin(a) * 7.0);
    }

    // --- зоны ---

    /** Угол точки в градусах [0, 360), искажённый шумом, чтобы границы зон не были прямыми. */
    static double angle(double x, double z) {
        // Java % keeps the sign, so adding 360 and taking % again maps negative angles into [0,
        // 360).
        return ((Math.toDegrees(Math.atan2(z, x)) + 16 * noise(3, x / 140, z / 140)) % 360 + 360) % 360;
    }

    /** Плавные веса зон (сады / лес / озеро), сумма = 1. */
    static double[] weights(double x, double z) {
        double a = angle(x, z);
        // сектора 20–160°, 160–290°, 290–20°; ~14° зоны перехода.
        double wForest = band(a, 20, 160), wLake = band(a, 160, 290), wMount = band(a, 290, 380) + band(a, -70, 20);
        // Mount is split into two bands because a stays in [0, 360). Neighbouring transitions are
        // a ramp and its complement, so at a = 20 forest and mount weigh 0.5 each.
        double s = wForest + wLake + wMount;
        return new double[] { wForest / s, wLake / s, wMount / s };
    }

    private static double band(double a, double from, double to) {
        double f = 14;
        return smooth(from - f, from + f, a) * (1 - smooth(to - f, to + f, a));
    }

    /** Полоса каньона Глубины у южной стены. */
    public static boolean inDeep(double x, double z) {
        // The strip is 13 blocks wide (x from -6 to 6). It ends 14 blocks inside the wall radius
        // measured toward -Z and stops at z = -493.
        return Math.abs(x) <= DEEP_HALF + 0.5 && z <= -wallR(0, -WALL_R) + 14
                && z >= -493;
    }

    public static Zone zone(double x, double z) {
        double d = Math.sqrt(x * x + z * z);
        // DEEP is tested before WALLS because the canyon extends past the wall radius.
        if (inDeep(x, z) && d > wallR(x, z) - 14) return Zone.DEEP;
        if (d > wallR(x, z)) return Zone.WALLS;
        if (d < HEART_R) return Zone.HEART;
        double[] w = weights(x, z);
        return w[0] >= w[1] && w[0] >= w[2] ? Zone.GARDENS : w[1] >= w[2] ? Zone.FOREST : Zone.LAKE;
    }

    // --- дорога ---

    /** Расстояние до оси дороги: у сердца — кольцо радиуса 40, иначе линия вдоль Z, искривлённая шумом. */
    public static double roadDist(double x, double z) {
        double r = Math.sqrt(x * x + z * z);
        if (r < 52) return Math.abs(r - 40);
        // За прудом дороги нет.
        if (z > POOL_Z - 4) return 1e9;
        return Math.abs(x - 3 * noise(4, z / 90, 0.5));
    }

    // --- высота ---

    public static int height(int blockX, int blockZ) {
        double x = blockX, z = blockZ;
        double d = Math.sqrt(x * x + z * z);
        // Same test as in ceiling(), so the canyon floor and its vault always match.
        if (inDeep(blockX, blockZ) && d > wallR(x, z) - 14) return DEEP_Y;

        double[] w = weights(x, z);
        double cont = noise(1, x / 70, z / 70);     // низкие частоты — формы холмов
        double det = noise(2, x / 19, z / 19);      // мелкий рельеф
        double ridge = noise(3, x / 55, z / 55);
        double edge = noise(4, x / 90, z / 90);

        double lake = 68 + 9 * cont + 3 * det;
        double forest = 63 + 4 * edge + 1.5 * det;
        // The ridge term starts above 0.38 and caps at 24: ridge 0.5 adds 9.
        double mount = 45 + 5 * cont + Math.min(Math.max(0, ridge - 0.38) * 75, 24) + 1 * det;

        double h = w[0] * lake + w[1] * forest + w[2] * mount;

        // Ближе к сердцу рельеф выравнивается к HEART_Y.
        h = Mth.lerp(smooth(80, HEART_R, d), h, HEART_Y);

        // Вдоль дороги поверхность поднимается не ниже ROAD_Y.
        double rd = roadDist(x, z);
        // This only raises the surface. The target is h clamped to [ROAD_Y, HEART_Y], so 55
        // becomes 60 on the axis while 80 stays.
        if (rd < 6) h = Math.max(h, Mth.lerp(smooth(6, 3, rd), h, Math.max(ROAD_Y, Math.min(h, HEART_Y))));

        // Площадка пруда выравнивается к высоте WATER_Y + 10.
        h = Mth.lerp(smooth(30, 12, Math.hypot(blockX - POOL_X, blockZ - POOL_Z)), h, WATER_Y + 10);

        // У стены рельеф поднимается до потолка.
        double wr = wallR(x, z);
        // Applied last, so it overrides road and pool. Past wr + 4 the surface reaches ceiling +
        // 2, above the vault.
        h = Mth.lerp(smooth(wr - 16, wr + 4, d), h, ceiling(blockX, blockZ) + 2);

        return Mth.floor(h);
    }

    // --- свод ---

    /** Высота потолка свода. */
    public static int ceiling(int blockX, int blockZ) {
        double x = blockX, z = blockZ;
        double d = Math.sqrt(x * x + z * z);
        // The canyon vault is 79 at x = 0 and 73 at |x| = 6, 7 to 13 blocks above DEEP_Y.
        if (inDeep(blockX, blockZ) && d > wallR(x, z) - 14)
            return Math.max(HEART_Y + 1, Mth.floor(79 - x * x / 6.0));
        double t = Math.min(1, d / 450);
        double ceil = 150 + 78 * (1 - t * t)
                + 10 * noise(2, x / 60, z / 60) + 3 * noise(4, x / 13, z / 13);
        return Mth.clamp(Mth.floor(ceil), 120, EverglowLayout.ROOF - 4);
    }

    /** Вода ниже WATER_Y везде, кроме стен и Глубины. */
    public static boolean water(int x, int z, int y) {
        return y < WATER_Y && zone(x, z) != Zone.DEEP && zone(x, z) != Zone.WALLS;
    }
}
