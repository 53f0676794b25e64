package com.torrolor.saga.sivaros;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.cosmos.Cosmos;
import com.torrolor.saga.cosmos.world.Writer;
import com.torrolor.saga.registry.AosoWorld;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

/** Raises the kingdom of Sivaros from its plan block by block, and fades it back to what
 *  stood there before. */
public final class SivarosBuilder {

    private SivarosBuilder() {}

    // -- timing ---------------------------------------------------------------

    public enum Mode { IDLE, RISING, FADING }

    /**
     * These fields are static, so only one sweep runs at a time across all levels.
     */
    private static Mode mode = Mode.IDLE;
    /** Positions for the current rise or fade, in placing order; {@code states} holds the
     *  state to place at each. */
    private static long[] order = new long[0];
    private static net.minecraft.world.level.block.state.BlockState[] states = new net.minecraft.world.level.block.state.BlockState[0];
    private static int cursor;
    private static int rate;
    private static int length;
    /** How many leading entries lie below the waterline. While rising, these are placed in
     *  larger batches before the rest. */
    private static int hidden;
    @javax.annotation.Nullable private static Runnable whenDone;
    private static int fixAt = -1;

    /** Clients are updated, shapes are kept as placed, nothing drops and no neighbour
     *  updates are sent. */
    static final int FLAGS = 50;

    // -- particles ------------------------------------------------------------

    /** Shown as the island rises. */
    static final net.minecraft.core.particles.ParticleOptions MIST =
            new net.minecraft.core.particles.DustParticleOptions(Nbt.rgb(new org.joml.Vector3f(0.45f, 0.65f, 1.0f)), 2.2f);
    /** Shown as the island fades. */
    static final net.minecraft.core.particles.ParticleOptions SMOKE =
            new net.minecraft.core.particles.DustParticleOptions(Nbt.rgb(new org.joml.Vector3f(0.62f, 0.68f, 0.78f)), 2.6f);

    /** Counts ticks; progress is saved every 200 of them while a sweep runs. */
    private static int steps;

    /** Chunk radius around the origin that the kingdom covers. */
    static final int CHUNKS = 13;

    /** Saves the record and, when asked, the chunks. */
    private static void persist(ServerLevel level, boolean flush) {
        try {
            if (flush) level.getChunkSource().save(false);
            SivarosData.get(level).setDirty();
            level.getDataStorage().save();
        } catch (RuntimeException e) {
            Aoso.LOG.warn("AOSO: could not write down Sivaros", e);
        }
    }

    /** Samples the kingdom's stone and gold above y 75 to tell whether it already stands in
     *  the world. */
    public static boolean present(ServerLevel level) {
        SPlan plan = SivarosKingdom.plan();
        BlockState cbr = SPlan.cbr();
        BlockState gold = SPlan.gold();
        BlockPos.MutableBlockPos bm = new BlockPos.MutableBlockPos();
        int seen = 0;
        int hits = 0;
        int n = 0;
        for (var e : plan.blocks.long2ObjectEntrySet()) {
            var s = e.getValue();
            if (s != cbr && s != gold) continue;
            long key = e.getLongKey();
            if (net.minecraft.core.BlockPos.getY(key) < 75) continue;
            // Only every 23rd qualifying block is checked, up to 240 in total.
            if (n++ % 23 != 0) continue;
            bm.set(net.minecraft.core.BlockPos.getX(key),
                   net.minecraft.core.BlockPos.getY(key),
                   net.minecraft.core.BlockPos.getZ(key));
            seen++;
            if (level.getBlockState(bm) == s) hits++;
            if (seen >= 240) break;
        }
        // More than half of the sampled blocks must match. For example, 240 seen needs 121 hits.
        // If nothing was sampled, the kingdom does not count as present.
        return seen > 0 && hits > seen * 0.5;
    }

