// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.TeleportTransition;

/** A block that carries entities standing in it elsewhere. */
public interface Portal {
    default int getPortalTransitionTime(ServerLevel level, Entity entity) {
        return 0;
    }

    TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos);

    default Transition getLocalTransition() {
        return Transition.NONE;
    }

    enum Transition {
        CONFUSION, NONE
    }
}
