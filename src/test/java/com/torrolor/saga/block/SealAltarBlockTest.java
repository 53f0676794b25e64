/*
 * Builds two seal altars 400 blocks apart in the blood sector and drives them with server ticks.
 * The thalaghor altar raises its boss only once a player is near, and a second thalaghor placed
 * beside it does not survive. The priest altar marks its boss as slain and then raises him only by
 * a ring used on it. The finally block discards every living mob near both altars and clears their
 * floors.
 */
package com.torrolor.saga.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.entity.Priest;
import com.torrolor.saga.entity.Thalaghor;
import com.torrolor.saga.registry.AosoBlocks;
import com.torrolor.saga.registry.AosoEntities;
import com.torrolor.saga.registry.AosoItems;
import com.torrolor.saga.registry.AosoWorld;

import host.Launcher;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class SealAltarBlockTest {

    @Test
    void anAltarRaisesItsBossForANearPlayerAndThePriestOnlyByTheRing() throws Exception {
        Launcher l = Launcher.running();
        ServerLevel blood = l.server.getLevel(AosoWorld.BLOOD_SECTOR);
        // With the search box of near, a spans z 2904 to 3097 and b spans z 3304 to 3497, so
        // neither altar's count sees the other's boss.
        BlockPos a = new BlockPos(3000, 100, 3000), b = new BlockPos(3000, 100, 3400);
        SealAltarBlockEntity thalaghor = altar(blood, a, "thalaghor"), priest = altar(blood, b, "priest");
        ServerPlayer p = null;
        try {
            // 40 ticks with no player nearby: a raise here would fail the count.
            l.tick(40);
            assertEquals(0, near(blood, Thalaghor.class, a).size(), "raised with no one near");

            // The visitor is placed 20 blocks from altar a.
            p = Sector.join(blood, "AltarVisitor", a.getX() + 20, 100, a.getZ());
            p.setGameMode(GameType.CREATIVE);
            l.tick(40);
            List<Thalaghor> raised = near(blood, Thalaghor.class, a);
            assertEquals(1, raised.size());
            // a second one is not kept beside the altar's own
            Thalaghor copy = AosoEntities.THALAGHOR.get().create(blood, EntitySpawnReason.COMMAND);
            copy.snapTo(a.getX() + 10, 100, a.getZ(), 0f, 0f);
            blood.addFreshEntity(copy);
            l.tick(40);
            // The list still equals the one boss raised earlier, so the copy placed 10 blocks away
            // is no longer alive.
            assertEquals(raised, near(blood, Thalaghor.class, a));

            p.snapTo(b.getX() + 20, 100, b.getZ(), 0f, 0f);
            l.tick(40);
            // The priest is killed and then discarded so he is gone from the level before the
            // altar ticks again.
            Priest first = near(blood, Priest.class, b).get(0);
            first.kill(blood);
            first.discard();
            // his altar heard of his death
            assertTrue(priest.saveWithoutMetadata(blood.registryAccess()).getBooleanOr("Slain", false));
            l.tick(80);
            assertTrue(near(blood, Priest.class, b).isEmpty(), "a slain priest rose by himself");
            // The ring answers NOT_HIS at an altar that holds a different boss.
            assertEquals(SealAltarBlockEntity.Call.NOT_HIS, thalaghor.callWithRing(blood));

            ItemStack ring = new ItemStack(AosoItems.RING_OF_THE_PRIEST.get());
            var state = blood.getBlockState(b);
            AosoBlocks.SEAL_ALTAR.get().useItemOn(ring, state, blood, b, p, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(b), Direction.UP, b, false));
            // One ring use raises exactly one priest, and a second call reports him present.
            assertEquals(1, near(blood, Priest.class, b).size());
            assertEquals(SealAltarBlockEntity.Call.ALREADY_HERE, priest.callWithRing(blood));
        } finally {
            for (BlockPos at : List.of(a, b)) {
                near(blood, Mob.class, at).forEach(Mob::discard);
                // Clears the layer of floor under each altar and the altar's own layer, 24 blocks
                // each way.
                for (BlockPos f : BlockPos.betweenClosed(at.offset(-24, -1, -24), at.offset(24, 0, 24)))
                    blood.setBlock(f, Blocks.AIR.defaultBlockState(), 2);
            }
            if (p != null) Sector.leave(p);
        }
    }

    /**
     * Lays a 49 by 49 stone floor one block down, then places the altar with flag 3, which also
     * updates neighbours, unlike the floor's flag 2. The altar's block entity is configured with
     * the boss name.
     */
    private static SealAltarBlockEntity altar(ServerLevel level, BlockPos at, String boss) {
        // a floor for the boss to stand on
        for (BlockPos f : BlockPos.betweenClosed(at.offset(-24, -1, -24), at.offset(24, -1, 24)))
            level.setBlock(f, Blocks.STONE.defaultBlockState(), 2);
        level.setBlock(at, AosoBlocks.SEAL_ALTAR.get().defaultBlockState(), 3);
        SealAltarBlockEntity altar = (SealAltarBlockEntity) level.getBlockEntity(at);
        altar.configure(boss, 0, 6);
        return altar;
    }

    private static <T extends Mob> List<T> near(ServerLevel level, Class<T> type, BlockPos at) {
        // The altar's single block box grows by 96 sideways and 48 up and down; only living mobs
        // are counted.
        return level.getEntitiesOfClass(type, new AABB(at).inflate(96, 48, 96), Mob::isAlive);
    }
}
