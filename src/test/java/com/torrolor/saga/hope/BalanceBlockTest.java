/*
 * Drives the balance block through its use handlers directly as the launcher's shared player. The
 * first test lays items, fills the recipe, ticks through FORGE_TICKS and expects the sword to drop
 * and the first slot to be empty. The second test first breaks an empty balance, then breaks one
 * holding laid items, and checks what spills out. told compares each message's rendered text with
 * a bare key, so a message counts only when it renders as that key.
 */
package com.torrolor.saga.hope;

import static org.junit.jupiter.api.Assertions.*;

import host.Launcher;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class BalanceBlockTest {

    private static boolean told(ServerPlayer p, String key) {
        return p.receivedMessages().stream().anyMatch(c -> c.getString().equals(key));
    }

    @Test
    void theBalanceTakesWhatItWantsAndForgesLastHopeWhenFull() throws Exception {
        Launcher launcher = Launcher.running();
        ServerPlayer p = launcher.player;
        // Cleared so that told sees only this test's messages.
        p.receivedMessages().clear();
        ServerLevel level = p.level();
        BlockPos at = new BlockPos(8000, -60, 8000);
        level.setBlock(at.below(), Blocks.STONE.defaultBlockState(), 2);
        // Flag 3 also updates neighbours, unlike flag 2 for the stone; the block entity exists
        // after this call and is read on the next line.
        level.setBlock(at, LastHope.BALANCE.get().defaultBlockState(), 3);
        BalanceBlockEntity balance = (BalanceBlockEntity) level.getBlockEntity(at);
        BalanceBlock block = LastHope.BALANCE.get();
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false);
        try {
            // With an empty hand the balance answers with what it wants.
            block.useWithoutItem(level.getBlockState(at), level, at, p, hit);
            assertTrue(told(p, "aoso.balance.wants"));
            ItemStack sticks = new ItemStack(Items.STICK, 5);
            block.useItemOn(sticks, level.getBlockState(at), level, at, p, InteractionHand.MAIN_HAND, hit);
            assertTrue(told(p, "aoso.balance.not_wanted"));
            // An unwanted item is refused and left in full in the hand.
            assertEquals(5, sticks.getCount());

            // a pile takes no more than it wants
            ItemStack stars = new ItemStack(Items.NETHER_STAR, 16);
            block.useItemOn(stars, level.getBlockState(at), level, at, p, InteractionHand.MAIN_HAND, hit);
            // 16 stars offered and 6 left over means the balance took 10.
            assertEquals(6, stars.getCount());
            assertTrue(told(p, "aoso.balance.laid"));
            // Offers every recipe need in full, which must leave the balance full whatever was
            // laid before.
            for (Map.Entry<Item, Integer> need : LastHopeRecipe.needs().entrySet())
                block.useItemOn(new ItemStack(need.getKey(), need.getValue()), level.getBlockState(at), level, at, p,
                        InteractionHand.MAIN_HAND, hit);
            assertTrue(told(p, "aoso.balance.full"));
            // a pile laid whole is named, not the emptied hand
            assertTrue(p.receivedMessages().stream().anyMatch(c -> c.getContents() instanceof TranslatableContents t
                    && t.getKey().equals("aoso.balance.laid")
                    && ((Component) t.getArgs().get(1)).getString().equals(Items.NETHERITE_INGOT.getDescriptionId())));
            assertEquals(0, balance.forging());

            launcher.tick(BalanceBlockEntity.FORGE_TICKS);
            // forging() reads 0 right after the balance fills and -1 once FORGE_TICKS have passed.
            assertEquals(-1, balance.forging());
            assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(3))
                    .stream().anyMatch(e -> e.getItem().is(LastHope.SWORD.get())));
            assertEquals(0, balance.laid(0));
        } finally {
            // Cleanup sweeps a wider box than the one checked, to catch drops that scattered.
            level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(8)).forEach(ItemEntity::discard);
            level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void breakingTheBalanceSpillsWhatWasLaidInFullStacks() throws Exception {
        ServerPlayer p = Launcher.running().player;
        ServerLevel level = p.level();
        BlockPos at = new BlockPos(8040, -60, 8000);
        AABB around = new AABB(at).inflate(3);
        BalanceBlock block = LastHope.BALANCE.get();
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false);
        try {
            level.setBlock(at, block.defaultBlockState(), 3);
            level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
            // An empty balance broken spills nothing.
            assertTrue(level.getEntitiesOfClass(ItemEntity.class, around).isEmpty());

            level.setBlock(at, block.defaultBlockState(), 3);
            for (ItemStack laid : new ItemStack[] {new ItemStack(Items.DIAMOND_BLOCK, 20), new ItemStack(Items.TOTEM_OF_UNDYING, 3)})
                block.useItemOn(laid, level.getBlockState(at), level, at, p, InteractionHand.MAIN_HAND, hit);
            level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
            var drops = level.getEntitiesOfClass(ItemEntity.class, around);
            // 20 diamond blocks come back as one stack of 20.
            assertEquals(java.util.List.of(20), drops.stream().filter(e -> e.getItem().is(Items.DIAMOND_BLOCK))
                    .map(e -> e.getItem().getCount()).toList());
            // Totems stack to one, so the 3 laid come back as three single drops.
            assertEquals(java.util.List.of(1, 1, 1), drops.stream().filter(e -> e.getItem().is(Items.TOTEM_OF_UNDYING))
                    .map(e -> e.getItem().getCount()).toList());
        } finally {
            level.getEntitiesOfClass(ItemEntity.class, around).forEach(ItemEntity::discard);
            level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
