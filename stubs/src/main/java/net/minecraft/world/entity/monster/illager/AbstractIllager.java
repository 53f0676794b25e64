// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity.monster.illager;

import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractIllager extends Raider {
    protected AbstractIllager(EntityType<? extends AbstractIllager> type, Level level) {
        super(type, level);
    }
}
