/*
 * Tests the ward that soaks creature damage from warded armour. A shared player is built once in a
 * full Krekel's set and struck for 10 through damage(), which reports the health lost. warded()
 * adds the worn pieces to higher ward tags only for the length of one check. Further tests cover
 * the ward level in the tooltip, the warded damage-type tag, and the knockback cancelled on a
 * level tick. Tests share the player, so each helper restores health, invulnerability or tag
 * contents before or after use.
 */
package com.torrolor.saga.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.torrolor.saga.Aoso;
import com.torrolor.saga.registry.AosoItems;

import host.Launcher;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ArmorWardTest {

    /**
     * Static and shared by every test, set once in start.
     */
    private static ServerLevel level;
    private static ServerPlayer player;
    /**
     * Never added to the level; it only serves as the attacker in mob damage sources.
     */
    private static LivingEntity horse;

    @BeforeAll
    static void start() throws Exception {
        Launcher launcher = Launcher.running();
        level = launcher.server.overworld();
        player = new ServerPlayer(level, new GameProfile(UUID.randomUUID(), "WardTest"));
        player.snapTo(-33000.5, 100, 900.5, 0f, 0f);
        level.addFreshEntity(player);
        horse = EntityTypes.HORSE.create(level, EntitySpawnReason.LOAD);
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(AosoItems.KREKELS_HELMET.get()));
        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(AosoItems.KREKELS_CHESTPLATE.get()));
        player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(AosoItems.KREKELS_LEGGINGS.get()));
        player.setItemSlot(EquipmentSlot.FEET, new ItemStack(AosoItems.KREKELS_BOOTS.get()));
    }

    /** What a blow of 10 takes from the player. */
    private static float damage(DamageSource source) {
        // Health and invulnerability are reset on each call. Otherwise a hit inside the previous
        // hit's invulnerable window would be reduced or dropped, and losses would stack across
        // calls.
        player.setHealth(player.getMaxHealth());
        player.setInvulnerableTime(0);
        player.hurtServer(level, source, 10f);
        return player.getMaxHealth() - player.getHealth();
    }

    /** Puts the worn pieces in these further ward tags for the length of a check (a piece counts at its highest). */
    private static void warded(int[] levels, Runnable check) {
        List<Item> set = List.of(AosoItems.KREKELS_HELMET.get(), AosoItems.KREKELS_CHESTPLATE.get(),
                AosoItems.KREKELS_LEGGINGS.get(), AosoItems.KREKELS_BOOTS.get());
        // Index i pairs levels[i] with a piece in the order helmet, chestplate, leggings, boots,
        // and adds that item's holder to the tag for that level.
        for (int i = 0; i < 4; i++) BuiltInRegistries.ITEM.getOrThrow(ArmorWard.tag(levels[i])).contents().add(set.get(i).builtInRegistryHolder());
        try {
            check.run();
        } finally {
            // Removed in finally so a failed check does not leave the tags changed for later
            // tests.
            for (int i = 0; i < 4; i++) BuiltInRegistries.ITEM.getOrThrow(ArmorWard.tag(levels[i])).contents().remove(set.get(i).builtInRegistryHolder());
        }
    }

    @Test
    void wardedArmourSoaksCreatureDamageOnlyUpToTheCap() {
        // Krekel's set as the mod's data wards it: 5 + 8 + 7 + 5.
        assertEquals(0.25f, ArmorWard.ward(player), 1e-6);
        // A ward of 0.25 takes a quarter off: 10 becomes 7.5.
        assertEquals(7.5f, damage(level.damageSources().mobAttack(horse)), 1e-4);
        // 10 + 16 + 14 + 10 sum to 50, so the ward is 0.5 and a blow of 10 takes 5.
        warded(new int[] {10, 16, 14, 10}, () -> {
            assertEquals(0.5f, ArmorWard.ward(player), 1e-6);
            assertEquals(5f, damage(level.damageSources().mobAttack(horse)), 1e-4);
            // Armour-bypassing creature damage meets half the warded armour first.
            assertTrue(damage(level.damageSources().indirectMagic(horse, horse)) < 5f);
            // Another player, the target itself, no attacker, or damage past invulnerability: untouched.
            ServerPlayer other = new ServerPlayer(level, new GameProfile(UUID.randomUUID(), "WardFoe"));
            assertEquals(10f, damage(level.damageSources().playerAttack(other)));
            assertEquals(10f, damage(level.damageSources().mobAttack(player)));
            assertEquals(10f, damage(level.damageSources().generic()));
            assertEquals(10f, damage(level.damageSources().genericKill()));
        });
        // Four twenties sum to 80, which would leave 2 of 10, yet the hit takes 2.5. That matches
        // a soak capped at 0.75.
        warded(new int[] {20, 20, 20, 20}, () -> assertEquals(2.5f, damage(level.damageSources().mobAttack(horse)), 1e-4));
    }

    @Test
    void aWardedPiecesTooltipNamesItsLevel() {
        List<Component> lines = new ArrayList<>();
        // The tooltip event is posted directly with the worn leggings and an empty list, so any
        // line in the list came from a listener.
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(player.getItemBySlot(EquipmentSlot.LEGS), lines));
        assertEquals(1, lines.size());
        TranslatableContents text = (TranslatableContents) lines.get(0).getContents();
        assertEquals("aoso.ward.tooltip", text.getKey());
        // 7 is the leggings' share of the 5 + 8 + 7 + 5 set.
        assertEquals(List.of(7), text.getArgs());
    }

    @Test
    void wardedDamageTypesAreSoakedWhoeverDealsThem() {
        TagKey<DamageType> warded = TagKey.create(Registries.DAMAGE_TYPE, Aoso.id("warded"));
        var tag = level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(warded).contents();
        Holder<DamageType> fire = level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(DamageTypes.IN_FIRE);
        // IN_FIRE has no attacker, yet once in the warded tag it is soaked by the set's 0.25: 10
        // becomes 7.5. The finally block takes it out again.
        tag.add(fire);
        try {
            assertEquals(7.5f, damage(level.damageSources().inFire()), 1e-4);
        } finally {
            tag.remove(fire);
        }
    }

    @Test
    void anUnmovablePlayerStillHurtingLosesTheKnockback() {
        // A resistance of 1.0 with hurtTime still above zero and syncVelocity set is the case the
        // level tick must zero.
        player.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0);
        player.hurtTime = 5;
        player.syncVelocity = true;
        player.setDeltaMovement(0.6, 0.4, -0.3);
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        assertEquals(Vec3.ZERO, player.getDeltaMovement());
        player.setDeltaMovement(0.6, -0.4, -0.3);
        // At 0.5 resistance the same tick leaves the motion as it was, including its downward
        // part.
        player.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(0.5);
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        assertEquals(new Vec3(0.6, -0.4, -0.3), player.getDeltaMovement());
        // Reset because the player is shared with the other tests.
        player.hurtTime = 0;
    }
}
