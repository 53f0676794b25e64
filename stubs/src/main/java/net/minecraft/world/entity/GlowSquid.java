// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class GlowSquid extends AgeableMob {
    public GlowSquid(EntityType<? extends GlowSquid> type, Level level) {
        super(type, level);
    }

    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return null;
    }
}
