/*
 * Swaps every plain dropped item entity holding the sword or a trident for an UndyingItemEntity
 * carrying the same saved state, then keeps that entity alive. onJoin cancels the original's join
 * and adds the replacement; the entity's overrides make it invulnerable, immune to fire and
 * explosions, lift it out of lava and move it back to the surface when it falls below the world.
 * Sword copies on the client also emit periodic particle effects through BossFx.
 */
package com.torrolor.saga.hope;

import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.fx.BossFx;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/** A dropped item that never despawns, ignores fire and explosions, and is returned to the surface if it falls out of the world. */
public class UndyingItemEntity extends ItemEntity {

    public UndyingItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
        setUnlimitedLifetime();
        setPermanentlyInvulnerable(true);
    }

    public static boolean undying(ItemStack stack) {
        return stack.is(LastHope.SWORD.get()) || stack.is(Items.TRIDENT);
    }

    public static void onJoin(EntityJoinLevelEvent event) {
        // The exact-class check skips subclasses, including UndyingItemEntity itself, so the added
        // replacement does not trigger another swap.
        if (event.getLevel().isClientSide() || event.getEntity().getClass() != ItemEntity.class) return;
        ItemEntity dropped = (ItemEntity) event.getEntity();
        if (!undying(dropped.getItem())) return;
        UndyingItemEntity replacement =
                new UndyingItemEntity(LastHope.UNDYING_ITEM.get(), event.getLevel());
        Nbt.loadEntity(replacement, Nbt.saveEntity(dropped));
        // Applied again after loading because the copied saved data can overwrite the age and
        // invulnerability set in the constructor.
        replacement.setUnlimitedLifetime();
        replacement.setPermanentlyInvulnerable(true);
        event.setCanceled(true);

        // For entities loaded from disk, the add is deferred as a server task instead of happening
        // inside the load.
        if (event.loadedFromDisk()) {
            ((ServerLevel) event.getLevel()).getServer().execute(() ->
                    event.getLevel().addFreshEntity(replacement));
        } else {
            event.getLevel().addFreshEntity(replacement);
        }
    }

    @Override
    public boolean fireImmune() {
        return true;
    }

    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    @Override
    protected void onBelowWorld() {
        Level level = level();
        BlockPos shaft = BlockPos.containing(getX(), 0, getZ());
        // Top motion-blocking height of the item's own column; when solid ground exists there, the
        // item lands one block above it.
        int rock = level.getHeight(Heightmap.Types.MOTION_BLOCKING, shaft.getX(), shaft.getZ());
        Vec3 target;
        // A column with nothing above the floor (e.g. minY -64, height -64) falls back to the
        // world spawn column.
        if (rock > level.getMinY() + 1) {
            target = new Vec3(getX(), rock + 1.0, getZ());
        } else {
            BlockPos spawn = level.getRespawnData().pos();
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, spawn.getX(), spawn.getZ());
            // The 0.5 offsets centre the item on the spawn block.
            target = new Vec3(spawn.getX() + 0.5, top + 1.0, spawn.getZ() + 0.5);
        }
        // Clears the fall speed so the item does not keep plunging after the teleport.
        setDeltaMovement(Vec3.ZERO);
        teleportTo(target.x, target.y, target.z);
        if (level instanceof ServerLevel server) {
            BossFx.flare(server, 7, target.add(0, 0.5, 0), 1.2F);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Resetting every tick keeps the age from ever reaching despawn.
        setUnlimitedLifetime();
        if (isInLava()) {
            // Each lava tick damps horizontal speed by 10% and replaces vertical motion with a
            // 0.06 lift, so the item floats upward.
            setDeltaMovement(getDeltaMovement().multiply(0.9, 0, 0.9).add(0, 0.06, 0));
        }
        // Effects run client-side and only for the sword, not for tridents.
        if (level().isClientSide() && getItem().is(LastHope.SWORD.get())) {
            dread();
        }
    }

    private void dread() {
        // Runs on every fifth tick; the block below fires on every 40th tick, i.e. every eighth
        // passing call.
        if (tickCount % 5 != 0) return;
        Vec3 with = position().add(0, 0.3, 0);
        BossFx.onClient.accept(new BossFx.Fx(5, 4, 0, with.x, with.y, with.z,
                with.x, with.y, with.z, 0.6F, 8, 0));
        if (tickCount % 40 == 0) {
            BossFx.onClient.accept(new BossFx.Fx(2, 4, 0, with.x, getY() + 0.05, with.z,
                    0.2, 0.12, 0, 0.12F, 18, 0));
        }
        // One chance in twelve per passing call; the start point lies 0.8 to 1.8 blocks away at a
        // random angle.
        if (random.nextInt(12) == 0) {
            double angle = random.nextDouble() * Math.PI * 2;
            double dist = 0.8 + random.nextDouble();
            Vec3 from = new Vec3(getX() + Math.cos(angle) * dist, getY() + 0.02,
                    getZ() + Math.sin(angle) * dist);
            BossFx.onClient.accept(new BossFx.Fx(20, 7, 0, with.x, with.y + 0.6, with.z,
                    from.x, from.y, from.z, 0.08F, 8, 0));
        }
    }
}
