/*
 * Turns holding and releasing use into one of two abilities, judged by how many ticks use was
 * held. onUseTick only plays charge sounds and particles, and releaseUsing chooses between a rite
 * (PriestRites.beginRite) and tethers (PriestRites.tie), setting a shared cooldown and costing
 * durability. The tethers and rites live in PriestRites' static lists, and they move only when
 * onServerTick runs each server tick; hurtEnemy reads the same tether list to decide on healing.
 * onPlayerTick separately grants a short slow fall while shift is held in the air.
 */
package com.torrolor.saga.item.weapon;

import com.torrolor.saga.compat.item.SwordItem;
import com.torrolor.saga.compat.item.Tier;
import com.torrolor.saga.fx.BossFx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Priest staff. Holding use charges it; releasing after CHARGE ticks begins an
 * eclipse rite on the tethered targets, or on the nearest ones in range if none
 * are tethered (at most eight). Releasing earlier ties up to five targets in
 * front of the wielder with threads. Hitting a tethered target heals the
 * wielder, and holding shift in the air with the staff slows the fall.
 */
public class PriestStaffItem extends SwordItem {
    /** Ticks of use needed to charge the eclipse rite. */
    public static final int CHARGE = 25;
    /**
     * Cooldown in ticks after a thread cast: 60 ticks is three seconds at 20 ticks per second.
     */
    private static final int THREADS_COOLDOWN = 60;
    /**
     * Cooldown in ticks after a rite begins, twelve seconds at 20 ticks per second.
     */
    private static final int ECLIPSE_COOLDOWN = 240;

    public PriestStaffItem(Tier tier, Item.Properties properties) { super(tier, properties); }

    public net.minecraft.world.item.ItemUseAnimation getUseAnimation(net.minecraft.world.item.ItemStack stack) {
        return net.minecraft.world.item.ItemUseAnimation.TRIDENT;
    }

    /**
     * Use lasts far longer than any real hold, so it ends only on release and `used` below counts
     * the ticks held.
     */
    public int getUseDuration(net.minecraft.world.item.ItemStack stack, LivingEntity entity) { return 72000; }

    public net.minecraft.world.InteractionResult use(Level level, Player player, net.minecraft.world.InteractionHand hand) {
        player.startUsingItem(hand);
        return net.minecraft.world.InteractionResult.CONSUME;
    }

