/*
 * Tests the keeper seal block. It raises a Keeper only for a survival player, keeps a slain flag
 * that survives a save and reload, and lets a player rekindle it by using the block. It also
 * checks how the Keeper caps the damage it takes. The launcher, player and overworld are fetched
 * once and shared by both tests.
 */
package com.torrolor.saga.everglow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.underworld.Ground;

import host.Launcher;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeeperSealTest {
    private static Launcher launcher;
    private static ServerPlayer player;
    private static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
        player = launcher.player;
        level = launcher.server.overworld();
    }

    private static List<Keeper> keepers(BlockPos seal) {
        // Counts keepers within 64 blocks sideways and 32 up or down of the seal, leaving out
        // removed ones.
        return level.getEntitiesOfClass(Keeper.class, new AABB(seal).inflate(64, 32, 64), k -> !k.isRemoved());
    }

    @Test
    void theKeeperRisesForASurvivalPlayerAndTheSealRekindlesAfterHisDeath() {
        BlockPos seal = new BlockPos(7000, 64, 7000);
        // A stone strip 5 wide, one block below the seal, reaching 20 blocks south so the player
        // has ground to stand on.
        for (BlockPos p : BlockPos.betweenClosed(seal.offset(-2, -1, -14), seal.offset(2, -1, 20)))
            level.setBlock(p, Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(seal, Everglow.KEEPER_SEAL.get().defaultBlockState(), 3);
        KeeperSealBlockEntity be = (KeeperSealBlockEntity) level.getBlockEntity(seal);
        player.setGameMode(GameType.CREATIVE);
        player.setDeltaMovement(Vec3.ZERO);
        player.teleportTo(level, 7000.5, 64, 7020.5, Set.of(), 0f, 0f, false);
        // A creative player 20 blocks south of the seal raises no keeper in 20 ticks.
        launcher.tick(20);
        assertTrue(keepers(seal).isEmpty());

        player.setGameMode(GameType.SURVIVAL);
        launcher.tick(10);
        // Switching to survival raises exactly one keeper within 10 ticks, and its home is this
        // seal.
        assertEquals(1, keepers(seal).size());
        Keeper keeper = keepers(seal).get(0);
        assertEquals(seal, keeper.home());
        launcher.tick(20);
        // Twenty more ticks must not add a second keeper.
        assertEquals(1, keepers(seal).size());

        // his death leaves the seal slain: he does not rise again by himself
        Ground.slay(keeper);
        keeper.discard();
        assertTrue(be.slain());
        // A fresh block entity loaded from the saved data must also report the seal as slain.
        KeeperSealBlockEntity loaded = new KeeperSealBlockEntity(seal, level.getBlockState(seal));
        loaded.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(),
                be.saveWithoutMetadata(level.registryAccess())));
        assertTrue(loaded.slain());
        launcher.tick(20);
        // With the seal slain and the player still near, no keeper rises again in 20 ticks.
        assertTrue(keepers(seal).isEmpty());

        BlockState state = level.getBlockState(seal);
        ((KeeperSealBlock) state.getBlock()).useWithoutItem(state, level, seal, player,
                new BlockHitResult(Vec3.atCenterOf(seal), Direction.UP, seal, false));
        assertFalse(be.slain());
        assertEquals(1, keepers(seal).size());

        keepers(seal).forEach(Keeper::discard);
        level.removeBlock(seal, false);
        // The keeper and seal are removed and the player is sent back to spawn, so the other test
        // starts clean.
        Ground.spawn(player);
    }

    @Test
    void theKeeperTakesTenPartsInFortyTwoButNotOfTheVoid() {
        // The keeper is created but never added to the level, so its damage handling is tested
        // alone.
        Keeper keeper = EverglowLife.KEEPER.get().create(level, net.minecraft.world.entity.EntitySpawnReason.EVENT);
        keeper.hurtServer(level, keeper.damageSources().generic(), 42f);
        // A 42-point generic hit takes only 10 health.
        assertEquals(keeper.getMaxHealth() - 10f, keeper.getHealth(), 1e-3);
        // The cooldown from the first hit is cleared so the second one lands.
        keeper.setInvulnerableTime(0);
        keeper.hurtServer(level, keeper.damageSources().genericKill(), 42f);
        // A genericKill hit takes the full 42, for 52 lost in all.
        assertEquals(keeper.getMaxHealth() - 52f, keeper.getHealth(), 1e-3);
    }
}
