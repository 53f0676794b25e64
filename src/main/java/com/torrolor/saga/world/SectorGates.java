package com.torrolor.saga.world;

import com.torrolor.saga.block.KorzRiftBlock;
import com.torrolor.saga.block.SealSocketBlockEntity;
import com.torrolor.saga.block.WhisperPortalBlock;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.registry.AosoBlocks;
import com.torrolor.saga.registry.AosoItems;
import com.torrolor.saga.registry.AosoSounds;
import com.torrolor.saga.registry.AosoWorld;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * The two gates of the sectors:
 *
 * <ul>
 *   <li><b>Whisper Sector</b> – four Seal sockets around the obelisk; place all four Seals and the
 *       obelisk's stone body <em>sinks</em> into the earth.</li>
 *   <li><b>Blood Sector</b> – seven Ring sockets on pillars around the centre; place all seven
 *       and the pillars and the dome collapse.</li>
 * </ul>
 *
 * Once open, a Korz Rift appears at the centre. Players cannot leave a sector except with a fresh
 * pass from {@link #grantPass}; any other trip out is cancelled. A player who dies in a sector is
 * brought back there by {@link #onRespawn}, unless they already respawned at a bed in that sector.
 */
public final class SectorGates {
    private SectorGates() {}

    /** Game time at which the player was last granted a pass out of a sector. */
    private static final String PASS = "aoso_gate_pass";
    /** Dimension a respawning player is being trapped in (set at death, consumed at respawn). */
    private static final String TRAPPED = "aoso_trapped_in";
    /** The persisted-data sub-tag that survives death (for the respawn trap). */
    private static final String PERSIST = "PlayerPersisted";

    private static final double PILLAR_R = 13.0;

    public record Socket(int x, int y, int z, Direction facing, java.util.function.Supplier<? extends net.minecraft.world.item.Item> seal) {}

    private static List<Socket> whisperSockets() {
        int y = 66; // base 65 + 1
        // These positions must match isWhisperSocket and column(), which put the sockets at (0,
        // ±4) and (±4, 0) on row 66 while sinking.
        return List.of(
                new Socket(0, y, -4, Direction.NORTH, AosoItems.RUIN_SEAL),
                new Socket(4, y, 0, Direction.EAST, AosoItems.ARMORED_SEAL),
                new Socket(0, y, 4, Direction.SOUTH, AosoItems.ECHO_SEAL),
                new Socket(-4, y, 0, Direction.WEST, AosoItems.SILENT_SEAL));
    }

    private static List<Socket> bloodSockets() {
        List<java.util.function.Supplier<? extends net.minecraft.world.item.Item>> rings = List.of(
                AosoItems.RING_OF_THALAGHOR, AosoItems.RING_OF_THE_MOUNTAIN, AosoItems.RING_OF_THE_ROTTEN,
                AosoItems.RING_OF_FALKRETH, AosoItems.RING_OF_THE_CHAINED_SMILE, AosoItems.RING_OF_THE_PRIEST,
                AosoItems.RING_OF_AIGORTHAL);
        List<Socket> out = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // The angle starts at -π/2, so socket 0 sits due north. For i = 0, cos is 0 and sin is
            // -1, giving (0, -13). The rest follow at 360/7 degrees apart.
            double a = -Math.PI / 2 + i * Math.PI * 2 / 7;
            int x = (int) Math.round(Math.cos(a) * PILLAR_R);
            int z = (int) Math.round(Math.sin(a) * PILLAR_R);
            // The facing is derived from the vector pointing back to the centre, (-x, -z).
            out.add(new Socket(x, 75, z, BloodStructures.toward(-x, -z), rings.get(i)));
        }
        return out;
    }

    private static List<Socket> sockets(boolean whisper) {
        return whisper ? whisperSockets() : bloodSockets();
    }

    // ---------- persisted state ----------

    public static final class Data extends SavedData {
        boolean built;
        /** 0 sealed · 1 opening · 2 open. */
        int stage;
        /**
         * This counts sink steps in the Whisper Sector and ticks since opening in the Blood
         * Sector.
         */
        int progress;
        /**
         * These are seal ids as strings. As a set, a repeated seal counts once.
         */
        final Set<String> filled = new HashSet<>();

        static Data load(CompoundTag tag, HolderLookup.Provider registries) {
            Data d = new Data();
            d.built = tag.getBooleanOr("Built", false);
            d.stage = tag.getIntOr("Stage", 0);
            d.progress = tag.getIntOr("Progress", 0);
            for (Tag t : tag.getListOrEmpty("Filled")) t.asString().ifPresent(d.filled::add);
            return d;
        }

        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putBoolean("Built", built);
            tag.putInt("Stage", stage);
            tag.putInt("Progress", progress);
            ListTag l = new ListTag();
            for (String s : filled) l.add(StringTag.valueOf(s));
            tag.put("Filled", l);
            return tag;
        }
    }

    public static Data data(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(Nbt.savedType("aoso_sector_gate", Data::new, Data::load,
                data -> data.save(new CompoundTag(), Nbt.registries())));
    }

    public static boolean isSector(net.minecraft.resources.ResourceKey<Level> d) {
        return d == AosoWorld.WHISPER_SECTOR || d == AosoWorld.BLOOD_SECTOR;
    }

    public static boolean isOpen(ServerLevel level) {
        // This is true only once the rift has opened (stage 2), not while opening.
        return data(level).stage >= 2;
    }

    // ---------- sealing ----------

    /** A socket was filled — record it and tell the players how many are in. */
    public static void sealPlaced(ServerLevel level, Identifier seal) {
        if (seal == null || !isSector(level.dimension())) return;
        Data d = data(level);
        d.filled.add(seal.toString());
        d.setDirty();
        // The count is capped at the socket total so the message never shows more than e.g. 4/4.
        int total = sockets(level.dimension() == AosoWorld.WHISPER_SECTOR).size();
        for (ServerPlayer p : level.players())
            p.sendSystemMessage(Component.translatable("aoso.sector.seals", Math.min(d.filled.size(), total), total)
                    .withStyle(level.dimension() == AosoWorld.WHISPER_SECTOR ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.RED));
    }

    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !isSector(level.dimension())) return;
        boolean whisper = level.dimension() == AosoWorld.WHISPER_SECTOR;
        Data d = data(level);

        // nothing happens while the chunks around the gate are unloaded — retry until they load
        int reach = whisper ? 6 : 34;
        // The reach covers everything each sector touches: ±4 for the obelisk, and ±33 for the
        // Blood Sector collapse plan.
        if (!level.hasChunksAt(-reach, -reach, reach, reach)) return;

        if (!d.built) {
            // Building waits for a game time that is a multiple of 20, so it may start up to 19
            // ticks after the chunks load. It runs once, because 'built' is saved.
            if (level.getGameTime() % 20 != 0) return;
            build(level, whisper);
            d.built = true;
            d.setDirty();
            return;
        }
        if (d.stage == 0) {
            // The opening condition is checked only every 20 ticks. It fires once the number of
            // distinct recorded seal ids reaches the socket count, 4 or 7.
            if (level.getGameTime() % 20 == 0 && d.filled.size() >= sockets(whisper).size()) {
                d.stage = 1;
                d.progress = 0;
                d.setDirty();
                announce(level, whisper ? "aoso.sector.open.whisper" : "aoso.sector.open.blood",
                        whisper ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.DARK_RED);
                level.playSound(null, 0.5, 74, 0.5, AosoSounds.AIGORTHAL_RING.get(), SoundSource.BLOCKS, 3f, 0.45f);
            }
            return;
        }
        if (d.stage == 1) {
            // Stage 1 runs every tick. The sink acts only on every third tick, while the collapse
            // counts one tick per call.
            boolean done = whisper ? sinkStep(level, d) : collapseStep(level, d);
            if (done) {
                d.stage = 2;
                openRift(level, whisper);
                announceSub(level, whisper ? "aoso.sector.rift.whisper" : "aoso.sector.rift.blood");
            }
            d.setDirty();
        }
    }

    private static void announce(ServerLevel level, String key, ChatFormatting colour) {
        for (ServerPlayer p : level.players()) {
            p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(15, 80, 30));
            p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                    Component.translatable(key).withStyle(colour)));
            // Clearing the subtitle keeps one from an earlier title from showing under this one.
            p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(Component.empty()));
        }
    }

    private static void announceSub(ServerLevel level, String key) {
        for (ServerPlayer p : level.players()) {
            p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(10, 90, 30));
            p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(Component.empty()));
            p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
                    Component.translatable(key).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC)));
        }
    }

    // ---------- placement ----------

    private static void build(ServerLevel level, boolean whisper) {
        net.minecraft.core.BlockPos.MutableBlockPos p = new net.minecraft.core.BlockPos.MutableBlockPos();
        if (whisper) {
            // a low stone dais around the sockets
            BlockState stone = AosoBlocks.OBELISK_STONE.get().defaultBlockState();
            int base = 65;
            // The dais is 7×7 and spans y 65–70. The sockets at ±4 sit just outside it, except the
            // south one, which replaces a block of the z=4 wall.
            for (int x = -3; x <= 3; x++)
                for (int z = -3; z <= 3; z++)
                    for (int y = base; y <= base + 5; y++)
                        level.setBlock(p.set(x, y, z), stone, 3);
            // a stone wall along the south side (z=4)
            for (int x = -2; x <= 2; x++)
                for (int y = base; y <= base + 4; y++)
                    level.setBlock(p.set(x, y, 4), stone, 3);
        } else {
            BlockState bricks = AosoBlocks.BLOOD_STONE_BRICKS.base().get().defaultBlockState();
            BlockState runed = AosoBlocks.RUNED_BLOOD_STONE.get().defaultBlockState();
            int g = 72; // pillar base g+1 = 73
            for (Socket s : bloodSockets()) {
                // Each pillar is bricks at y 73–78, a runed cap at 79 and a runed base at 72.
                // Sockets are set afterwards, so the socket at y 75 replaces a brick.
                for (int y = g + 1; y <= g + 6; y++) level.setBlock(p.set(s.x(), y, s.z()), bricks, 3);
                level.setBlock(p.set(s.x(), g + 7, s.z()), runed, 3);
                level.setBlock(p.set(s.x(), g, s.z()), runed, 3);
            }
        }
        Block socket = whisper ? AosoBlocks.WHISPER_SEAL_SOCKET.get() : AosoBlocks.BLOOD_SEAL_SOCKET.get();
        for (Socket s : sockets(whisper)) {
            net.minecraft.core.BlockPos at = new net.minecraft.core.BlockPos(s.x(), s.y(), s.z());
            level.setBlock(at, socket.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, s.facing()), 3);
            // The block entity learns which seal item belongs in this socket. This is skipped if
            // there is none.
            if (level.getBlockEntity(at) instanceof SealSocketBlockEntity be) be.configure(s.seal().get());
        }
    }

    // ---------- the Whisper Sector: the obelisk sinks ----------

    private static boolean isWhisperSocket(int x, int z) {
        return (x == 0 && Math.abs(z) == 4) || (z == 0 && Math.abs(x) == 4);
    }

    /** The block the standing obelisk (with its sockets) has at (x,y,z) — computed from the obelisk shape. */
    private static BlockState column(int x, int y, int z) {
        int base = 65;
        // top is 207. column() returns air above 209 and below 65.
        int top = base + 10 + 132;
        if (y < base || y > top + 2) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        double hw = ObeliskFeature.halfWidth(y);
        BlockState stone = AosoBlocks.OBELISK_STONE.get().defaultBlockState();
        // Narrower than half a block, only the centre column stays, and only above top-2.
        if (hw < 0.5) return (x == 0 && z == 0 && y > top - 2) ? stone : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        // A half-width of 3.0 gives e = 2, a 5×5 footprint from -2 to 2.
        int e = (int) Math.floor(hw - 0.5);
        if (Math.abs(x) > e || Math.abs(z) > e) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        boolean face = Math.abs(x) == e || Math.abs(z) == e;
        // Glyphs sit on the four face centre lines, every fourth y from 77 to 195.
        if (face && y >= base + 12 && y <= top - 12 && y % 4 == 0
                && ((x == 0 && Math.abs(z) == e) || (z == 0 && Math.abs(x) == e)))
            return AosoBlocks.OBELISK_GLYPH.get().defaultBlockState();
        // Row 66 is where build() places the Whisper sockets.
        if (y == base + 1 && isWhisperSocket(x, z)) return AosoBlocks.WHISPER_SEAL_SOCKET.get().defaultBlockState();
        return stone;
    }

    private static boolean sinkStep(ServerLevel level, Data d) {
        int base = 65;
        int top = base + 10 + 132 + 2;
        long t = level.getGameTime();
        if (t % 3 != 0) return false;
        int depth = d.progress + 1;
        net.minecraft.core.BlockPos.MutableBlockPos p = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (int y = base; y <= top; y++) {
            for (int x = -4; x <= 4; x++) {
                for (int z = -4; z <= 4; z++) {
                    // the obelisk shifted down by depth; only blocks that change are set
                    BlockState was = column(x, y + depth - 1, z);
                    BlockState now = column(x, y + depth, z);
                    // On the first step the whole row at y 66 is rewritten, even where column()
                    // predicts no change, so the built dais and wall there give way to the shifted
                    // shape.
                    if (was.getBlock() != now.getBlock() || (y == base + 1 && depth == 1)) {
                        // Sockets never reappear while sinking. At depth 1 the socket row would
                        // shift to y 65 and is turned to stone instead.
                        if (now.is(AosoBlocks.WHISPER_SEAL_SOCKET.get())) now = AosoBlocks.OBELISK_STONE.get().defaultBlockState();
                        level.setBlock(p.set(x, y, z), now, 3);
                    }
                }
            }
        }
        d.progress = depth;
        net.minecraft.core.particles.BlockParticleOption dust = new net.minecraft.core.particles.BlockParticleOption(
                net.minecraft.core.particles.ParticleTypes.BLOCK, AosoBlocks.OBELISK_STONE.get().defaultBlockState());
        for (int i = 0; i < 6; i++) {
            double a = level.getRandom().nextDouble() * Math.PI * 2;
            level.sendParticles(dust, Math.cos(a) * 5.2, base + 0.2, Math.sin(a) * 5.2, 8, 0.4, 0.2, 0.4, 0.1);
        }
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.CAMPFIRE_COSY_SMOKE, 0.5, base + 0.5, 0.5, 3, 4, 0.3, 4, 0.01);
        // The sound plays on steps 1, 8, 15 and so on.
        if (depth % 7 == 1) {
            level.playSound(null, 0.5, base, 0.5, net.minecraft.sounds.SoundEvents.DEEPSLATE_BREAK, SoundSource.BLOCKS, 3f, 0.5f);
            level.playSound(null, 0.5, base, 0.5, AosoSounds.AIGORTHAL_DESCEND.get(), SoundSource.BLOCKS, 1.4f, 0.6f);
        }
        // Top minus base is 144, so the sink ends at depth 147, about 441 ticks at one step per 3
        // ticks. From depth 145 on, column() already returns air for the whole range.
        return depth > (top - base) + 2;
    }

    // ---------- the Blood Sector: total ruin ----------

    /** The order in which the dome's shell blocks go, and the wall blocks that come down. */
    private record Collapse(List<net.minecraft.core.BlockPos> shell, List<net.minecraft.core.BlockPos> wall) {}
    /**
     * The plan is cached per level and never saved. It is rebuilt the same way after a restart
     * because the shuffle seed is fixed at 77, so the saved progress resumes at the same slice.
     * Weak keys let an unloaded level be dropped.
     */
    private static final java.util.Map<ServerLevel, Collapse> COLLAPSE = new java.util.WeakHashMap<>();

    private static Collapse collapsePlan(ServerLevel level) {
        return COLLAPSE.computeIfAbsent(level, k -> {
            int g = 72, base = g + 1, ring = g + 13;
            double R = 30;
            List<net.minecraft.core.BlockPos> shell = new ArrayList<>();
            List<net.minecraft.core.BlockPos> wall = new ArrayList<>();
            java.util.Random r = new java.util.Random(77);
            for (int x = -33; x <= 33; x++)
                for (int z = -33; z <= 33; z++) {
                    double rr = Math.sqrt((double) x * x + (double) z * z);
                    if (rr > R + 4) continue;
                    for (int y = ring + 1; y <= ring + (int) R + 1; y++) {
                        double s = Math.sqrt(rr * rr + net.minecraft.util.Mth.square(y - ring));
                        // The shell is a band 28.8 to 30.8 blocks from the point (0, 85, 0).
                        // Columns within 5 blocks of the axis are left out.
                        if (s >= R - 1.2 && s < R + 0.8 && rr >= 5) shell.add(new net.minecraft.core.BlockPos(x, y, z));
                    }
                    // the wall is cut down to a noisy height, so what stays is a ragged rim
                    if (rr >= R - 1.5 && rr < R + 3.5) {
                        double a = Math.atan2(z, x);
                        // 'keep' runs from base+1 (74) to base+14 (87). Where it exceeds ring
                        // (85), that column adds nothing to the wall list.
                        int keep = base + 3 + (int) Math.round(4.5 + 4.0 * Math.sin(a * 3 + 1.3) + 2.5 * Math.sin(a * 7));
                        for (int y = keep; y <= ring; y++) wall.add(new net.minecraft.core.BlockPos(x, y, z));
                    }
                }
            java.util.Collections.shuffle(shell, r);
            java.util.Map<net.minecraft.core.BlockPos, Integer> jitter = new java.util.HashMap<>();
            for (net.minecraft.core.BlockPos p : shell) jitter.put(p, p.getY() + r.nextInt(3));
            // List.sort is stable, so blocks with equal jittered heights keep their shuffled
            // order. The 0–2 jitter makes neighbouring layers overlap instead of peeling off in
            // flat rings.
            shell.sort((a, b) -> Integer.compare(jitter.get(b), jitter.get(a))); // high first, jittered
            wall.sort((a, b) -> Integer.compare(b.getY(), a.getY()));             // high blocks crumble first
            return new Collapse(shell, wall);
        });
    }

    /** A block breaks loose: it tumbles as a falling block if there is room below, or just crumbles. */
    private static void crumble(ServerLevel level, net.minecraft.core.BlockPos p, BlockState st, int oneIn) {
        // oneIn 0 always leaves air. The short-circuit also keeps nextInt from being called with
        // 0.
        if (oneIn > 0 && level.getRandom().nextInt(oneIn) == 0 && clearBelow(level, p, 7))
            net.minecraft.world.entity.item.FallingBlockEntity.fall(level, p, st);
        else level.setBlock(p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 2);
    }

    /** Nothing but air for {@code depth} blocks under {@code p} — so a falling block has room to fall. */
    private static boolean clearBelow(ServerLevel level, net.minecraft.core.BlockPos p, int depth) {
        net.minecraft.core.BlockPos.MutableBlockPos q = p.mutable();
        for (int i = 0; i < depth; i++)
            if (!level.getBlockState(q.move(Direction.DOWN)).isAir()) return false;
        return true;
    }

    /** One tick of the Blood Sector collapse; returns true once it is over. */
    private static boolean collapseStep(ServerLevel level, Data d) {
        int g = 72, base = g + 1;
        int t = d.progress++;
        Collapse c = collapsePlan(level);

        // rumble and dust every 6 ticks until t200
        if (t % 6 == 0 && t < 200) {
            level.playSound(null, 0.5, base + 6, 0.5, net.minecraft.sounds.SoundEvents.DEEPSLATE_BREAK, SoundSource.BLOCKS, 3f, 0.4f + level.getRandom().nextFloat() * 0.2f);
            net.minecraft.core.particles.BlockParticleOption dust = new net.minecraft.core.particles.BlockParticleOption(
                    net.minecraft.core.particles.ParticleTypes.BLOCK, AosoBlocks.BLOOD_STONE_BRICKS.base().get().defaultBlockState());
            level.sendParticles(dust, 0.5, base + 24, 0.5, 40, 16, 6, 16, 0.05);
        }

        // t30 — the pillars topple: each socket turns to brick and the upper pillar falls outward
        if (t == 30) {
            for (Socket s : bloodSockets()) {
                // The socket becomes brick first, so it falls with the pillar blocks at y 75–79.
                level.setBlock(new net.minecraft.core.BlockPos(s.x(), s.y(), s.z()), AosoBlocks.BLOOD_STONE_BRICKS.base().get().defaultBlockState(), 3);
                for (int y = g + 3; y <= g + 7; y++) {
                    net.minecraft.core.BlockPos p = new net.minecraft.core.BlockPos(s.x(), y, s.z());
                    BlockState st = level.getBlockState(p);
                    if (st.isAir()) continue;
                    net.minecraft.world.entity.item.FallingBlockEntity f = net.minecraft.world.entity.item.FallingBlockEntity.fall(level, p, st);
                    // The outward push grows by 0.12 per block above g. The cap at g+7 moves 0.84
                    // per tick horizontally, and a pillar on an axis gets no push along the other
                    // axis.
                    double ox = s.x() == 0 ? 0 : Math.signum(s.x()) * 0.12, oz = s.z() == 0 ? 0 : Math.signum(s.z()) * 0.12;
                    f.setDeltaMovement(ox * (y - g), 0.05, oz * (y - g)); // low blocks barely move
                }
            }
            level.playSound(null, 0.5, base, 0.5, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 2.5f, 0.6f);
        }

        // t50–170 — the dome comes down, high blocks first, a slice of the plan per tick
        if (t >= 50 && t < 170) {
            int n = c.shell().size();
            // Integer slicing gives each tick a share of the plan, and together the slices cover
            // every index exactly once. For example, with n = 1200 each tick takes 10 blocks, and
            // at t169 'to' reaches n.
            int from = n * (t - 50) / 120, to = n * (t - 49) / 120;
            for (int i = from; i < Math.min(to, n); i++) {
                net.minecraft.core.BlockPos p = c.shell().get(i);
                BlockState st = level.getBlockState(p);
                if (st.isAir()) continue;
                double rr = Math.sqrt((double) p.getX() * p.getX() + (double) p.getZ() * p.getZ());
                // Inside radius 24, one block in 10 may fall. Beyond it, blocks always just
                // vanish.
                crumble(level, p, st, rr < 24 ? 10 : 0); // only the inner part may fall as blocks
            }
            if (t % 9 == 0) {
                net.minecraft.core.BlockPos p = c.shell().get(Math.min(from, n - 1));
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION, p.getX() + 0.5, p.getY(), p.getZ() + 0.5, 2, 2, 1, 2, 0);
                level.playSound(null, p, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 2f, 0.5f + level.getRandom().nextFloat() * 0.3f);
            }
        }

        // t120–190 — the wall comes down, high blocks first
        if (t >= 120 && t < 190) {
            int n = c.wall().size();
            int from = n * (t - 120) / 70, to = n * (t - 119) / 70;
            for (int i = from; i < Math.min(to, n); i++) {
                net.minecraft.core.BlockPos p = c.wall().get(i);
                BlockState st = level.getBlockState(p);
                if (st.isAir()) continue;
                crumble(level, p, st, 14);
            }
        }

        // t172 — chains and hanging lanterns drop
        if (t == 172) {
            net.minecraft.core.BlockPos.MutableBlockPos p = new net.minecraft.core.BlockPos.MutableBlockPos();
            for (int x = -24; x <= 24; x++)
                for (int z = -24; z <= 24; z++)
                    for (int y = base + 4; y <= base + 45; y++) {
                        BlockState st = level.getBlockState(p.set(x, y, z));
                        if (st.is(net.minecraft.world.level.block.Blocks.IRON_CHAIN) || st.is(AosoBlocks.BLOOD_LANTERN.get())) {
                            // One in three chains or lanterns falls, and a fallen one never drops
                            // an item.
                            if (level.getRandom().nextInt(3) == 0)
                                net.minecraft.world.entity.item.FallingBlockEntity.fall(level, p.immutable(), st).disableDrop();
                            else level.setBlock(p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 2);
                        }
                    }
        }

        // t200 — the floor opens: a hole of radius 8 at the centre
        if (t == 200) {
            net.minecraft.core.BlockPos.MutableBlockPos p = new net.minecraft.core.BlockPos.MutableBlockPos();
            for (int x = -8; x <= 8; x++)
                for (int z = -8; z <= 8; z++)
                    if (x * x + z * z <= 64)
                        for (int y = base; y <= base + 4; y++) level.setBlock(p.set(x, y, z), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER, 0.5, base + 1, 0.5, 1, 0, 0, 0, 0);
        }

        // The collapse lasts 231 calls, and the cached plan is dropped once it ends.
        if (t >= 230) { COLLAPSE.remove(level); return true; }
        return false;
    }

    // ---------- opening ----------

    private static void openRift(ServerLevel level, boolean whisper) {
        int base = whisper ? 65 : 73;
        BlockState rift = AosoBlocks.KORZ_RIFT.get().defaultBlockState().setValue(KorzRiftBlock.AXIS, Direction.Axis.X);
        net.minecraft.core.BlockPos.MutableBlockPos p = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (int x = -2; x <= 2; x++) {
            // Heights of 9, 7 and 5, each raised by |x|, give a pointed arch. The centre reaches
            // base+8 and x=±2 reaches base+6.
            int h = 9 - Math.abs(x) * 2;
            for (int y = base + Math.abs(x); y < base + Math.abs(x) + h; y++)
                level.setBlock(p.set(x, y, 0), rift, 2);
        }
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.REVERSE_PORTAL, 0.5, base + 4, 0.5, 200, 1.5, 3, 0.5, 0.2);
        level.playSound(null, 0.5, base + 4, 0.5, AosoSounds.AIGORTHAL_WHISPER.get(), SoundSource.BLOCKS, 2f, 0.5f);
    }

    // ---------- entering and leaving ----------

    /** Lets the entity leave the sector within the next few ticks (see {@link #onTravel}). */
    public static void grantPass(net.minecraft.world.entity.Entity entity, ServerLevel from) {
        entity.getPersistentData().putLong(PASS, from.getGameTime());
    }

    /**
     * Players who are not in creative or spectator mode can only leave a sector with a fresh pass
     * from {@link #grantPass}; any other trip out is cancelled.
     */
    public static void onTravel(EntityTravelToDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        net.minecraft.resources.ResourceKey<Level> from = p.level().dimension();
        if (!isSector(from) || event.getDimension() == from) return;
        // Creative and spectator players, and all non-players, travel freely.
        if (p.isCreative() || p.isSpectator()) return;

        CompoundTag data = p.getPersistentData();
        long pass = data.getLongOr(PASS, 0L);
        // A pass counts only within 5 ticks of being granted, measured against the player's
        // current level time. It is removed on use, so it covers one trip.
        if (pass != 0 && p.level().getGameTime() - pass <= 5) {
            data.remove(PASS); // a granted pass — let it go through
            return;
        }
        event.setCanceled(true);
        p.sendOverlayMessage(Component.translatable(
                from == AosoWorld.WHISPER_SECTOR ? "aoso.sector.locked.whisper" : "aoso.sector.locked.blood")
                .withStyle(ChatFormatting.DARK_RED));
    }

    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!isSector(p.level().dimension()) || p.isCreative() || p.isSpectator()) return;
        CompoundTag persist = p.getPersistentData().getCompoundOrEmpty(PERSIST);
        persist.putString(TRAPPED, p.level().dimension().identifier().toString());
        // getCompoundOrEmpty hands back a new, detached tag when the key is absent, so the tag has to be
        // put back for the write to stick.
        p.getPersistentData().put(PERSIST, persist);
    }

    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Leaving the End is not a death respawn, so the trap is left untouched.
        if (event.isEndConquered() || !(event.getEntity() instanceof ServerPlayer p)) return;
        CompoundTag persist = p.getPersistentData().getCompoundOrEmpty(PERSIST);
        String where = persist.getStringOr(TRAPPED, "");
        if (where.isEmpty()) return;
        // The trap is consumed before any other check, so it fires at most once per death, even if
        // the sector level is missing.
        persist.remove(TRAPPED);
        p.getPersistentData().put(PERSIST, persist);

        // Any stored id other than the Whisper Sector's sends the player to the Blood Sector.
        boolean whisper = where.equals(AosoWorld.WHISPER_SECTOR.identifier().toString());
        ServerLevel sector = p.getServer().getLevel(whisper ? AosoWorld.WHISPER_SECTOR : AosoWorld.BLOOD_SECTOR);
        if (sector == null) return;

        // a bed of their own in the sector already placed them there; anything else puts them
        // back at the sector's arrival point
        if (p.level() == sector && p.getRespawnConfig() != null && p.getRespawnConfig().respawnData().dimension() == sector.dimension()) {
            p.sendOverlayMessage(Component.translatable("aoso.blood.bed.wake").withStyle(ChatFormatting.DARK_RED));
            return;
        }
        net.minecraft.world.phys.Vec3 at = whisper
                ? WhisperPortalBlock.ARRIVAL : BloodSectorLayout.ARRIVAL;
        p.teleportTo(sector, at.x, at.y, at.z, Set.of(), 180f, 0f, true);
        p.sendOverlayMessage(Component.translatable("aoso.sector.trapped").withStyle(ChatFormatting.DARK_RED));
    }
}
