// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;

public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel getLevel();

    default DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return getLevel().getCurrentDifficultyAt(pos);
    }
}
