/*
 * Tests the Everglow dimension: its generated terrain, the shard-lit gate pool that carries a
 * player there and saves a way back, the deep door lock, the spawn rules and attributes of its
 * creatures, and the crown and prism blade. Static fields hold the shared launcher, player and
 * both levels, filled once before all tests. After each test the player's head slot, hotbar slot
 * 0, saved return tag and effects are cleared and the player is sent back to spawn, so state one
 * test leaves does not leak into the next.
 */
package com.torrolor.saga.everglow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.steam.SteamCity;
import com.torrolor.saga.underworld.Ground;

import host.Launcher;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EverglowTest {
    private static Launcher launcher;
    private static ServerPlayer player;
    private static ServerLevel overworld;
    private static ServerLevel everglow;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
        player = launcher.player;
        overworld = launcher.server.overworld();
        everglow = launcher.server.getLevel(Everglow.EVERGLOW);
    }

    @AfterEach
    void leave() {
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        player.getInventory().setItem(0, ItemStack.EMPTY);
        // The gate writes this return tag on travel, so it is removed to keep later tests from
        // reading an old value.
        player.getPersistentData().remove("aoso_everglow_return");
        player.removeAllEffects();
        Ground.spawn(player);
    }

    /**
     * Builds a hit on the top face at the block's centre, which is what the use methods below
     * expect.
     */
    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    @Test
    void theSpawnChunksAreCarvedAndFurnished() {
        // the rock below the heart's floor is the generator's column; the floor itself is the builder's
        BlockState[] column = EverglowGenerator.column(-10, -10);
        for (int y = 0; y < EverglowLayout.height(-10, -10) - 1; y++)
            assertSame(column[y], everglow.getBlockState(new BlockPos(-10, y, -10)), "y " + y);
        // Somewhere in the 32 by 32 area around the origin, between y 0 and 255, there must be at
        // least one lumen vine.
        assertTrue(BlockPos.betweenClosedStream(new BlockPos(-16, 0, -16), new BlockPos(15, 255, 15))
                .anyMatch(p -> everglow.getBlockState(p).is(Everglow.LUMEN_VINES.get())));
    }

    @Test
    void aShardLightsThePoolWhichLeadsToTheEverglowAndBack() {
        Ground.stand(player, overworld, 12000.5, 64, 12000.5);
        // Three gate blocks in an L shape, placed with flag 3 so neighbours and clients are
        // updated.
        List<BlockPos> pool = List.of(new BlockPos(12000, 64, 12000), new BlockPos(12001, 64, 12000), new BlockPos(12001, 64, 12001));
        for (BlockPos p : pool) overworld.setBlock(p, Everglow.GATE.get().defaultBlockState(), 3);
        // Forty single ticks with an unlit pool must leave the player in the overworld.
        for (int i = 0; i < 40; i++) launcher.tick(1);
        assertSame(overworld, player.level()); // dark: no way through

        ItemStack shard = new ItemStack(Everglow.EVERGLOW_SHARD.get(), 2);
        BlockState state = overworld.getBlockState(pool.get(2));
        Everglow.GATE.get().useItemOn(shard, state, overworld, pool.get(2), player, InteractionHand.MAIN_HAND, hit(pool.get(2)));
        // Of two shards, lighting uses up exactly one.
        assertEquals(1, shard.getCount());
        // Using the shard on one block lights all three blocks of the pool.
        assertTrue(pool.stream().allMatch(p -> overworld.getBlockState(p).getValue(EverglowGateBlock.LIT)));
        Everglow.GATE.get().useItemOn(shard, overworld.getBlockState(pool.get(0)), overworld, pool.get(0), player, InteractionHand.MAIN_HAND, hit(pool.get(0)));
        // Using the shard on a pool that is already lit does not spend it.
        assertEquals(1, shard.getCount()); // already lit: the shard is kept

        // Ticks until the player leaves the overworld, for at most 40 ticks.
        for (int i = 0; i < 40 && player.level() == overworld; i++) launcher.tick(1);
        assertSame(everglow, player.level());
        // The player arrives at z 324.5 in the Everglow.
        assertEquals(324.5, player.getZ());
        CompoundTag back = player.getPersistentData().getCompoundOrEmpty("aoso_everglow_return");
        // three blocks south of the pool's centre
        assertEquals(12001.5 - 1.0 / 3, back.getDoubleOr("x", 0), 1e-9);
        // The z centre is (12000.5 + 12000.5 + 12001.5) / 3 = 12000.5 + 1/3, and 3 more is added
        // to land south of the pool.
        assertEquals(12000.5 + 1.0 / 3 + 3, back.getDoubleOr("z", 0), 1e-9);
        // The way back from the Everglow leads to the saved x and z at y 65, whatever block
        // position is passed.
        assertEquals(new Vec3(back.getDoubleOr("x", 0), 65, back.getDoubleOr("z", 0)),
                Everglow.GATE.get().getPortalDestination(everglow, player, BlockPos.ZERO).position());
        for (BlockPos p : pool) overworld.removeBlock(p, false);
    }

    @Test
    void theKeyOpensTheDeepDoorOnce() {
        BlockPos lock = new BlockPos(12100, 80, 12100);
        overworld.setBlock(lock, Everglow.DEEP_DOOR_LOCK.get().defaultBlockState(), 3);
        // Old messages are cleared so getLast reads only replies from this test.
        player.receivedMessages().clear();
        Everglow.DEEP_DOOR_LOCK.get().useWithoutItem(overworld.getBlockState(lock), overworld, lock, player, hit(lock));
        assertEquals("aoso.everglow.door.sealed", player.receivedMessages().getLast().getString());
        // Without the key nothing opens: there is no steam gate below and north of the lock.
        assertFalse(overworld.getBlockState(lock.north().below(3)).is(SteamCity.STEAM_GATE.get()));

        // The key sits in hotbar slot 0, not in the hand, and useWithoutItem still finds it.
        player.getInventory().setItem(0, new ItemStack(Everglow.KEY_OF_THE_DEEP.get()));
        Everglow.DEEP_DOOR_LOCK.get().useWithoutItem(overworld.getBlockState(lock), overworld, lock, player, hit(lock));
        assertEquals("aoso.everglow.door.key", player.receivedMessages().getLast().getString());
        // a round hole of steam gate north of the lock
        assertTrue(overworld.getBlockState(lock.north()).is(SteamCity.STEAM_GATE.get()));
        // The offset (2, -5) lies inside the round hole and (5, 5) lies outside it.
        assertTrue(overworld.getBlockState(lock.offset(2, -5, -1)).is(SteamCity.STEAM_GATE.get()));
        assertFalse(overworld.getBlockState(lock.offset(5, 5, -1)).is(SteamCity.STEAM_GATE.get()));
        Everglow.DEEP_DOOR_LOCK.get().useWithoutItem(overworld.getBlockState(lock), overworld, lock, player, hit(lock));
        // A third use only reports that the door is open.
        assertEquals("aoso.everglow.door.open", player.receivedMessages().getLast().getString());
    }

    @Test
    void theLivingOfTheGlowHaveTheirAttributesAndSpawnRules() {
        // Posts a fresh registration event on the mod bus and maps each entity type to its
        // placement; if a type appears twice, the later entry wins.
        Map<EntityType<?>, RegisterSpawnPlacementsEvent.Placement<?>> rules = launcher.modBus
                .post(new RegisterSpawnPlacementsEvent()).getPlacements().stream()
                .collect(Collectors.toMap(RegisterSpawnPlacementsEvent.Placement::type, p -> p, (a, b) -> b));
        assertSame(SpawnPlacementTypes.ON_GROUND, rules.get(EverglowLife.GLOWMOTH.get()).placementType());
        assertSame(SpawnPlacementTypes.NO_RESTRICTIONS, rules.get(EverglowLife.LUMEN_JELLY.get()).placementType());
        assertSame(SpawnPlacementTypes.ON_GROUND, rules.get(EverglowLife.CRYSTAL_CRAWLER.get()).placementType());
        assertEquals(4f, EverglowLife.GLOWMOTH.get().create(everglow, EntitySpawnReason.EVENT).getMaxHealth());
        assertEquals(26f, EverglowLife.CRYSTAL_CRAWLER.get().create(everglow, EntitySpawnReason.EVENT).getMaxHealth());
        assertEquals(14f, EverglowLife.DANGLER.get().create(everglow, EntitySpawnReason.EVENT).getMaxHealth());
        assertEquals(10f, EverglowLife.LUMEN_JELLY.get().create(everglow, EntitySpawnReason.EVENT).getMaxHealth());

        // the moth keeps to the air
        Glowmoth moth = EverglowLife.GLOWMOTH.get().create(everglow, EntitySpawnReason.EVENT);
        moth.snapTo(12200.5, 100, 12200.5, 0f, 0f);
        everglow.addFreshEntity(moth);
        launcher.tick(40);
        assertTrue(Math.abs(moth.getY() - 100) < 4);
        moth.discard();
    }

    @Test
    void theCrownLightsTheFoesAroundItsWearer() {
        Ground.stand(player, overworld, 12300.5, 64, 12300.5);
        CrystalCrawler foe = EverglowLife.CRYSTAL_CRAWLER.get().create(overworld, EntitySpawnReason.EVENT);
        foe.snapTo(12306.5, 64, 12300.5, 0f, 0f);
        overworld.addFreshEntity(foe);
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(EverglowLife.CROWN_OF_GLOW.get()));
        // Within 20 ticks the crown gives its wearer night vision and makes the crawler six blocks
        // away glow.
        launcher.tick(20);
        assertTrue(player.hasEffect(MobEffects.NIGHT_VISION));
        assertTrue(foe.hasEffect(MobEffects.GLOWING));
        foe.discard();
    }

    @Test
    void thePrismBladeLightsItsTargetAndArcsToThreeFoesAtMost() {
        Ground.stand(player, overworld, 12400.5, 64, 12400.5);
        List<CrystalCrawler> crowd = new java.util.ArrayList<>();
        for (int i = 0; i < 6; i++) {
            CrystalCrawler c = EverglowLife.CRYSTAL_CRAWLER.get().create(overworld, EntitySpawnReason.EVENT);
            // Six crawlers in a 3 by 2 grid starting two blocks from the player; the first becomes
            // the target and the other five are bystanders.
            c.snapTo(12402.5 + (i % 3), 64, 12402.5 + i / 3, 0f, 0f);
            overworld.addFreshEntity(c);
            crowd.add(c);
        }
        CrystalCrawler target = crowd.remove(0);
        ItemStack blade = new ItemStack(EverglowLife.PRISM_BLADE.get());
        long arced = 0;
        // Swings up to 60 times and stops at the first swing that hurts any bystander, so the arc
        // need not fire on every swing.
        for (int swing = 0; swing < 60 && arced == 0; swing++) {
            blade.getItem().hurtEnemy(blade, target, player);
            arced = crowd.stream().filter(c -> c.getHealth() < c.getMaxHealth()).count();
        }
        assertTrue(target.hasEffect(MobEffects.GLOWING));
        // When the arc fires it must hurt exactly three of the five bystanders.
        assertEquals(3, arced);
        crowd.forEach(CrystalCrawler::discard);
        target.discard();
    }
}
