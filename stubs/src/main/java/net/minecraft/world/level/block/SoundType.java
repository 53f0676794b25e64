// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * Holds only break and fall sounds built from the name; Minecraft's type also has step, place and
 * hit sounds plus volume and pitch.
 */
public final class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType WOOL = new SoundType("wool");
    public static final SoundType GLASS = new SoundType("glass");
    public static final SoundType GRASS = new SoundType("grass");
    public static final SoundType ANVIL = new SoundType("anvil");
    public static final SoundType CHAIN = new SoundType("chain");
    public static final SoundType TUFF = new SoundType("tuff");
    public static final SoundType DEEPSLATE = new SoundType("deepslate");
    public static final SoundType DEEPSLATE_BRICKS = new SoundType("deepslate_bricks");
    public static final SoundType NETHERRACK = new SoundType("netherrack");
    public static final SoundType NETHER_BRICKS = new SoundType("nether_bricks");
    public static final SoundType NETHER_WOOD = new SoundType("nether_wood");
    public static final SoundType SOUL_SOIL = new SoundType("soul_soil");
    public static final SoundType BONE_BLOCK = new SoundType("bone_block");
    public static final SoundType HONEY_BLOCK = new SoundType("honey_block");
    public static final SoundType POWDER_SNOW = new SoundType("powder_snow");
    public static final SoundType AMETHYST = new SoundType("amethyst_block");
    public static final SoundType AMETHYST_CLUSTER = new SoundType("amethyst_cluster");
    public static final SoundType SWEET_BERRY_BUSH = new SoundType("sweet_berry_bush");

    private final SoundEvent breakSound;
    private final SoundEvent fallSound;

    private SoundType(String name) {
        this.breakSound = event(name, "break");
        this.fallSound = event(name, "fall");
    }

    private static SoundEvent event(String name, String action) {
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("block." + name + "." + action));
    }

    public SoundEvent getBreakSound() {
        return breakSound;
    }

    public SoundEvent getFallSound() {
        return fallSound;
    }
}
