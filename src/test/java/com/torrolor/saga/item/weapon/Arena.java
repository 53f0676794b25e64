/*
 * Builds a test stage in the running game's overworld for weapon tests. The stage is a 33 by 33
 * stone floor filling the three layers below Y, with a spawned fake player in the middle, facing
 * +z. The player is also put in the server's player list, and one tick is run so it settles. mob
 * places still camp dwellers at offsets from the player, and near finds entities around it. close
 * takes the player off the list and discards everything the Arena made, so it is meant for
 * try-with-resources.
 */
package com.torrolor.saga.item.weapon;

import com.mojang.authlib.GameProfile;
import com.torrolor.saga.entity.CampDweller;
import com.torrolor.saga.registry.AosoEntities;

import host.Launcher;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

/** A stone floor in the running mod's overworld, far from other tests, with a wielder facing +z and still dwellers. */
final class Arena implements AutoCloseable {
    /**
     * Standing height; the floor spans Y - 3 to Y - 1.
     */
    static final int Y = 101;
    final Launcher launcher;
    final ServerLevel level;
    final ServerPlayer player;
    /**
     * Every entity made here, the player included, discarded in close.
     */
    private final List<Entity> made = new ArrayList<>();

    Arena(int x, int z) throws Exception {
        launcher = Launcher.running();
        level = launcher.server.overworld();
        BlockPos c = new BlockPos(x, Y, z);
        for (BlockPos p : BlockPos.betweenClosed(c.offset(-16, -3, -16), c.offset(16, -1, 16)))
            level.setBlock(p, Blocks.STONE.defaultBlockState(), 3);
        player = new ServerPlayer(level, new GameProfile(UUID.randomUUID(), "Wielder"));
        player.snapTo(x + 0.5, Y, z + 0.5, 0f, 0f);
        level.addFreshEntity(player);
        // Listed so that lookups through the server's player list include the wielder; close
        // removes it again.
        launcher.server.getPlayerList().getPlayers().add(player);
        made.add(player);
        launcher.tick(1); // settles on the floor
    }

    ItemStack hold(Item item) {
        ItemStack stack = new ItemStack(item);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return stack;
    }

    /** A camp dweller without AI {@code dx, dz} from the wielder and {@code dy} above the floor (floating if above). */
    CampDweller mob(double dx, double dy, double dz) {
        CampDweller m = AosoEntities.CAMP_DWELLER.get().create(level, EntitySpawnReason.COMMAND);
        m.setNoAi(true);
        // Gravity is off only for a floating dweller, so one placed above the floor stays put
        // while one at dy 0 stands on it.
        m.setNoGravity(dy > 0);
        m.snapTo(player.getX() + dx, Y + dy, player.getZ() + dz, 0f, 0f);
        level.addFreshEntity(m);
        made.add(m);
        return m;
    }

    <T extends Entity> List<T> near(Class<T> type) {
        // Searches 16 blocks around the player's box, as far as the floor reaches from the centre.
        return level.getEntitiesOfClass(type, player.getBoundingBox().inflate(16));
    }

    @Override
    public void close() {
        // Taken off the player list before the discards, so the list never holds a removed player.
        launcher.server.getPlayerList().getPlayers().remove(player);
        made.forEach(Entity::discard);
    }
}
