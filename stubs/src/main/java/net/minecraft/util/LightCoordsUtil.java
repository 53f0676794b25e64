// Stand-in of the host's API for this project: not the real host.
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

/** Block and sky light (0..15) packed for rendering: block in bits 4-7, sky in bits 20-23. */
public final class LightCoordsUtil {
    private LightCoordsUtil() {
    }

    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    public static int getLightCoords(Level level, BlockPos pos) {
        return pack(level.getBrightness(LightLayer.BLOCK, pos), level.getBrightness(LightLayer.SKY, pos));
    }
}