    public void onUseTick(Level level, LivingEntity entity, net.minecraft.world.item.ItemStack stack, int remaining) {
        if (!(level instanceof ServerLevel sl) || !(entity instanceof Player player)) return;
        // Ticks held so far, e.g. remaining 71975 gives used 25, which equals CHARGE.
        int used = getUseDuration(stack, entity) - remaining;
        // Staff tip: ahead of the eyes, offset to the side and upward.
        Vec3 dir = Vec3.directionFromRotation(0F, player.getYRot());
        // Yaw only, no pitch, so dir is horizontal; (-dir.z, dir.x) is that direction turned a
        // quarter turn, shifting the tip 0.75 to one side and 0.55 up.
        Vec3 staffTip = player.getEyePosition().add(dir.scale(2.0)).add(-dir.z * 0.75, 0.55, dir.x * 0.75);
        if (used == 4) sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                com.torrolor.saga.registry.AosoSounds.PRIEST_STAFF_CHARGE.get(),
                net.minecraft.sounds.SoundSource.PLAYERS, 0.9F, 1.0F);
        // The gathering crown grows every third tick of the wind-up.
        if (used > 3 && used < CHARGE && used % 3 == 0) {
            // Crown size grows with the charge: first at used 6 it is 0.04 + 0.1 × 6/25 = 0.064,
            // and last at used 24 it is 0.136, below the 0.16 of the full crown.
            BossFx.eclipse(sl, staffTip, 0.04F + 0.1F * ((float) used / CHARGE), 8, player.getId() * 7 + 2);
        }
        // Runs on exactly one tick, since used rises by one each tick.
        if (used == CHARGE) {
            sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                    com.torrolor.saga.registry.AosoSounds.PRIEST_STAFF_CHARGED.get(),
                    net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.0F);
            BossFx.flare(sl, 4, staffTip, 0.5F);
            player.sendOverlayMessage(net.minecraft.network.chat.Component.translatable(
                    "item.aoso.priest_staff.charged").withStyle(net.minecraft.ChatFormatting.DARK_RED));
        }
        // Full crown every third tick once charged.
        if (used >= CHARGE && used % 3 == 0) {
            BossFx.eclipse(sl, staffTip, 0.16F, 8, player.getId() * 7 + 2);
        }
    }

    public boolean releaseUsing(net.minecraft.world.item.ItemStack stack, Level level, LivingEntity entity, int remaining) {
        if (!(level instanceof ServerLevel sl) || !(entity instanceof ServerPlayer player)) return false;
        // While on cooldown the release does nothing and returns false, so no durability is spent.
        if (player.getCooldowns().isOnCooldown(getDefaultInstance())) return false;
        int used = getUseDuration(stack, entity) - remaining;
        // At or past CHARGE the rite is chosen; any shorter hold casts threads instead.
        if (used >= CHARGE) {
            // Prefer tethered targets; otherwise take the nearest ones in range.
            List<LivingEntity> victims = new ArrayList<>(PriestRites.tiedTo(sl, player));
            if (victims.isEmpty()) {
                victims.addAll(Abilities.radius(sl, player, 10));
                // Sorting nearest first means the cut to eight below keeps the eight closest.
                victims.sort(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(player)));
            }
            if (victims.size() > 8) victims = new ArrayList<>(victims.subList(0, 8));
            // With no targets nothing is started, and neither cooldown nor durability is spent.
            if (victims.isEmpty()) {
                player.sendOverlayMessage(net.minecraft.network.chat.Component.translatable(
                        "item.aoso.priest_staff.none").withStyle(net.minecraft.ChatFormatting.GRAY));
                return false;
            }
            PriestRites.beginRite(sl, player, victims);
            player.getCooldowns().addCooldown(new ItemStack(this), ECLIPSE_COOLDOWN);
            // The rite costs 3 durability against 1 for threads.
            stack.hurtAndBreak(3, player, player.getUsedItemHand().asEquipmentSlot());
        } else {
            threads(sl, player, stack);
        }
        return true;
    }

    private void threads(ServerLevel sl, ServerPlayer player, ItemStack stack) {
        // Candidates in front of the player; with none, the message shows and no cooldown is set.
        List<LivingEntity> marks = new ArrayList<>(Abilities.cone(sl, player, 18, 0.6));
        if (marks.isEmpty()) {
            player.sendOverlayMessage(net.minecraft.network.chat.Component.translatable(
                    "item.aoso.priest_staff.none").withStyle(net.minecraft.ChatFormatting.GRAY));
            return;
        }
        // Nearest first, so the five bound below are the five closest in the cone.
        marks.sort(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(player)));
        Vec3 muzzle = player.getEyePosition().add(player.getLookAngle().scale(0.8));
        int bound = 0;
        for (LivingEntity e : marks) {
            // The count is checked before it rises, so marks 0 to 4 are tied and the sixth breaks
            // the loop.
            if (bound++ >= 5) break;
            // Tying removes any earlier tether on that target, whoever owned it, so a target has
            // at most one tether.
            PriestRites.tie(sl, player, e, 160);
            // The slowness lasts as long as the 160-tick tether.
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 160, 0, false, false, true), player);
            Vec3 chest = e.position().add(0, e.getBbHeight() * 0.6, 0);
            BossFx.thread(sl, 3, muzzle, chest, 0.06F, 8, 0);
            BossFx.flare(sl, 3, chest, 0.5F);
            BossFx.spurt(sl, 3, e.position(), 0.45F);
        }
        sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                com.torrolor.saga.registry.AosoSounds.PRIEST_STAFF_THREAD.get(),
                net.minecraft.sounds.SoundSource.PLAYERS, 1.2F, 1.0F);
        player.getCooldowns().addCooldown(new ItemStack(this), THREADS_COOLDOWN);
        stack.hurtAndBreak(1, player, player.getUsedItemHand().asEquipmentSlot());
    }

    /** Striking a tethered target heals the wielder by a share of the attack damage. */
    @Override public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        if (attacker instanceof Player player && player.level() instanceof ServerLevel sl
                && PriestRites.isTiedTo(target, player)) {
            // Heals 30% of attack damage scaled by attack charge, e.g. 7 damage at full charge
            // heals 2.1.
            player.heal((float) player.getAttributeValue(Attributes.ATTACK_DAMAGE) * player.getAttackStrengthScale(0.5F) * 0.30F);
            BossFx.arc(sl, 3, target.position().add(0, target.getBbHeight() * 0.6, 0), player.position().add(0, 1.1, 0), 0.7F, 12);
        }
        // The parent behaviour runs whether or not the target was tethered.
        super.hurtEnemy(stack, target, attacker);
    }

    /** The staff never performs a sweep attack. */
    @Override public boolean canPerformAction(ItemInstance stack, ItemAbility action) {
        // Only the sweep is refused; every other action is left to the parent class.
        return action != ItemAbilities.SWORD_SWEEP
                && super.canPerformAction(stack, action);
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(player.level() instanceof ServerLevel sl)) return;
        // Only a staff in the main hand counts; one held in the offhand gives no slow fall.
        if (!(player.getMainHandItem().getItem() instanceof PriestStaffItem)) return;
        // Slow fall is skipped on the ground, in water, while gliding or while flying with
        // abilities.
        if (player.onGround() || !player.isShiftKeyDown() || player.isInWater()
                || player.isFallFlying() || player.getAbilities().flying) return;
        // Slow-fall for a few ticks only, so releasing shift restores normal gravity.
        player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 6, 0, false, false, false));
        // Every third tick, three streamers 120 degrees apart are drawn, turning slowly as
        // tickCount grows.
        if (player.tickCount % 3 == 0) {
            Vec3 c = player.position().add(0, 1.4, 0);
            for (int i = 0; i < 3; i++) { // a loose sling of thread streamers trailing upward
                // i × 2π/3 spaces the streamers evenly, and 0.01 rad per tick makes the set turn.
                double a = i * Math.PI * 2 / 3 + player.tickCount * 0.01;
                BossFx.thread(sl, 3, c.add(Math.cos(a) * 0.35, 0.4, Math.sin(a) * 0.35),
                        c.add(Math.cos(a) * 1.20, 7.0, Math.sin(a) * 1.20), 0.03F, 5, player.getId() * 13 + i);
            }
        }
    }

    /** Advances tethers and rites every server tick. */
    public static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        // Tethers are advanced before rites within each tick.
        PriestRites.tick(event);
    }

    @Override
    public void appendHoverText(net.minecraft.world.item.ItemStack stack, net.minecraft.world.item.Item.TooltipContext context, net.minecraft.world.item.component.TooltipDisplay display, java.util.function.Consumer<net.minecraft.network.chat.Component> consumer, net.minecraft.world.item.TooltipFlag flag) {
        com.torrolor.saga.item.Lore.add(stack, com.torrolor.saga.compat.Dmg.list(consumer), true);
        // Power lines use translation keys built by adding ".power2" and ".power3" to the item's
        // description id.
        String base = stack.getItem().getDescriptionId();
        consumer.accept(net.minecraft.network.chat.Component.translatable(base + ".power2").withStyle(net.minecraft.ChatFormatting.GOLD));
        consumer.accept(net.minecraft.network.chat.Component.translatable(base + ".power3").withStyle(net.minecraft.ChatFormatting.GOLD));
    }
}
