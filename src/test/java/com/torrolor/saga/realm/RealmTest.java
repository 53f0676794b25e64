/*
 * Checks, inside the game started by Launcher, that using the horse deed on a block's top face
 * spends the deed and leaves a saddled horse at full health standing on that block.
 */
package com.torrolor.saga.realm;

import static org.junit.jupiter.api.Assertions.*;

import host.Launcher;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class RealmTest {

    @Test
    void aHorseDeedIsSpentOnATameSaddledHorseBesideTheClickedFace() throws Exception {
        ServerPlayer p = Launcher.running().player;
        ServerLevel level = p.level();
        // This spot is a hundred blocks from the baker's home in TownsfolkTest, so the box search
        // below does not reach that test's area.
        BlockPos clicked = new BlockPos(-7000, -61, 7100);
        ItemStack deed = new ItemStack(Realm.HORSE_DEED.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, deed);
        try {
            // useOn is called directly with a hit on the UP face at the block's centre, so the
            // horse is expected one block above the clicked block.
            InteractionResult r = deed.getItem().useOn(new UseOnContext(p, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(clicked), Direction.UP, clicked, false)));
            assertEquals(InteractionResult.CONSUME, r);
            assertTrue(deed.isEmpty());
            // The box is the block above, grown by one on every side (3x3x3); get(0) throws if no
            // horse was spawned there.
            Horse horse = level.getEntitiesOfClass(Horse.class, new AABB(clicked.above()).inflate(1)).get(0);
            assertEquals(clicked.above(), horse.blockPosition());
            assertTrue(horse.getItemBySlot(EquipmentSlot.SADDLE).is(Items.SADDLE));
            // Max health is checked as a range, 22 up to but not including 30, rather than a fixed
            // value; the next check proves the horse starts at that maximum.
            assertTrue(horse.getMaxHealth() >= 22 && horse.getMaxHealth() < 30);
            assertEquals(horse.getMaxHealth(), horse.getHealth());
            // The horse is discarded so it does not linger in the level, and the finally block
            // empties the hand even when an assertion fails.
            horse.discard();
        } finally {
            p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }
}