    /** Removes a kingdom that stands without a record: rock and frost go back below the
     *  surface, air above it. */
    public static void purge(ServerLevel level) {
        load(level);
        SPlan plan = SivarosKingdom.plan();
        BlockState seabed = net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        BlockState rock = Cosmos.NEPTUNE_ROCK.get().defaultBlockState();
        BlockState frost = Cosmos.NEPTUNE_FROST.get().defaultBlockState();
        BlockPos.MutableBlockPos bm = new BlockPos.MutableBlockPos();
        int cleared = 0;
        for (var e : plan.blocks.long2ObjectEntrySet()) {
            long key = e.getLongKey();
            int y = net.minecraft.core.BlockPos.getY(key);
            bm.set(net.minecraft.core.BlockPos.getX(key), y, net.minecraft.core.BlockPos.getZ(key));
            BlockState was = level.getBlockState(bm);
            BlockState want = e.getValue();
            if (want.isAir()) {
                // Holes the plan dug below the waterline are filled with rock again.
                if (y >= 72 || !was.isAir()) continue;
            } else if (was.getBlock() != want.getBlock()) continue;
            // Above y 73 becomes air, y 73 frost, and below that rock. Solid entries are only
            // replaced where the same block still stands.
            level.setBlock(bm, y > 73 ? seabed : (y == 73 ? frost : rock), FLAGS);
            cleared++;
        }
        SivarosData.get(level).forget();
        persist(level, true);
        release(level);
        Aoso.LOG.info("AOSO: a kingdom of Sivaros no one remembered is swept away ({} blocks)", cleared);
    }

    public static Mode mode() { return mode; }
    public static boolean busy() { return mode != Mode.IDLE; }

    /**
     * With nothing queued, progress reads as complete.
     */
    public static float progress() { return length == 0 ? 1.0f : Math.min(1.0f, (float) cursor / length); }

    // -- the ground the kingdom is built on -----------------------------------

    private static boolean held;

    /** Places the ticket, once. */
    public static void prepare(ServerLevel level) {
        // The flag keeps adding and removing the ticket balanced.
        if (held) return;
        level.getChunkSource().addTicketWithRadius(AosoWorld.SIVAROS_TICKET.get(), new ChunkPos(0, 0), CHUNKS + 1);
        held = true;
    }

    /** Drops a sweep and a ticket left over from another server. */
    static void forget() {
        mode = Mode.IDLE;
        order = new long[0]; states = new BlockState[0]; length = 0;
        whenDone = null;
        held = false;
    }

    /** Removes the ticket, if it is held. */
    public static void release(ServerLevel level) {
        if (!held) return;
        level.getChunkSource().removeTicketWithRadius(AosoWorld.SIVAROS_TICKET.get(), new ChunkPos(0, 0), CHUNKS + 1);
        held = false;
    }

    /** Whether every chunk within {@link #CHUNKS} is loaded. */
    public static boolean ready(ServerLevel level) {
        int r = CHUNKS;
        for (int cx = -r; cx <= r; cx++)
            for (int cz = -r; cz <= r; cz++)
                if (level.getChunkSource().getChunkNow(cx, cz) == null) return false;
        return true;
    }

    /** Tickets and loads every chunk the kingdom covers. */
    private static void load(ServerLevel level) {
        prepare(level);
        int r = CHUNKS;
        for (int cx = -r; cx <= r; cx++)
            for (int cz = -r; cz <= r; cz++)
                level.getChunk(cx, cz);
    }

    // -- the raising -----------------------------------------------------------

    /** Sorts the indexes 0..n-1 by key, packing the scaled key and the 24-bit index into one
     *  long. */
    private static int[] sortBy(double[] key, int n) {
        long[] p = new long[n];
        for (int i = 0; i < n; i++)
            p[i] = ((long) java.lang.Math.floor((key[i] + 30000.0) * 64.0) << 24) | i;
        java.util.Arrays.sort(p);
        int[] idx = new int[n];
        for (int i = 0; i < n; i++) idx[i] = (int) (p[i] & 0xFFFFFFL);
        return idx;
    }

