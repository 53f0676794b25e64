package com.torrolor.saga.underworld;

import com.torrolor.saga.config.AosoConfig;
import com.torrolor.saga.cutscene.Cutscenes;

import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * For the tests of the lands: stands the launcher's player, at rest and in survival, on a stone floor of a test's
 * own, and back at the spawn; the host's Nether, which the launcher does not load; a boss slain quietly.
 */
public final class Ground {
    private Ground() {
    }

    public static void stand(ServerPlayer player, ServerLevel level, double x, double y, double z) {
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(x - 3, y - 1, z - 3), BlockPos.containing(x + 3, y - 1, z + 3)))
            level.setBlock(p, Blocks.STONE.defaultBlockState(), 3);
        Cutscenes.stop(player);
        player.setGameMode(GameType.SURVIVAL);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0;
        player.teleportTo(level, x, y, z, Set.of(), 0f, 0f, false);
    }

    public static void spawn(ServerPlayer player) {
        ServerLevel overworld = player.level().getServer().overworld();
        Cutscenes.stop(player);
        player.setDeltaMovement(Vec3.ZERO);
        player.teleportTo(overworld, 0.5, overworld.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5, Set.of(), 0f, 0f, false);
    }

    /** The Nether, made once and empty, as the launcher makes its levels. */
    public static ServerLevel nether(MinecraftServer server) {
        ServerLevel nether = server.getLevel(Level.NETHER);
        if (nether != null) return nether;
        nether = new ServerLevel(server, Level.NETHER, Holder.direct(new DimensionType(0, 256,
                OptionalLong.of(18000L), Optional.empty())), 32, null, 0L);
        server.addLevel(Level.NETHER, nether);
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(nether));
        return nether;
    }

    /** Slays a boss, without the slow motion its fall would ask of the whole server. */
    public static void slay(LivingEntity boss) {
        boolean slowing = AosoConfig.CINEMATIC_SLOW_MOTION.get();
        AosoConfig.CINEMATIC_SLOW_MOTION.set(false);
        try {
            boss.kill((ServerLevel) boss.level());
        } finally {
            AosoConfig.CINEMATIC_SLOW_MOTION.set(slowing);
        }
    }
}
