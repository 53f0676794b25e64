// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.MapCodec;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/** Turns one placement origin into the positions a feature is tried at; registered as its codec. */
public interface PlacementModifier {
    void modify(PlacementContext context, RandomSource random, BlockPos origin, Consumer<BlockPos> output);

    MapCodec<? extends PlacementModifier> codec();
}
