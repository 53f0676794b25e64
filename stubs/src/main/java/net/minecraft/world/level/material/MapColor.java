// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.material;

/**
 * Carries no id or colour value, unlike the real class, whose entries each hold an index and an
 * RGB colour used on maps.
 */
public final class MapColor {
    public static final MapColor NONE = new MapColor();
    public static final MapColor SAND = new MapColor();
    public static final MapColor WOOL = new MapColor();
    public static final MapColor FIRE = new MapColor();
    public static final MapColor ICE = new MapColor();
    public static final MapColor SNOW = new MapColor();
    public static final MapColor CLAY = new MapColor();
    public static final MapColor QUARTZ = new MapColor();
    public static final MapColor COLOR_ORANGE = new MapColor();
    public static final MapColor COLOR_LIGHT_BLUE = new MapColor();
    public static final MapColor COLOR_GRAY = new MapColor();
    public static final MapColor COLOR_LIGHT_GRAY = new MapColor();
    public static final MapColor COLOR_CYAN = new MapColor();
    public static final MapColor COLOR_PURPLE = new MapColor();
    public static final MapColor COLOR_BLUE = new MapColor();
    public static final MapColor COLOR_RED = new MapColor();
    public static final MapColor COLOR_BLACK = new MapColor();
    public static final MapColor GOLD = new MapColor();
    public static final MapColor LAPIS = new MapColor();
    public static final MapColor NETHER = new MapColor();
    public static final MapColor TERRACOTTA_WHITE = new MapColor();
    public static final MapColor TERRACOTTA_ORANGE = new MapColor();
    public static final MapColor TERRACOTTA_BROWN = new MapColor();
    public static final MapColor TERRACOTTA_RED = new MapColor();
    public static final MapColor CRIMSON_NYLIUM = new MapColor();
    public static final MapColor CRIMSON_STEM = new MapColor();

    private MapColor() {}
}
