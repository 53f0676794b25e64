/*
 * Drives the great anvil and its block entity. The Heart of the Forge is placed on it, three
 * spaced blows raise the lord Hefastos, an unstruck heart cools and drops back out after
 * HEART_WAITS ticks, a survival player coming near wakes the lord once, and the anvil recalls him
 * only while the quest stage sends the hero to him. anvilAt must run first in every test: it lays
 * the floor, places the anvil, parks the player 30 blocks east, clears chat and sets the pos field
 * that use, lords and leave all read. Each test takes its own x from 6000 to 6300.
 */
package com.torrolor.saga.underworld.lords;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrolor.saga.underworld.Ground;

import host.Launcher;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GreatAnvilTest {
    private static Launcher launcher;
    private static ServerPlayer player;
    private static ServerLevel level;
    /**
     * Set by anvilAt; leave reads it, so a test that never calls anvilAt leaves it null.
     */
    private BlockPos pos;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
        player = launcher.player;
        level = launcher.server.overworld();
    }

    /** An anvil of this test's own, with the survival player 30 blocks off: too far to wake the lord by coming near. */
    private GreatAnvilBlockEntity anvilAt(int x, int z) {
        pos = new BlockPos(x, 64, z);
        // A 9-by-8 stone floor one block below the anvil, from 4 west to 4 east and 3 north to 4
        // south.
        for (BlockPos p : BlockPos.betweenClosed(pos.offset(-4, -1, -3), pos.offset(4, -1, 4)))
            level.setBlock(p, Blocks.STONE.defaultBlockState(), 3);
        // the floor of the lava pool, two down and eight north
        for (BlockPos p : BlockPos.betweenClosed(pos.offset(-6, -3, -14), pos.offset(6, -3, -4)))
            level.setBlock(p, Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(pos, UnderworldLords.GREAT_ANVIL.get().defaultBlockState(), 3);
        Ground.stand(player, level, x + 30.5, 64, z + 0.5);
        // Chat is cleared so later message checks see only what this test caused.
        player.receivedMessages().clear();
        return (GreatAnvilBlockEntity) level.getBlockEntity(pos);
    }

    @AfterEach
    void leave() {
        for (Hefastos lord : lords()) lord.discard();
        // The null cast picks the overload that takes an entity to exclude; everything but players
        // within 4 blocks, such as a dropped heart, is discarded.
        level.getEntities((net.minecraft.world.entity.Entity) null, new AABB(pos).inflate(4), e -> !(e instanceof ServerPlayer))
                .forEach(e -> e.discard());
        level.removeBlock(pos, false);
        Ground.spawn(player);
    }

    private List<Hefastos> lords() {
        // The 40-block radius reaches a lord raised anywhere near the anvil; lords already removed
        // are not counted.
        return level.getEntitiesOfClass(Hefastos.class, new AABB(pos).inflate(40), h -> !h.isRemoved());
    }

    private void use(ItemStack held) {
        BlockState state = level.getBlockState(pos);
        ((GreatAnvilBlock) state.getBlock()).useItemOn(held, state, level, pos, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    @Test
    void threeBlowsOnTheHeartRaiseHefastos() {
        GreatAnvilBlockEntity anvil = anvilAt(6000, 6000);
        ItemStack heart = new ItemStack(UnderworldLords.HEART_OF_THE_FORGE.get());
        // Placing the heart takes it from the stack the player holds.
        use(heart);
        assertTrue(heart.isEmpty());
        assertTrue(anvil.holdsHeart());

        use(ItemStack.EMPTY);
        use(ItemStack.EMPTY); // too soon after the first: no blow
        // A blow right after another is refused, but 8 ticks apart counts: blows land at 0, 8 and
        // 16 ticks, and only the third raises him.
        launcher.tick(8);
        use(ItemStack.EMPTY);
        assertTrue(anvil.holdsHeart());
        assertTrue(lords().isEmpty());
        launcher.tick(8);
        use(ItemStack.EMPTY);
        assertFalse(anvil.holdsHeart());
        assertEquals(1, lords().size());
        // a second heart while he stands is refused and kept
        ItemStack another = new ItemStack(UnderworldLords.HEART_OF_THE_FORGE.get());
        use(another);
        // The refused heart stays in the player's stack, count still 1.
        assertEquals(1, another.getCount());
    }

    @Test
    void anUnstruckHeartGoesColdAndDropsBackOut() {
        GreatAnvilBlockEntity anvil = anvilAt(6100, 6000);
        use(new ItemStack(UnderworldLords.HEART_OF_THE_FORGE.get()));
        // 10 ticks of the wait pass before the save.
        launcher.tick(10);
        // the waiting heart is kept through a save and load
        GreatAnvilBlockEntity loaded = new GreatAnvilBlockEntity(pos, level.getBlockState(pos));
        loaded.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(),
                anvil.saveWithoutMetadata(level.registryAccess())));
        assertTrue(loaded.holdsHeart());

        // With the first 10 ticks this makes exactly HEART_WAITS, and the heart is still held; 2
        // more ticks pass the limit.
        launcher.tick(GreatAnvilBlockEntity.HEART_WAITS - 10);
        assertTrue(anvil.holdsHeart());
        launcher.tick(2);
        assertFalse(anvil.holdsHeart());
        List<ItemEntity> dropped = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2),
                e -> e.getItem().is(UnderworldLords.HEART_OF_THE_FORGE.get()));
        assertEquals(1, dropped.size());
        // The message is matched against its translation key text.
        assertTrue(player.receivedMessages().stream().anyMatch(m -> m.getString().equals("aoso.hefastos.cold")));
        assertTrue(lords().isEmpty());
    }

    @Test
    void aSurvivalPlayerComingNearWakesTheLordOnce() {
        anvilAt(6200, 6000);
        // 10 blocks south of the anvil, close enough to wake him, unlike the start 30 blocks east.
        Ground.stand(player, level, 6200.5, 64, 6010.5);
        launcher.tick(10);
        assertEquals(1, lords().size());
        lords().get(0).discard();
        // Staying near for 20 more ticks raises no second lord.
        launcher.tick(20);
        assertTrue(lords().isEmpty());
    }

    @Test
    void hisFallSendsTheHeroOnAndTheAnvilRecallsHimOnlyForAHeroSentToHim() {
        anvilAt(6300, 6000);
        // Puts the quest at the stage that sends the hero to Hefastos.
        launcher.command("/aosoboss lords hefastos");
        Ground.stand(player, level, 6300.5, 64, 6010.5);
        launcher.tick(10);
        // out of his reach while he rises, then slain
        player.setGameMode(GameType.CREATIVE);
        launcher.tick(Hefastos.RISE_TICKS + 10);
        Ground.slay(lords().get(0));
        launcher.tick(180);
        assertTrue(lords().isEmpty());
        // His death moves the player's stage on to Hades.
        assertEquals(LordsQuest.TO_HADES, LordsQuest.stage(player));
        player.setGameMode(GameType.SURVIVAL);
        // Standing near in survival at the later stage brings no recall.
        launcher.tick(20);
        assertTrue(lords().isEmpty());
        // Setting the stage back to Hefastos lets the anvil wake him again.
        launcher.command("/aosoboss lords hefastos");
        launcher.tick(10);
        assertEquals(1, lords().size());
        // The quest is reset so no stage carries into another test.
        launcher.command("/aosoboss lords reset");
    }
}
