/*
 * Exercises the underworld's plants and creatures on the running server that Launcher provides:
 * the pomegranate bush growing under random ticks and its soil rule, the ground spawn rule and max
 * health of five mob types, a lost soul's trades, and a legionnaire that falls down before it
 * dies. All tests share the level and player fetched once before any test runs. Each test works at
 * its own far-off coordinates (8000, 8100, 8200) so its blocks and entities don't meet another
 * test's, and removes what it placed.
 */
package com.torrolor.saga.underworld.life;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.entity.EnergyArrow;
import com.torrolor.saga.registry.AosoEntities;
import com.torrolor.saga.underworld.Underworld;

import host.Launcher;

import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UnderworldLifeTest {
    private static Launcher launcher;
    private static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
        level = launcher.server.overworld();
    }

    @Test
    void randomTicksRipenTheBushToItsLastAgeOnAsh() {
        // Coordinates of this test's own; the soil goes one below, since the survival check looks
        // at the block underneath.
        BlockPos pos = new BlockPos(8000, 64, 8000);
        // Flag 3 is the usual update-neighbours-and-clients flag; the soil is set before the bush
        // so the bush is placed where it can survive.
        level.setBlock(pos.below(), Underworld.ASH.get().defaultBlockState(), 3);
        PomegranateBushBlock bush = UnderworldLife.POMEGRANATE_BUSH.get();
        level.setBlock(pos, bush.defaultBlockState(), 3);
        assertTrue(level.getBlockState(pos).canSurvive(level, pos));
        // A fixed seed makes the 200 growth rolls repeat the same way on every run.
        RandomSource random = RandomSource.create(1L);
        for (int i = 0; i < 200; i++) {
            // The state is read again on each pass because a growth step writes a new state at
            // pos, and the next tick must start from the age the last one left.
            BlockState state = level.getBlockState(pos);
            bush.randomTick(state, level, pos, random);
        }
        // Age 3 is the last stage reached after enough ticks on ash.
        assertEquals(3, level.getBlockState(pos).getValue(PomegranateBushBlock.AGE));

        // Ember ash also holds the bush, while plain stone under it makes it unable to survive.
        level.setBlock(pos.below(), Underworld.EMBER_ASH.get().defaultBlockState(), 3);
        assertTrue(level.getBlockState(pos).canSurvive(level, pos));
        level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 3);
        assertFalse(level.getBlockState(pos).canSurvive(level, pos));
        level.removeBlock(pos, false);
    }

    @Test
    void theUnderworldFolkHaveTheirOwnAttributesAndSpawnRules() {
        // The merge function keeps the last placement posted for a type; without it, toMap throws
        // when a type is registered twice.
        Map<EntityType<?>, RegisterSpawnPlacementsEvent.Placement<?>> rules = launcher.modBus
                .post(new RegisterSpawnPlacementsEvent()).getPlacements().stream()
                .collect(Collectors.toMap(RegisterSpawnPlacementsEvent.Placement::type, p -> p, (a, b) -> b));
        // each with its own health: 30, 24, 18, 20, 8
        Map<EntityType<? extends Mob>, Float> health = Map.of(UnderworldLife.LEGIONNAIRE.get(), 30f,
                UnderworldLife.EMBER_HOUND.get(), 24f, UnderworldLife.ASH_WRAITH.get(), 18f,
                UnderworldLife.LOST_SOUL.get(), 20f, UnderworldLife.CINDER_BEETLE.get(), 8f);
        // A type with no placement would make rules.get return null and fail with an exception
        // rather than an assertion; type.toString() names the failing type in the message.
        health.forEach((type, hp) -> {
            assertSame(SpawnPlacementTypes.ON_GROUND, rules.get(type).placementType(), type.toString());
            // create builds the mob without adding it to the level, so getMaxHealth reads its base
            // attribute.
            assertEquals(hp, type.create(level, EntitySpawnReason.EVENT).getMaxHealth(), type.toString());
        });
    }

    @Test
    void aLostSoulTradesForObols() {
        LostSoul soul = UnderworldLife.LOST_SOUL.get().create(level, EntitySpawnReason.EVENT);
        soul.snapTo(8100.5, 64, 8100.5, 0f, 0f);
        level.addFreshEntity(soul);
        // Right-clicking as the launcher's player is what opens the trade, so isTrading must be
        // true right after.
        soul.mobInteract(launcher.player, InteractionHand.MAIN_HAND);
        assertTrue(soul.isTrading());
        assertTrue(soul.getOffers().stream().anyMatch(o -> o.getResult().is(UnderworldLife.OBOL.get())));
        // The trade is ended before the soul is discarded.
        soul.setTradingPlayer(null);
        soul.discard();
    }

    @Test
    void aFallenLegionnaireShrugsOffArrowsAndShattersUnderAClosingBlow() {
        Legionnaire soldier = UnderworldLife.LEGIONNAIRE.get().create(level, EntitySpawnReason.EVENT);
        soldier.snapTo(8200.5, 64, 8200.5, 0f, 0f);
        level.addFreshEntity(soldier);
        // 100 damage from a player downs the legionnaire instead of killing it.
        soldier.hurtServer(level, level.damageSources().playerAttack(launcher.player), 100f);
        assertTrue(soldier.isDown());

        EnergyArrow arrow = AosoEntities.ENERGY_ARROW.get().create(level, EntitySpawnReason.EVENT);
        // While down, an arrow hit does not finish it, and waiting two ticks past its collapse
        // time still leaves it alive.
        soldier.hurtServer(level, level.damageSources().arrow(arrow, launcher.player), 10f);
        launcher.tick(Legionnaire.COLLAPSE_TICKS + 2);
        assertTrue(soldier.isAlive());
        // Only a player's melee blow while it is down ends it.
        soldier.hurtServer(level, level.damageSources().playerAttack(launcher.player), 10f);
        assertFalse(soldier.isAlive());
        soldier.discard();
    }
}
