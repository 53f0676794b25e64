// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        super(EntityTypes.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        this.value = value;
    }

    /** Adds orbs worth {@code amount} in all at the place. */
    public static void award(ServerLevel level, Vec3 pos, int amount) {
        while (amount > 0) {
            int part = getExperienceValue(amount);
            amount -= part;
            level.addFreshEntity(new ExperienceOrb(level, pos.x, pos.y, pos.z, part));
        }
    }

    /** The size of the next orb to split off a total: the largest power of two not above it. */
    public static int getExperienceValue(int total) {
        return total <= 0 ? 0 : Integer.highestOneBit(total);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putInt("Value", value);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        value = input.getIntOr("Value", 0);
    }
}
