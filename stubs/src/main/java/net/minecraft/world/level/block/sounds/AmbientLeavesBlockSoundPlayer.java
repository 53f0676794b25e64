// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.block.sounds;

/** The ambient sound a leaves block plays; this stand-in plays none. */
public final class AmbientLeavesBlockSoundPlayer {
    private static final AmbientLeavesBlockSoundPlayer NONE = new AmbientLeavesBlockSoundPlayer();

    private AmbientLeavesBlockSoundPlayer() {}

    public static AmbientLeavesBlockSoundPlayer noAmbientSound() {
        return NONE;
    }
}
