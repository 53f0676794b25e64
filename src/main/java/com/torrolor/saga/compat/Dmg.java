package com.torrolor.saga.compat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Stable damage & drop seam.
 *
 * Methods that need a ServerLevel do nothing (returning false or null) when
 * called client-side.
 */
public final class Dmg {

    private Dmg() {}

    /** Hurts the target through {@code hurtServer}; false on the client. */
    public static boolean hurt(Entity target, DamageSource source, float amount) {
        return target.level() instanceof ServerLevel server && target.hurtServer(server, source, amount);
    }

    /** {@code Mob.doHurtTarget} with the server level; false on the client. */
    public static boolean attack(Mob mob, Entity target) {
        return mob.level() instanceof ServerLevel server && mob.doHurtTarget(server, target);
    }

    /**
     * Every drop variant returns null on the client, where there is no ServerLevel to spawn into,
     * so callers must null-check the result.
     */
    public static ItemEntity drop(Entity entity, ItemStack stack) {
        return entity.level() instanceof ServerLevel server ? entity.spawnAtLocation(server, stack) : null;
    }

    /**
     * yOffset raises the spawn point above the entity's position.
     */
    public static ItemEntity drop(Entity entity, ItemStack stack, float yOffset) {
        return entity.level() instanceof ServerLevel server ? entity.spawnAtLocation(server, stack, yOffset) : null;
    }

    public static ItemEntity drop(Entity entity, ItemLike item) {
        return entity.level() instanceof ServerLevel server ? entity.spawnAtLocation(server, item) : null;
    }

    public static Player lastPlayer(LivingEntity entity) {
        // Null when no player has hurt the entity recently.
        return entity.getLastHurtByPlayer();
    }

    /** Knockback attributed to a generic damage source. */
    public static void knockback(LivingEntity entity, double strength, double x, double z) {
        // The generic source carries no attacking entity.
        entity.knockback(strength, x, z, entity.damageSources().generic(), 0.0f);
    }

    /** Owner UUID from the entity's owner reference, or null. */
    public static UUID owner(OwnableEntity ownable) {
        final EntityReference<LivingEntity> reference = ownable.getOwnerReference();

        // Null when no owner is set. Only the stored UUID is read, so the owner entity need not be
        // loaded.
        return reference == null ? null : reference.getUUID();
    }

    public static void kill(Entity entity) {
        // Does nothing on the client.
        if (entity.level() instanceof ServerLevel server) {
            entity.kill(server);
        }
    }

    /** A list that stores nothing and forwards every added element to {@code out}. */
    @SuppressWarnings("serial")
    public static List<Component> list(Consumer<Component> out) {
        // Elements are never stored, so size() stays 0 and get() finds nothing. Only the two add
        // methods forward to out.
        return new ArrayList<>() {
            @Override public boolean add(Component tag) {
                out.accept(tag);

                return true;
            }

            // The index is ignored, so out receives elements in call order, not by position.
            @Override public void add(int index, Component tag) {
                out.accept(tag);
            }
        };
    }
}
