// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A frame hung on a block face, holding one item. */
public class ItemFrame extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int rotation;
    private boolean fixed;

    /**
     * Unlike the host's frame, the direction is ignored: the frame is centred in the block rather
     * than hung on a face.
     */
    public ItemFrame(Level level, BlockPos pos, Direction direction) {
        super(EntityTypes.ITEM_FRAME, level);
        setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }

    /**
     * The update flag is ignored here, though the host acts on it.
     */
    public void setItem(ItemStack item, boolean update) {
        this.item = item.copyWithCount(1);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (fixed || isInvulnerable()) {
            return false;
        }
        if (!item.isEmpty()) {
            spawnAtLocation(level, item);
            item = ItemStack.EMPTY;
        } else {
            discard();
        }
        return true;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        if (!item.isEmpty()) {
            output.store("Item", ItemStack.CODEC, item);
        }
        output.putByte("ItemRotation", (byte) rotation);
        output.putBoolean("Fixed", fixed);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        item = input.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        rotation = input.getByteOr("ItemRotation", (byte) 0);
        fixed = input.getBooleanOr("Fixed", false);
        setInvisible(input.getBooleanOr("Invisible", isInvisible()));
    }
}