    /** Starts raising the kingdom over {@code ticks} ticks, or all at once when ticks <= 0.
     *  {@code whenDone} runs at the end, or at once if the kingdom already stands. */
    public static void rise(ServerLevel level, int ticks, @javax.annotation.Nullable Runnable whenDone) {
        SivarosData data = SivarosData.get(level);
        if (busy() || data.standing) {
            // When a sweep is running the callback is dropped. When the kingdom already stands,
            // the callback runs at once.
            if (whenDone != null && !busy()) whenDone.run();
            return;
        }

        load(level);
        // A kingdom that stands without a record is swept away first, so its blocks are not
        // remembered as what stood before.
        if (present(level)) { purge(level); prepare(level); }

        SPlan plan = SivarosKingdom.plan();
        BlockPos.MutableBlockPos bm = new BlockPos.MutableBlockPos();
        // The extra capacity leaves room for the cleared columns.
        LongArrayList px = new LongArrayList(plan.blocks.size() + 200000);
        java.util.ArrayList<net.minecraft.world.level.block.state.BlockState> wanted = new java.util.ArrayList<>(plan.blocks.size() + 200000);
        it.unimi.dsi.fastutil.doubles.DoubleArrayList key = new it.unimi.dsi.fastutil.doubles.DoubleArrayList(plan.blocks.size() + 200000);
        for (var e : plan.blocks.long2ObjectEntrySet()) {
            long pos = e.getLongKey();
            bm.set(net.minecraft.core.BlockPos.getX(pos), net.minecraft.core.BlockPos.getY(pos), net.minecraft.core.BlockPos.getZ(pos));
            // Only blocks that differ from the plan are queued.
            if (level.getBlockState(bm) == e.getValue()) continue;
            px.add(pos);
            wanted.add(e.getValue());
            key.add(riseKey(bm.getX(), bm.getY(), bm.getZ(), e.getValue().isAir()));
        }
        // Columns the plan clears become air where they are not already.
        for (long[] cl : plan.clear) {
            int cx = (int) cl[0], cz = (int) cl[1];
            for (int y = (int) cl[2]; y <= (int) cl[3]; y++) {
                long pos = net.minecraft.core.BlockPos.asLong(cx, y, cz);
                // These positions were already queued by the plan loop.
                if (plan.blocks.containsKey(pos)) continue;
                if (level.getBlockState(bm.set(cx, y, cz)).isAir()) continue;
                px.add(pos);
                wanted.add(net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
                key.add(riseKey(cx, y, cz, true));
            }
        }
        int n = px.size();
        // Below the waterline first, then outward from the centre and upward.
        int[] idx = sortBy(key.toDoubleArray(), n);
        order = new long[n];
        states = new BlockState[n];
        for (int k = 0; k < n; k++) {
            order[k] = px.getLong(idx[k]);
            states[k] = wanted.get(idx[k]);
        }
        length = n;
        cursor = 0;
        SivarosBuilder.whenDone = whenDone;
        data.standing = true;
        data.setDirty();
        hidden = 0;
        while (hidden < n && net.minecraft.core.BlockPos.getY(order[hidden]) < 72) hidden++;
        // The visible part is spread over the given ticks, less twenty for the hidden part.
        rate = ticks <= 0 ? n + 1 : Math.max(1, (int) Math.ceil((n - hidden) / (double) Math.max(1, ticks - 20)));
        mode = Mode.RISING;
        fixAt = -1;
        persist(level, false);
        Aoso.LOG.info("AOSO: the kingdom of Sivaros rises ({} blocks)", n);
        // The whole rise completes, and whenDone runs, before this method returns.
        if (ticks <= 0) tick(level);
    }

    /** The rising order: below the waterline first, shallowest first; above it by distance
     *  from the centre, then height, air a little earlier, with some noise. */
    private static double riseKey(int x, int y, int z, boolean air) {
        // Underwater keys sit near -10000, so they sort before the distance-based keys. Shallower
        // blocks get smaller keys and go first: y 71 gives -9998 and y 0 gives -9927.
        if (y < 72) return -10000 + (73 - y);
        // Distance is measured from x 0, z -27, not from the origin.
        return java.lang.Math.sqrt(x * x + (z + 27.0) * (z + 27.0)) + (y - 73) * 0.9 + (air ? -2.0 : 0.0)
                + Writer.unit(x * 7L + y, z, 991L) * 1.5;
    }

    /** Starts returning every remembered block to what stood there before, over
     *  {@code ticks} ticks, or all at once when ticks <= 0. */
    public static void fade(ServerLevel level, int ticks, @javax.annotation.Nullable Runnable whenDone) {
        SivarosData data = SivarosData.get(level);
        // Only the positions remembered so far are faded, because a rise sets standing at its
        // start.
        if (mode == Mode.RISING) mode = Mode.IDLE;   // a rise in progress is abandoned
        // A second fade is ignored and its callback never runs.
        if (mode == Mode.FADING) return;

        // This also covers a rise that found nothing to change.
        if (!data.standing || data.pos.isEmpty()) {
            // Nothing recorded to take back.
            data.forget();
            data.setDirty();
            release(level);
            if (whenDone != null) whenDone.run();
            return;
        }

        load(level);
        int n = data.pos.size();
        long[] px = data.pos.toLongArray();
        int[] pr = data.was.toIntArray();
        // Fluids first, then blocks below the waterline, then the rest with noise, higher
        // ones a little earlier.
        double[] key = new double[n];
        BlockPos.MutableBlockPos bm = new BlockPos.MutableBlockPos();
        for (int k = 0; k < n; k++) {
            int x = net.minecraft.core.BlockPos.getX(px[k]), y = net.minecraft.core.BlockPos.getY(px[k]), z = net.minecraft.core.BlockPos.getZ(px[k]);
            BlockState now = level.getBlockState(bm.set(x, y, z));
            double j = Writer.unit(x * 13L + y, z, 993L);
            // Fluids get -2 and go first, before the underwater band around -1. Above that, each
            // block 100 above y 73 moves 1.2 earlier.
            key[k] = !now.getFluidState().isEmpty() ? -2.0
                    : (y < 72 ? -1.0 + j * 0.1 : j - (y - 73) * 0.012);
        }
        int[] sink = sortBy(key, n);
        var lookup = new Long2IntOpenHashMap(n);
        lookup.defaultReturnValue(-1);
        // putIfAbsent keeps the first state recorded for a position.
        for (int k = 0; k < n; k++) lookup.putIfAbsent(px[k], pr[k]);

        order = new long[n];
        states = new BlockState[n];
        for (int k = 0; k < n; k++) {
            order[k] = px[sink[k]];
            states[k] = data.palette.get(lookup.get(order[k]));
        }
        length = n;
        cursor = 0;
        SivarosBuilder.whenDone = whenDone;
        // For example, n = 5000 over 100 ticks gives 50 per tick.
        rate = ticks <= 0 ? n + 1 : Math.max(1, (int) Math.ceil(n / (double) ticks));
        hidden = 0;
        mode = Mode.FADING;
        Aoso.LOG.info("AOSO: the kingdom of Sivaros fades ({} blocks)", n);
        if (ticks <= 0) tick(level);
    }

    /** Once per server tick. Cheap outside of a reveal. */
    public static void tick(ServerLevel level) {
        if (mode == Mode.IDLE) return;

        SivarosData data = SivarosData.get(level);
        BlockPos.MutableBlockPos bm = new BlockPos.MutableBlockPos();

        // The hidden part moves at least hidden / 20 + 1 per tick, so it takes about 20 ticks;
        // that is the twenty taken off in rise. Except in an all-at-once rise, the batch is
        // capped at hidden so it never runs into the visible part.
        int end = (mode == Mode.RISING && cursor < hidden && rate <= length)
                ? Math.min(hidden, cursor + java.lang.Math.max(rate, hidden / 20 + 1))
                : Math.min(length, cursor + rate);
        int sent = 0;

        // Players within 330 blocks of (0, 73, 0) are collected once per tick.
        java.util.List<ServerPlayer> near = level.getPlayers(p -> p.distanceToSqr(0.0, 73.0, 0.0) < 330L * 330L);
        for (int i = cursor; i < end; i++) {
            long pos = order[i];
            bm.set(net.minecraft.core.BlockPos.getX(pos), net.minecraft.core.BlockPos.getY(pos), net.minecraft.core.BlockPos.getZ(pos));
            BlockState was = level.getBlockState(bm);

            if (mode == Mode.RISING) {
                BlockState want = states[i];
                // The world may have changed since the rise was queued. Only a real change is
                // remembered, so a fade restores just what this rise replaced.
                if (was == want) continue;
                // The previous state is recorded before it is overwritten; fade has nothing else
                // to restore from.
                data.remember(pos, was);
                level.setBlock(bm, want, FLAGS);
                // Because 31 is odd, this holds exactly when i is a multiple of 64. Particle
                // batches are capped at 90 per tick.
                if (!want.isAir() && (i * 31 & 63) == 0 && sent < 90 && bm.getY() >= 73) {
                    sent++;
                    for (ServerPlayer p : near) {
                        level.sendParticles(p, MIST, true, bm.getX()+0.5, bm.getY()+0.6, bm.getZ()+0.5, 2, 0.4, 0.4, 0.4, 0.0);
                        if ((i & 63) == 0) level.sendParticles(p, ParticleTypes.END_ROD, true, bm.getX()+0.5, bm.getY()+1.0, bm.getZ()+0.5, 1, 0.2, 0.3, 0.2, 0.02);
                    }
                }
             } else {
                BlockState want = states[i];
                level.setBlock(bm, want, FLAGS);
                // This holds exactly when i is a multiple of 32, with at most 110 batches per
                // tick.
                if (!was.isAir() && (i * 17 & 31) == 0 && sent < 110 && bm.getY() >= 73) {
                    sent++;
                    for (ServerPlayer p : near) {
                        level.sendParticles(p, SMOKE, true, bm.getX()+0.5, bm.getY()+0.5, bm.getZ()+0.5, 2, 0.35, 0.35, 0.35, 0.01);
                        if ((i & 3) == 0) level.sendParticles(p, ParticleTypes.CAMPFIRE_COSY_SMOKE, true, bm.getX()+0.5, bm.getY()+0.5, bm.getZ()+0.5, 1, 0.2, 0.2, 0.2, 0.01);
                    }
                }
            }
        }
        cursor = end;

        // Save progress now and then during a long sweep.
        if (++steps % 200 == 0 && cursor < length) persist(level, false);

        // A low hum every twelve batches while rising.
        if ((cursor / Math.max(1, rate)) % 12 == 1 && mode == Mode.RISING)
            level.playSound(null, 0.0, 83.0, -10.0, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_RESONATE,
                    net.minecraft.sounds.SoundSource.AMBIENT, 6.0f, 0.5f);

        if (cursor < length) return;

        if (mode == Mode.RISING) {
            // Fences, panes, walls and stairs were placed before their neighbours; connect
            // them to what stands beside them now.
            for (int i = 0; i < length; i++) {
                // FLAGS keep shapes as placed, so connecting blocks are recomputed here after
                // everything stands. The pass covers every entry, including ones skipped because
                // they already matched.
                BlockState st = states[i];
                if (!(st.getBlock() instanceof net.minecraft.world.level.block.CrossCollisionBlock
                        || st.getBlock() instanceof net.minecraft.world.level.block.WallBlock
                        || st.getBlock() instanceof net.minecraft.world.level.block.StairBlock)) continue;
                long pos = order[i];
                bm.set(net.minecraft.core.BlockPos.getX(pos), net.minecraft.core.BlockPos.getY(pos), net.minecraft.core.BlockPos.getZ(pos));
                BlockState was = level.getBlockState(bm);
                BlockState fixed = net.minecraft.world.level.block.Block.updateFromNeighbourShapes(was, level, bm);
                if (fixed != was) level.setBlock(bm, fixed, FLAGS);
            }
            data.setDirty();
        } else {
            data.forget();
            data.setDirty();
            // Players left inside blocks are lifted to the surface.
            for (ServerPlayer p : level.players()) {
                BlockPos feet = p.blockPosition();
                if (level.getBlockState(feet).isAir() && level.getBlockState(feet.above()).isAir()) continue;
                int g = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        feet.getX(), feet.getZ());
                // A player is moved up only when standing below the heightmap top.
                if (p.getY() < g) p.teleportTo(p.getX(), g, p.getZ());
            }
        }
        mode = Mode.IDLE;
        // The arrays are dropped so a finished sweep holds no memory.
        order = new long[0]; states = new BlockState[0]; length = 0;
        persist(level, true);
        release(level);
        // whenDone is cleared before it runs, so the callback may start a new rise or fade.
        Runnable done = whenDone;
        whenDone = null;
        if (done != null) done.run();
    }

}
