/*
 * Spawns the Keeper boss when a player in survival or adventure mode comes near, and keeps a saved
 * "slain" flag once that Keeper has died. serverTick checks every 10 game ticks. It stops if the
 * seal is slain, if no player is within 22 blocks, if any of the 7x7 chunks around the seal has
 * unloaded entities, or if a live Keeper is already in range. summon places the new Keeper behind
 * the seal and hands it to emerge. keeperDied sets the flag on nearby seals and rekindle clears
 * it, so one death keeps the seal dormant until someone rekindles it.
 */
package com.torrolor.saga.everglow;

import com.torrolor.saga.compat.Nbt;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Arms the Keeper fight. While a non-spectator, non-creative player is within range, the
 * surrounding entities are loaded and no Keeper is present nearby, the Keeper rises. When the
 * Keeper dies, every seal near its home is marked slain and stays dormant until rekindled.
 */
public class KeeperSealBlockEntity extends BlockEntity {
    /**
     * While true, serverTick returns early. keeperDied sets it, rekindle clears it, and it is
     * saved under the "Slain" key.
     */
    private boolean slain;

    public KeeperSealBlockEntity(BlockPos pos, BlockState state) {
        super(EverglowLife.KEEPER_SEAL_BE.get(), pos, state);
    }

    /**
     * The box is the seal's block grown by 64 on x and z and 32 on y, so it spans 129 x 65 x 129
     * blocks. Removed Keepers are filtered out so a dying one does not block a respawn.
     */
    private List<Keeper> present(ServerLevel level) {
        return level.getEntitiesOfClass(Keeper.class,
                new AABB(worldPosition).inflate(64, 32, 64), k -> !k.isRemoved());
    }

    /**
     * Checks 49 chunks, the seal's chunk and three in each direction. This stops present() from
     * reporting an empty area just because entities there have not loaded yet.
     */
    private boolean entitiesLoaded(ServerLevel level) {
        ChunkPos c = ChunkPos.containing(worldPosition);
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++)
            if (!level.areEntitiesLoaded(ChunkPos.pack(c.x() + dx, c.z() + dz))) return false;
        return true;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, KeeperSealBlockEntity be) {
        if (!(level instanceof ServerLevel server)) return;
        if (be.slain || server.getGameTime() % 10 != 0) return;
        // The search starts from the block's horizontal centre at its bottom face. The predicate
        // skips spectators and creative players.
        Player player = server.getNearestPlayer(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 22,
                p -> !p.isSpectator() && !((Player) p).isCreative());
        if (player == null || !be.entitiesLoaded(server) || !be.present(server).isEmpty()) return;
        // If the nearest player is not a ServerPlayer, summon gets a null target.
        be.summon(server, player instanceof ServerPlayer sp ? sp : null);
    }

    /** Re-arms a slain seal and summons the Keeper again if none is around. */
    public boolean rekindle(ServerLevel level, Player player) {
        // Uses the same load and presence checks as serverTick. If any fails, it returns false and
        // leaves the flag set.
        if (!slain || !entitiesLoaded(level) || !present(level).isEmpty()) return false;
        slain = false;
        setChanged();
        summon(level, player instanceof ServerPlayer sp ? sp : null);
        return true;
    }

    public boolean slain() { return slain; }

    /**
     * create may return null, and then nothing spawns. For a seal at z=100, the Keeper starts at
     * bed z=89.5, one block lower, and the stand point is z=95.5. Yaw 0 faces +z, toward the seal.
     * finalizeSpawn runs before the entity is added, and emerge runs after.
     */
    private void summon(ServerLevel level, ServerPlayer target) {
        Keeper keeper = EverglowLife.KEEPER.get().create(level, EntitySpawnReason.EVENT);
        if (keeper == null) return;
        Vec3 bed = new Vec3(worldPosition.getX() + 0.5, worldPosition.getY() - 1, worldPosition.getZ() - 10.5);
        Vec3 stand = new Vec3(worldPosition.getX() + 0.5, worldPosition.getY() - 1, worldPosition.getZ() - 4.5);
        keeper.snapTo(bed.x, bed.y, bed.z, 0, 0);
        keeper.setYHeadRot(0);
        keeper.yBodyRot = 0;
        keeper.finalizeSpawn(level, level.getCurrentDifficultyAt(worldPosition),
                EntitySpawnReason.TRIGGERED, null);
        level.addFreshEntity(keeper);
        keeper.emerge(worldPosition, bed, stand, target);
    }

    /** Marks every seal near the slain Keeper's home as slain. */
    public static void keeperDied(ServerLevel level, Keeper keeper) {
        // Uses the Keeper's current block when it has no home.
        BlockPos arena = keeper.home() != null ? keeper.home() : keeper.blockPosition();
        // Bounds are inclusive: a 5x5x5 cube of 125 positions around the arena.
        BlockPos.betweenClosedStream(arena.offset(-2, -2, -2), arena.offset(2, 2, 2)).forEach(p -> {
            if (level.getBlockEntity(p) instanceof KeeperSealBlockEntity seal) {
                seal.slain = true;
                seal.setChanged();
            }
        });
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        CompoundTag tag = new CompoundTag();
        Nbt.registries();
        // The finally block writes the tag to out even if super.saveAdditional throws. In that
        // case the tag lacks "Slain".
        try {
            super.saveAdditional(out);
            tag.putBoolean("Slain", slain);
        } finally {
            Nbt.write(out, tag);
        }
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        CompoundTag tag = Nbt.read(in);
        in.lookup();
        super.loadAdditional(in);
        // A missing key reads as false, so a seal with no saved flag starts armed.
        slain = tag.getBooleanOr("Slain", false);
    }
}
