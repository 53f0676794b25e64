// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A block that falls; it is set down again where it lands. */
public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.SAND.defaultBlockState();
    public boolean dropItem = true;
    private float fallDamagePerDistance;
    private int fallDamageMax;

    private FallingBlockEntity(Level level, double x, double y, double z, BlockState state) {
        super(EntityTypes.FALLING_BLOCK, level);
        this.blockState = state;
        setPos(x, y, z);
        setOldPosAndRot();
    }

    /** Takes the block out of the level, leaving its fluid, and adds it falling in its place. */
    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity falling = new FallingBlockEntity(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, state);
        level.setBlock(pos, state.getFluidState().createLegacyBlock(), 3);
        level.addFreshEntity(falling);
        return falling;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void disableDrop() {
        dropItem = false;
    }

    /**
     * These values are only stored and saved: unlike the host, the landing block hurts no one
     * here.
     */
    public void setHurtsEntities(float perDistance, int max) {
        fallDamagePerDistance = perDistance;
        fallDamageMax = max;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.04;
    }

    @Override
    public void tick() {
        super.tick();
        if (!isNoGravity()) {
            setDeltaMovement(getDeltaMovement().add(0.0, -getDefaultGravity(), 0.0));
        }
        BlockPos before = blockPosition();
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.98));
        if (level().isClientSide()) {
            return;
        }
        BlockPos at = blockPosition();
        if (!level().getBlockState(at).isAir() && getDeltaMovement().y < 0.0) {
            BlockPos rest = level().getBlockState(before).isAir() ? before : at.above();
            // A spot that cannot take the block loses it. Unlike the host, neither this nor the
            // time-out below drops an item, whatever dropItem says.
            if (level().getBlockState(rest).canBeReplaced()) {
                level().setBlock(rest, blockState, 3);
            }
            discard();
        } else if (tickCount > 600 || at.getY() < level().getMinY()) {
            discard();
        }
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
        output.putBoolean("DropItem", dropItem);
        output.putFloat("FallHurtAmount", fallDamagePerDistance);
        output.putInt("FallHurtMax", fallDamageMax);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        dropItem = input.getBooleanOr("DropItem", true);
        fallDamagePerDistance = input.getFloatOr("FallHurtAmount", 0.0f);
        fallDamageMax = input.getIntOr("FallHurtMax", 40);
    }
}
