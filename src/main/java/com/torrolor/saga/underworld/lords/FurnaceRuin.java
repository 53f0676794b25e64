package com.torrolor.saga.underworld.lords;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * An ordered ledger of every block the forge ruins, remembering what was there so it can be put
 * back — gradually (a few blocks per tick) or all at once. Ruined blocks may be flung into the air
 * as {@link Debris}.
 */
public final class FurnaceRuin {

    /**
     * The ledger is capped at 6000 blocks. Past that, ruin refuses every change, so nothing is
     * altered without being recorded. The cap counts only the ledger, not the mending queue.
     */
    private static final int MAX = 6000;

    /**
     * Insertion order is ruin order, and it is also the order of restoration.
     */
    private final LinkedHashMap<BlockPos, BlockState> was = new LinkedHashMap<>();
    /** The staged re-emergence queue — surfaces gradually, not instantly. */
    private final ArrayDeque<Map.Entry<BlockPos, BlockState>> mending = new ArrayDeque<>();
    /** Centre of a column that is never touched, and its horizontal radius. */
    @Nullable private Vec3 spare;
    private double spareR = 9;
    /** Live slag/stone flung into the air — capped so a big collapse can't carpet the world. */
    private int debrisLive;

    /** Sets the point (and horizontal radius) around which no block is ruined; null spares nothing. */
    public void spare(@Nullable Vec3 at, double radius) { this.spare = at; this.spareR = radius; }
    public boolean any() { return !was.isEmpty() || !mending.isEmpty(); }

    /**
     * Air, fluids and block entities are refused, since only the state is recorded. Unbreakable
     * blocks and ids containing gate, anvil or portal are refused too.
     */
    private boolean touchable(ServerLevel level, BlockPos pos, BlockState s) {
        if (s.isAir() || !s.getFluidState().isEmpty() || s.hasBlockEntity()) return false;
        if (s.getDestroySpeed(level, pos) < 0) return false;   // unbreakable blocks stay intact
        String id = s.getBlock().getDescriptionId();
        if (id.contains("gate") || id.contains("anvil") || id.contains("portal")) return false;
        // Leave the spared column untouched.
        if (spare != null && Math.hypot(pos.getX() + 0.5 - spare.x, pos.getZ() + 0.5 - spare.z) < spareR) return false;
        return true;
    }

    /**
     * Replace one block: remember the original, set {@code to}, and occasionally throw it into the
     * air as a tumbling rock that lands with a pop, or else puff block particles.
     *
     * @param force   how hard to throw it (0 = no flinging);
     * @param origin  the centre it flings away from.
     */
    public boolean ruin(ServerLevel level, BlockPos pos, BlockState to, double force, Vec3 origin) {
        if (was.size() >= MAX) return false;
        BlockState old = level.getBlockState(pos);
        // Replacing a block with the same state is skipped, so it is neither recorded nor counted.
        if (!touchable(level, pos, old) || old == to) return false;
        // putIfAbsent keeps the first original. A block ruined twice, such as cracked brick later
        // turned to air, mends back to what stood before any ruin.
        was.putIfAbsent(pos.immutable(), old);
        // Clients are told, but neighbours are not notified, so nearby blocks do not react to the
        // change.
        level.setBlock(pos, to, Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_CLIENTS);
        // Half of the ruined blocks fling while fewer than 600 are counted live.
        if (force > 0 && debrisLive < 600 && level.getRandom().nextInt(2) == 0) {
            RandomSource rng = level.getRandom();
            Vec3 c = Vec3.atCenterOf(pos);
            // The outward push is horizontal only. A block straight above or below the origin gets
            // a random direction instead.
            Vec3 out = c.subtract(origin).multiply(1, 0, 1);
            // With force 1, the horizontal speed is 0.3..0.8 and the upward speed is 0.6..1.3.
            Vec3 v = (out.lengthSqr() < 1.0E-3 ? new Vec3(rng.nextGaussian(), 0, rng.nextGaussian()).normalize()
                    : out.normalize())
                    .scale(force * (0.3 + rng.nextDouble() * 0.5))
                    .add(0, force * (0.6 + rng.nextDouble() * 0.7), 0);
            Debris.fling(level, c.add(0, -0.4, 0), old, v, 0.6f + rng.nextFloat() * 0.5f);
            // The count is never lowered on landing; tick lowers it over time instead.
            debrisLive++;
        } else if (level.getRandom().nextInt(3) == 0) {
            level.sendParticles(new BlockParticleOption(
                    ParticleTypes.BLOCK, old), pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5, 6, .3, .3, .3, .1);
        }
        return true;
    }

