/*
 * Keeps a per-dimension registry of sea gate centres and animates each gate every server tick.
 * Chunk loads add the centre of each gate piece found in valid sea gate structure starts. Level
 * ticks then act on every gate that has a player within 160 blocks horizontally: they send
 * boiling-water particles to that player, pull swimming entities into a sinking swirl and play
 * ambient sounds. The registry is static, and it is emptied when a level from a different server
 * shows up.
 */
package com.torrolor.saga.underworld;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class SeaGates {

    private SeaGates() {}

    /**
     * Gate centres per dimension. Using sets means a centre seen again when its chunk reloads is
     * stored once. Entries are only dropped by GATES.clear().
     */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> GATES = new ConcurrentHashMap<>();

    /** The server whose gates are held in GATES. */
    private static MinecraftServer server;

    /**
     * Servers are compared by identity. Both handlers call this before touching GATES, so centres
     * from a previous server's world are never read.
     */
    private static void forgetOtherWorlds(ServerLevel level) {
        if (level.getServer() != server) {
            GATES.clear();
            server = level.getServer();
        }
    }

    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getChunk() instanceof LevelChunk chunk)) return;
        forgetOtherWorlds(level);

        // A chunk only holds the starts whose structure originates in it. Starts not registered as
        // SEA_GATE, and invalid ones, are skipped.
        for (Map.Entry<Structure, StructureStart> entry : chunk.getAllStarts().entrySet()) {
            Optional<ResourceKey<Structure>> id = level.registryAccess()
                    .lookupOrThrow(Registries.STRUCTURE).getResourceKey(entry.getKey());
            if (id.isEmpty() || !id.get().equals(Underworld.SEA_GATE)) continue;
            if (!entry.getValue().isValid()) continue;

            for (StructurePiece piece : entry.getValue().getPieces()) {
                if (piece instanceof SeaGateStructure.Piece gate) {
                    GATES.computeIfAbsent(level.dimension(), $ -> ConcurrentHashMap.newKeySet())
                            .add(gate.centre());
                }
            }
        }
    }

    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        forgetOtherWorlds(level);
        Set<BlockPos> gates = GATES.get(level.dimension());
        if (gates == null || gates.isEmpty()) return;

        long time = level.getGameTime();
        // Effects sit just above sea level, on the water surface.
        double surface = level.getSeaLevel() + 0.02;

        for (BlockPos gate : gates) {
            boolean nearby = false;

            for (ServerPlayer player : level.players()) {
                // Distances are measured from the block centre and compared squared to avoid a
                // square root. A player 100 blocks east and 130 north gives 10000 + 16900 = 26900,
                // which is more than 25600, so that player does not count.
                double dx = player.getX() - gate.getX() - 0.5;
                double dz = player.getZ() - gate.getZ() - 0.5;
                if (dx * dx + dz * dz > 160 * 160) continue;
                nearby = true;
                // Particles are sent to each nearby player separately, so two players near one
                // gate each get their own set.
                if (time % 3 == 0) boil(level, player, gate, surface, time);
            }

            // The pull runs once per gate, every second tick, however many players are near it.
            if (nearby && time % 2 == 0) pull(level, gate);
            // Every 24 ticks, once per gate, however many players are near it.
            if (nearby && time % 24 == 0) gateSound(level, gate, surface);
        }
    }

    private static void boil(ServerLevel level, ServerPlayer player, BlockPos gate, double y, long time) {
        double cx = gate.getX() + 0.5, cz = gate.getZ() + 0.5;
        RandomSource rng = level.getRandom();

        // With a positive count, the offsets spread particles over an area. With count 0, as used
        // below, they act as a direction and the final argument as speed, so those particles rise
        // straight up.
        level.sendParticles(player, ParticleTypes.BUBBLE_POP, true, cx, y, cz, 26, 4.5, 0.0, 4.5, 0.03);
        level.sendParticles(player, ParticleTypes.SPLASH, true, cx, y + 0.1, cz, 16, 3.8, 0.0, 3.8, 0.10);
        level.sendParticles(player, ParticleTypes.BUBBLE, true, cx, y - 0.6, cz, 10, 3.0, 0.3, 3.0, 0.05);

        for (int i = 0; i < 5; i++) {
            // Picks a random point within 4.5 blocks. Because the radius is uniform, points bunch
            // toward the centre.
            double angle = rng.nextDouble() * Math.PI * 2;
            double dist = rng.nextDouble() * 4.5;
            level.sendParticles(player, ParticleTypes.CLOUD, true,
                    cx + Math.cos(angle) * dist, y + 0.2, cz + Math.sin(angle) * dist,
                    0, 0.0, 1.0, 0.0, 0.12 + rng.nextDouble() * 0.2);
        }

        level.sendParticles(player, ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, true,
                cx + (rng.nextDouble() - 0.5) * 3.0, y + 0.4, cz + (rng.nextDouble() - 0.5) * 3.0,
                0, 0.0, 1.0, 0.0, 0.08);
        if (time % 6 == 0) {
            level.sendParticles(player, ParticleTypes.CAMPFIRE_COSY_SMOKE, true,
                    cx, y + 0.5, cz, 0, 0.0, 1.0, 0.0, 0.05);
        }

        for (int i = 0; i < 2; i++) {
            level.sendParticles(player, Underworld.EMBER.get(), true,
                    cx + (rng.nextDouble() - 0.5) * 6.0, y + 0.2, cz + (rng.nextDouble() - 0.5) * 6.0,
                    0, 0.0, 1.0, 0.0, 0.10);
        }

        // Lava drips in roughly one boil call in six.
        if (rng.nextInt(6) == 0) {
            level.sendParticles(player, ParticleTypes.LAVA, true,
                    cx + (rng.nextDouble() - 0.5) * 3.0, y + 0.1, cz + (rng.nextDouble() - 0.5) * 3.0,
                    1, 0.0, 0.0, 0.0, 0.0);
        }

    }

    private static void gateSound(ServerLevel level, BlockPos gate, double y) {
        double cx = gate.getX() + 0.5, cz = gate.getZ() + 0.5;
        RandomSource rng = level.getRandom();
        // Passing a null player sends the sound to every player in earshot.
        level.playSound(null, cx, y, cz, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_AMBIENT,
                SoundSource.AMBIENT, 2.0f, 0.6f);
        level.playSound(null, cx, y, cz,
                rng.nextBoolean() ? SoundEvents.LAVA_POP : SoundEvents.LAVA_AMBIENT,
                SoundSource.AMBIENT, 1.4f, 0.7f);
    }

    private static void pull(ServerLevel level, BlockPos gate) {
        double cx = gate.getX() + 0.5, cz = gate.getZ() + 0.5;
        // An 18-wide box from the gate's Y to one block above sea level. The dist check below
        // trims it to a cylinder.
        AABB volume = new AABB(cx - 9, gate.getY(), cz - 9, cx + 9, level.getSeaLevel() + 1, cz + 9);

        for (Entity entity : level.getEntities((Entity) null, volume,
                e -> e.isInWater() && !e.isSpectator() && !e.isOnPortalCooldown())) {
            Vec3 toward = new Vec3(cx - entity.getX(), 0.0, cz - entity.getZ());
            double dist = toward.length();
            if (dist > 9.0) continue;
            // Within half a block of the centre there is no inward push, only the sink. This
            // avoids dividing by a near-zero distance.
            Vec3 dir = dist > 0.5 ? toward.scale(1.0 / dist) : Vec3.ZERO;
            // Rotates dir 90 degrees horizontally. For example, dir (1,0,0) gives spin (0,0,1), so
            // entities circle while being drawn in by 0.012 and sunk by 0.018 each call.
            Vec3 spin = new Vec3(-dir.z, 0.0, dir.x);
            entity.setDeltaMovement(entity.getDeltaMovement()
                    .add(dir.scale(0.012).add(spin.scale(0.010)).add(0.0, -0.018, 0.0)));
            // Marks the changed velocity to be sent to clients.
            entity.syncVelocity = true;
        }
    }
}
