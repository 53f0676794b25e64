/*
 * Tests the Last Hope sword in the running game. A plain use sends a rend forward that kills a
 * guard 20 blocks ahead, leaves the wielder unharmed and carves the stone under the guard. A
 * sneaking use raises a black hole well above the wielder, and a second sneaking use is refused
 * with a wait message. The other two tests check that a discarded black hole takes its block
 * displays with it, and that a dropped sword is replaced by an UndyingItemEntity while a stick is
 * added normally.
 */
package com.torrolor.saga.hope;

import static org.junit.jupiter.api.Assertions.*;

import com.torrolor.saga.sivaros.SivarosFolk;

import host.Launcher;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class LastHopeSwordItemTest {

    @Test
    void theRendCarvesAheadAndStrikesAllButItsWielderAndTheBlackHoleWaitsOutItsCooldown() throws Exception {
        Launcher launcher = Launcher.running();
        ServerPlayer p = launcher.player;
        p.receivedMessages().clear();
        ServerLevel level = p.level();
        int x = 9000, z = 9000;
        // ground 30 deep, so the trench's floor lies far below those standing on it
        for (BlockPos at : BlockPos.betweenClosed(new BlockPos(x - 4, -63, z - 4), new BlockPos(x + 4, -31, z + 40)))
            level.setBlock(at, Blocks.STONE.defaultBlockState(), 2);
        // Yaw 0 faces +z, so the guard placed at z + 20 stands straight ahead; its yaw 180 turns
        // it back toward the player.
        p.teleportTo(level, x + 0.5, -30, z + 0.5, Set.of(), 0f, 0f, true);
        SivarosFolk foe = SivarosFolk.make(level, SivarosFolk.GUARD, 0, new Vec3(x + 0.5, -30, z + 20.5), 180f);
        level.addFreshEntity(foe);
        ItemStack sword = new ItemStack(LastHope.SWORD.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, sword);
        try {
            assertEquals(InteractionResult.SUCCESS, sword.getItem().use(level, p, InteractionHand.MAIN_HAND));
            // The rend puts the sword on cooldown straight away.
            assertTrue(p.getCooldowns().isOnCooldown(sword));
            // GROW plus two ticks lets the rend reach its full length before the checks.
            launcher.tick(RendEntity.GROW + 2);
            assertFalse(foe.isAlive());
            // The wielder is still at full health after the rend.
            assertEquals(p.getMaxHealth(), p.getHealth());
            // The stone just under the guard's feet, 20 blocks ahead, is now air.
            assertTrue(level.getBlockState(new BlockPos(x, -31, z + 20)).isAir());

            p.setShiftKeyDown(true);
            assertEquals(InteractionResult.SUCCESS, sword.getItem().use(level, p, InteractionHand.MAIN_HAND));
            // get(0) throws if no hole lies within 70 blocks, which fails the test there.
            BlackHoleEntity hole = level.getEntitiesOfClass(BlackHoleEntity.class, new AABB(p.blockPosition()).inflate(70)).get(0);
            assertTrue(hole.getY() > p.getY() + 30);
            // A second sneaking use while the hole waits is refused, and the refusal message is
            // matched by its raw key.
            assertEquals(InteractionResult.FAIL, sword.getItem().use(level, p, InteractionHand.MAIN_HAND));
            assertTrue(p.receivedMessages().stream().anyMatch(c -> c.getString().equals("item.aoso.last_hope.hole_wait")));
            hole.discard();
        } finally {
            p.setShiftKeyDown(false);
            // Removes the hole state kept on the shared player, so later runs start without it.
            p.getPersistentData().remove("aoso_last_hope_hole");
            p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            foe.discard();
            // Returns the shared player to where other tests expect it.
            p.teleportTo(level, 0.5, -60, 0.5, Set.of(), 0f, 0f, true);
        }
    }

    @Test
    void aBlackHoleGoneBeforeItsCollapseTakesItsShardsWithIt() throws Exception {
        Launcher launcher = Launcher.running();
        ServerLevel level = launcher.server.overworld();
        // A 9 by 9 stone pad 20 blocks under the hole gives it blocks to work on.
        for (BlockPos at : BlockPos.betweenClosed(new BlockPos(9196, 60, 9196), new BlockPos(9204, 60, 9204)))
            level.setBlock(at, Blocks.STONE.defaultBlockState(), 2);
        BlackHoleEntity hole = new BlackHoleEntity(LastHope.BLACK_HOLE.get(), level);
        hole.setPos(9200.5, 80, 9200.5);
        level.addFreshEntity(hole);
        // 40 ticks are enough for block displays to appear within 40 blocks of the hole.
        launcher.tick(40);
        AABB around = new AABB(hole.blockPosition()).inflate(40);
        assertFalse(level.getEntitiesOfClass(Display.BlockDisplay.class, around).isEmpty());
        // Discarding without a tick in between must remove the displays at once.
        hole.discard();
        assertTrue(level.getEntitiesOfClass(Display.BlockDisplay.class, around).isEmpty());
    }

    @Test
    void lastHopeDroppedNeverDiesButAStickDoes() throws Exception {
        ServerLevel level = Launcher.running().server.overworld();
        ItemEntity sword = new ItemEntity(level, 9100.5, -60, 9100.5, new ItemStack(LastHope.SWORD.get()));
        // Adding the sword reports false because another entity takes its place; that replacement
        // sits within a block of the drop point.
        assertFalse(level.addFreshEntity(sword));
        UndyingItemEntity kept = level.getEntitiesOfClass(UndyingItemEntity.class, new AABB(sword.blockPosition()).inflate(1)).get(0);
        assertTrue(kept.getItem().is(LastHope.SWORD.get()));
        kept.discard();
        ItemEntity stick = new ItemEntity(level, 9100.5, -60, 9100.5, new ItemStack(Items.STICK));
        // An ordinary item is added as itself.
        assertTrue(level.addFreshEntity(stick));
        stick.discard();
    }
}