    /** A bowl cut into the ground, dressed in loose shattered stone around the rim, with what stands
        just above it knocked away. */
    public void crater(ServerLevel level, Vec3 c, int groundY, double radius, double blast) {
        RandomSource rng = level.getRandom();
        // For example, radius 4.2 gives r = 6, which scans a 13 x 13 square.
        int r = Mth.ceil(radius) + 1;
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            // Up to 0.8 of jitter roughens the rim. Anything past radius + 0.6 is left alone.
            double d = Math.sqrt(dx * dx + dz * dz) + rng.nextDouble() * 0.8;
            if (d > radius + 0.6) continue;
            BlockPos floor = BlockPos.containing(c.x + dx, groundY - 1, c.z + dz);
            // With radius 6, the pit covers d < 3.9 and the two-deep heart covers d < 2.1.
            if (d < radius * 0.65) {
                // The pit floor drops a block (deeper in the heart), dusted with magma.
                int depth = d < radius * 0.35 ? 2 : 1;
                for (int k = 0; k < depth; k++)
                    this.ruin(level, floor.below(k), Blocks.AIR.defaultBlockState(),
                            k == 0 ? blast : 0, c);
                if (rng.nextInt(3) == 0)
                    this.ruin(level, floor.below(depth), Blocks.MAGMA_BLOCK.defaultBlockState(), 0, c);
            } else if (rng.nextInt(2) == 0) {
                // The outer ring: loose shattered stone and magma.
                this.ruin(level, floor, rng.nextInt(3) == 0 ? Blocks.MAGMA_BLOCK.defaultBlockState()
                        : rng.nextBoolean() ? Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState()
                        : Blocks.BLACKSTONE.defaultBlockState(), 0, c);
            }
            // Knock away what stands just above, flinging it.
            for (int h = 0; h <= 2; h++) {
                BlockPos above = floor.above(1 + h);
                BlockState a = level.getBlockState(above);
                if (a.isAir() || !a.getFluidState().isEmpty()) continue;
                // Blocks above are flung at 80% of the blast. Air and fluid were already skipped,
                // and ruin applies the other checks.
                double f = blast * 0.8;
                this.ruin(level, above, Blocks.AIR.defaultBlockState(), f, c);
            }
        }
    }

    /** Stress fractures through one column between two heights, each block cracked by chance. */
    public void crack(ServerLevel level, BlockPos col, int yTop, int yStop, double chance, Vec3 origin) {
        RandomSource rng = level.getRandom();
        // The loop runs upward from yTop to yStop inclusive, and does nothing when yTop > yStop.
        for (int y = yTop; y <= yStop; y++) {
            if (rng.nextDouble() > chance) continue;
            BlockPos p = new BlockPos(col.getX(), y, col.getZ());
            if (level.getBlockState(p).isAir()) continue;
            // One block in three becomes cracked brick and the rest turn to air, all thrown with
            // force 0.9.
            this.ruin(level, p, rng.nextInt(3) == 0 ? Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState()
                    : Blocks.AIR.defaultBlockState(), 0.9, origin);
        }
    }

    /** Queue every ruined block for restoration. */
    public void beginMending() {
        // The ledger moves to the queue in ruin order and is cleared, so later ruins start a fresh
        // ledger.
        for (Map.Entry<BlockPos, BlockState> e : was.entrySet()) mending.add(Map.entry(e.getKey(), e.getValue()));
        was.clear();
    }

    /** Restore a few blocks per tick, in the order they were ruined, with fire wakes. */
    public void tick(ServerLevel level) {
        // Let the debris budget recover over time.
        if (debrisLive > 0 && level.getGameTime() % 40 == 0) debrisLive = Math.max(0, debrisLive - 60);
        // At most 60 entries are restored per tick, so a full 6000-block ledger takes 100 ticks (5
        // s).
        int budget = 0;
        while (!mending.isEmpty() && budget++ < 60) {
            Map.Entry<BlockPos, BlockState> e = mending.poll();
            // Entries in unloaded chunks go to the back of the queue and still use up the tick's
            // budget.
            if (!level.isLoaded(e.getKey())) { mending.add(e); continue; }
            // UPDATE_ALL is used here, so neighbours react to the restored block.
            level.setBlock(e.getKey(), e.getValue(), Block.UPDATE_ALL);
            if (level.getRandom().nextInt(4) == 0) {
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, e.getKey().getX() + .5,
                        e.getKey().getY() + 1, e.getKey().getZ() + .5, 2, .3, .1, .3, .01);
                level.sendParticles(ParticleTypes.FLAME, e.getKey().getX() + .5,
                        e.getKey().getY() + 1, e.getKey().getZ() + .5, 1, .3, .1, .3, .01);
            }
        }
    }

    /** Restore everything immediately. */
    public void mendNow(ServerLevel level) {
        // Pending ruins join the queue first. Everything is then set with no loaded check and no
        // per-tick limit.
        beginMending();
        while (!mending.isEmpty()) {
            Map.Entry<BlockPos, BlockState> e = mending.poll();
            level.setBlock(e.getKey(), e.getValue(), Block.UPDATE_ALL);
        }
    }

    // ===== Persistence — so the ruin survives a world reload =====
    private static final String NBT_RUIN = "FurnaceRuin";

    /**
     * The ledger and the queue go into one list. On load, everything comes back as unmended ledger
     * until beginMending runs again.
     */
    public void save(CompoundTag data) {
        ListTag all = new ListTag();
        for (Map.Entry<BlockPos, BlockState> e : was.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putLong("P", e.getKey().asLong());
            t.put("S", NbtUtils.writeBlockState(e.getValue()));
            all.add(t);
        }
        for (Map.Entry<BlockPos, BlockState> e : mending) {
            CompoundTag t = new CompoundTag();
            t.putLong("P", e.getKey().asLong());
            t.put("S", NbtUtils.writeBlockState(e.getValue()));
            all.add(t);
        }
        data.put(NBT_RUIN, all);
    }

    /**
     * Only blocks are restored; the spared column and the debris count are left as they stand.
     */
    public void load(CompoundTag data, HolderGetter<Block> blocks) {
        was.clear();
        mending.clear();
        ListTag list = data.getListOrEmpty(NBT_RUIN);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompoundOrEmpty(i);
            was.put(BlockPos.of(t.getLongOr("P", 0L)),
                    NbtUtils.readBlockState(blocks, t.getCompoundOrEmpty("S")));
        }
    }
}
