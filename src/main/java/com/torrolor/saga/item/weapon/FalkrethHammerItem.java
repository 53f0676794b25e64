package com.torrolor.saga.item.weapon;

import com.torrolor.saga.Safe;
import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.compat.item.SwordItem;
import com.torrolor.saga.compat.item.Tier;
import com.torrolor.saga.entity.SilentWhisperer;
import com.torrolor.saga.item.Lore;
import com.torrolor.saga.registry.AosoComponents;
import com.torrolor.saga.registry.AosoEffects;
import com.torrolor.saga.registry.AosoSounds;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Falkreth's hammer.
 *
 * ATTACK        (compat SwordItem, +5 bonus) - a full-strength hit crushes the target: it is
 *               slowed and jolted, and nearby foes take splash damage and are pushed back.
 *               The sword-sweep ability is disabled.
 * USE           - hold USE and RELEASE:
 *               - TAP  (<20 ticks): on the ground a quake shockwave; in the air a downward
 *                 slam that quakes on landing, stronger with the height fallen.
 *               - HOLD (>=20 ticks, fully charged): the Verdict - a forward leap (or a plunge
 *                 when airborne); the landing damages and Condemns nearby foes.
 *
 * The eye on the weapon is driven by the HAMMER_EYE component.
 */
public class FalkrethHammerItem extends SwordItem {

    private static final int QUAKE_COOLDOWN = 70;
    private static final int VERDICT_COOLDOWN = 160;

    /**
     * This holds at most one active leap per player. use() refuses to start while an entry exists,
     * and only onPlayerTick removes entries.
     */
    private static final Map<UUID, Leap> LEAPS = new ConcurrentHashMap<>();
    /**
     * This maps a player to the game tick up to and including which onFall zeroes fall damage.
     */
    private static final Map<UUID, Long> NO_FALL_UNTIL = new HashMap<>();

    public FalkrethHammerItem(Tier tier, Item.Properties properties) {
        super(tier, properties, 5f);
    }

    @Override public boolean canPerformAction(ItemInstance stack, ItemAbility ability) {
        // Sweeping is turned off so that crush provides the only area damage on a normal hit.
        return ability != ItemAbilities.SWORD_SWEEP && super.canPerformAction(stack, ability);
    }

    @Override public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.TRIDENT;
    }

    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // The hold only needs to outlast any real press. Charge is measured as this value minus
        // remaining, and is capped by CHARGE rather than by this limit.
        return 72000;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        player.getItemInHand(hand);
        if (LEAPS.containsKey(player.getUUID())) return InteractionResult.FAIL;   // already mid-leap
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public void onUseTick(Level level, LivingEntity living, ItemStack stack, int remaining) {
        if (!(level instanceof ServerLevel server) || !(living instanceof Player player)) return;
        // Elapsed hold ticks. remaining counts down from getUseDuration, so remaining 71980 means
        // held = 20, which is a full charge.
        int held = this.getUseDuration(stack, living) - remaining;
        Vec3 sparkPos = player.getEyePosition().add(0, 0.7, 0).add(player.getLookAngle().multiply(1, 0, 1).scale(-0.3));
        // Charge sound a few ticks into the hold.
        if (held == 4) {
            server.playSound(null, player.getX(), player.getY(), player.getZ(), AosoSounds.FALKRETH_HAMMER_CHARGE.get(), SoundSource.PLAYERS, 0.9f, 1.0f);
        }
        // Embers that gather in tighter as the charge builds
        if (held > 2 && held < 20 && held % 2 == 0) {
            // f grows from 0 to 1 over the charge, so the spread shrinks. For example, at held 10
            // it is 0.4 horizontally and 0.3 vertically, and at held 18 it is 0.16 and 0.14.
            double f = held / 20.0;
            server.sendParticles(Shockwave.EMBER_DUST, sparkPos.x, sparkPos.y, sparkPos.z, 2,
                    0.6 * (1 - f) + 0.1, 0.4 * (1 - f) + 0.1, 0.6 * (1 - f) + 0.1, 0.0);
        }
        // "Charged" cue: sound + flames + message the instant the Verdict is ready
        if (held == 20) {
            server.playSound(null, player.getX(), player.getY(), player.getZ(), AosoSounds.FALKRETH_HAMMER_CHARGED.get(),
                    SoundSource.PLAYERS, 1.0f, 1.0f);
            server.sendParticles(ParticleTypes.FLAME, sparkPos.x, sparkPos.y, sparkPos.z, 16, 0.25, 0.25, 0.25, 0.06);
            server.sendParticles(ParticleTypes.LAVA, sparkPos.x, sparkPos.y, sparkPos.z, 4, 0.2, 0.2, 0.2, 0.0);
            player.sendOverlayMessage(Component.translatable("item.aoso.falkreth_hammer.charged").withStyle(ChatFormatting.RED));
        }
        // Small flames pulsing while held charged
        if (held > 20 && held % 4 == 0) {
            server.sendParticles(ParticleTypes.SMALL_FLAME, sparkPos.x, sparkPos.y, sparkPos.z, 1, 0.15, 0.15, 0.15, 0.01);
        }
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity living, int remaining) {
        if (level.isClientSide()) {
            // Open the eye on the client as soon as a release off cooldown commits: a longer
            // opening for a charged release, a short flash for a plain one.
            if (living instanceof Player clientPlayer
                    && !clientPlayer.getCooldowns().isOnCooldown(this.getDefaultInstance())) {
                int duration = this.getUseDuration(stack, living);
                boolean special = duration - remaining >= CHARGE;
                openEye(stack, level, special ? 80 : 22);
            }
            // Returning false on the client leaves durability and cooldown to the server.
            return false;   // server owns the stack
        }
        if (!(level instanceof ServerLevel server) || !(living instanceof ServerPlayer player)) return false;
        // A release during cooldown does nothing: no strike, no durability loss and no eye.
        if (player.getCooldowns().isOnCooldown(this.getDefaultInstance())) return false;

        int duration = this.getUseDuration(stack, living);
        // A charge counts only at CHARGE ticks or more, so exactly 20 is a Verdict and 19 is a
        // tap.
        boolean holdVerdict = duration - remaining >= CHARGE;

        if (holdVerdict) {
            // Keep the eye open through the leap; the landing closes it.
            openEye(stack, server, 80);
            Safe.run("the hammer's verdict", () -> verdict(server, player));
            player.getCooldowns().addCooldown(new ItemStack(this), VERDICT_COOLDOWN);
            stack.hurtAndBreak(3, player, player.getUsedItemHand().asEquipmentSlot());
        } else {
            // Standing in water counts as grounded, so the tap quakes in place instead of
            // slamming.
            if (player.onGround() || player.isInWater()) {
                // A brief flash only for the normal quake, then it closes.
                openEye(stack, server, 22);
                Safe.run("the hammer's quake", () -> quake(server, player, player.position(), 0));
                player.getCooldowns().addCooldown(new ItemStack(this), QUAKE_COOLDOWN);
                stack.hurtAndBreak(2, player, player.getUsedItemHand().asEquipmentSlot());
            } else {
                // Airborne: slam down and keep the eye open until the landing quake.
                openEye(stack, server, 80);
                // falling is set from the start so the Verdict apex snap never applies. Landing
                // resolves as a quake scaled by the height fallen from here.
                LEAPS.put(player.getUUID(), new Leap(false, player.getY(), true));
                // This keeps 40% of horizontal speed and replaces any vertical speed with a hard
                // downward push.
                player.setDeltaMovement(player.getDeltaMovement().multiply(0.4, 0, 0.4).add(0, -1.7, 0));
                // This marks the new velocity to be sent to the player's client. The client moves
                // its own player, so without it the slam would not happen there.
                player.syncVelocity = true;
                player.getCooldowns().addCooldown(new ItemStack(this), QUAKE_COOLDOWN);
                stack.hurtAndBreak(2, player, player.getUsedItemHand().asEquipmentSlot());
            }
        }
        return true;
    }

    // ---------------- the telegraphed strikes ----------------

    private static void quake(ServerLevel server, Player player, Vec3 center, double fallDist) {
        // Damage is 12 plus 0.8 per block fallen, capped at +8. For example, fall 5 gives 16, and
        // the 20 maximum is reached at 10 blocks.
        float dmg = 12f + (float) Math.min(8.0, fallDist * 0.8);
        Shockwave.start(server, center, player, 8.0, 0.7, dmg, dmg * 0.5f, 0.8, 0.75, false);
        // The slam is loud.
        SilentWhisperer.loudNoise(server, center, 20.0);
        impactBurst(server, center, 1.0);
        server.playSound(null, center.x, center.y, center.z, AosoSounds.FALKRETH_HAMMER_QUAKE.get(), SoundSource.PLAYERS, 1.6f, 0.95f + server.getRandom().nextFloat() * 0.1f);
        server.playSound(null, center.x, center.y, center.z, SoundEvents.MACE_SMASH_GROUND, SoundSource.PLAYERS, 1.0f, 0.6f);
    }

    private static void verdict(ServerLevel server, ServerPlayer player) {
        Vec3 forward = player.getLookAngle().multiply(1, 0, 1);
        // When looking nearly straight up or down, the horizontal look is near zero and
        // normalizing it is meaningless. Zero direction makes the leap purely vertical.
        Vec3 dir = forward.lengthSqr() < 1.0E-4 ? Vec3.ZERO : forward.normalize();
        // falling is true when released airborne, so the plunge skips the apex snap. A grounded
        // start rises first and snaps at its apex.
        LEAPS.put(player.getUUID(), new Leap(true, player.getY(), !(player.onGround() || player.isInWater())));
        if (player.onGround() || player.isInWater()) {
            // From the ground the Verdict is a forward leap, and in the air it is a steep plunge
            // with little drift.
            player.setDeltaMovement(dir.x * 0.95, 1.12, dir.z * 0.95);
        } else {
            player.setDeltaMovement(dir.x * 0.3, -1.9, dir.z * 0.3);
        }
        player.syncVelocity = true;
        server.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 0.9f, 0.55f);
        BlockPos ground = Shockwave.groundBelow(server, player.getX(), player.getY() + 0.2, player.getZ(), 2);
        if (ground != null) {
            server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, server.getBlockState(ground)),
                    player.getX(), ground.getY() + 1.05, player.getZ(), 30, 0.5, 0.05, 0.5, 0.25);
        }
    }

    private static void judge(ServerLevel server, ServerPlayer player, double fallDist) {
        Vec3 center = player.position();
        // Damage is 16 plus 1.5 per block fallen, capped at +14. For example, fall 6 gives 25, and
        // the 30 maximum is reached at about 9.3 blocks.
        float dmg = 16f + (float) Math.min(14.0, fallDist * 1.5);
        // The direct hit box is 5.2 x 3.2 x 5.2 centred on the landing point. Foes inside it take
        // the full damage as well as the shockwave.
        AABB hit = new AABB(center, center).inflate(2.6, 1.6, 2.6);
        for (LivingEntity target : server.getEntitiesOfClass(LivingEntity.class, hit, e ->
                e != player && e.isAlive() && !e.isAlliedTo(player) && !e.isSpectator())) {
            target.hurt(server.damageSources().playerAttack(player), dmg);
            Abilities.push(target, center, 0.8, 1.15);
            // Condemned lasts 240 ticks at amplifier 0, meaning +30% damage taken through
            // onIncomingDamage.
            target.addEffect(new MobEffectInstance(AosoEffects.CONDEMNED, 240, 0), player);
        }
        Shockwave.start(server, center, player, 7.5, 1.0, dmg * 0.7f, dmg * 0.35f, 1.0, 1.1, true);
        // The Verdict landing is the heaviest strike he has.
        SilentWhisperer.loudNoise(server, center, 26.0);
        impactBurst(server, center, 2.0);
        for (int y = 0; y < 18; y++) {
            server.sendParticles(ParticleTypes.FLAME, center.x, center.y + y * 0.25, center.z, 3, 0.25, 0.1, 0.25, 0.02);
        }
        server.sendParticles(ParticleTypes.LAVA, center.x, center.y + 0.3, center.z, 24, 1.4, 0.2, 1.4, 0.0);
        server.sendParticles(Shockwave.EMBER_DUST, center.x, center.y + 1.0, center.z, 60, 2.2, 1.0, 2.2, 0.0);
        server.playSound(null, center.x, center.y, center.z, AosoSounds.FALKRETH_HAMMER_VERDICT.get(), SoundSource.PLAYERS, 2.4f, 1.0f);
        server.playSound(null, center.x, center.y, center.z, SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.PLAYERS, 1.5f, 0.6f);
    }

    /** Shared impact effect: concentric rings of ground debris plus an explosion and blood-dust burst. */
    private static void impactBurst(ServerLevel server, Vec3 center, double radius) {
        BlockPos ground = Shockwave.groundBelow(server, center.x, center.y + 0.2, center.z, 2);
        if (ground != null) {
            BlockState state = server.getBlockState(ground);
            BlockParticleOption dust = new BlockParticleOption(ParticleTypes.BLOCK, state);
            // Rings are spaced 0.6 blocks apart with 10 points per ring index. For example, radius
            // 1 gives 2 rings and 30 points, and radius 2 gives 4 rings and 100 points.
            int rings = (int) (2 * radius);
            for (int r = 1; r <= rings; r++) {
                int pts = r * 10;
                for (int i = 0; i < pts; i++) {
                    double a = (Math.PI * 2 * i) / pts;
                    server.sendParticles(dust, center.x + Math.cos(a) * r * 0.6, ground.getY() + 1.05,
                            center.z + Math.sin(a) * r * 0.6, 2, 0.1, 0.1, 0.1, 0.3);
                }
            }
        }
        server.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y + 0.3, center.z, (int) (2 * radius), radius * 0.6, 0.1, radius * 0.6, 0.0);
        server.sendParticles(Shockwave.BLOOD_DUST, center.x, center.y + 0.3, center.z, (int) (40 * radius), radius * 1.6, 0.2, radius * 1.6, 0.0);
    }

    /** Opens the eye for a weapon instance, clamped to track the furthest-out deadline. */
    public static void openEye(ItemStack stack, Level level, int ticks) {
        if (!(stack.getItem() instanceof FalkrethHammerItem)) return;
        long until = level.getGameTime() + ticks;
        Long current = stack.get(AosoComponents.HAMMER_EYE.get());
        // This only ever pushes the deadline later, so a short flash never cuts an already open
        // eye short. closeEyeAfter, by contrast, overwrites the deadline unconditionally.
        if (current == null || current < until) stack.set(AosoComponents.HAMMER_EYE.get(), until);
    }

    /** 0..1 amount the eye is open: gathering during a charge, fully open until its deadline, then fading. */
    public static float eyeOpen(ItemStack stack, @Nullable Level level, @Nullable LivingEntity holder) {
        float charge = 0f;
        // This is an identity check, so only the exact stack being used shows charge, not another
        // hammer elsewhere.
        if (holder != null && holder.isUsingItem() && holder.getUseItem() == stack) {
            charge = Math.min(1f, holder.getTicksUsingItem() / (float) FalkrethHammerItem.CHARGE);
        }
        Long until = stack.get(AosoComponents.HAMMER_EYE.get());
        if (until != null && level != null) {
            long now = level.getGameTime();
            if (now < until) charge = 1f;
            else if (now < until + FalkrethHammerItem.EYE_CLOSE) {
                // The eye fades linearly over EYE_CLOSE ticks. For example, 7 ticks past the
                // deadline gives 0.5, and a charge in progress keeps it at least at the charge
                // level.
                charge = Math.max(charge, 1f - (now - until) / (float) FalkrethHammerItem.EYE_CLOSE);
            }
        }
        return charge;
    }

    /** Ticks of holding use for a full charge. */
    public static final int CHARGE = 20;

    /** Ticks the eye takes to fade after its deadline. */
    public static final int EYE_CLOSE = 14;

    // Skip the re-equip animation while the same hammer stays in the slot.
    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // The re-equip animation plays only on a slot change or a different item, so eye component
        // updates on the same hammer don't replay it.
        return slotChanged || !ItemStack.isSameItem(oldStack, newStack);
    }

    @Override public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Only hits at over 90% attack strength crush, so spam-clicking deals plain hits.
        if (attacker instanceof Player player && player.level() instanceof ServerLevel server && player.getAttackStrengthScale(0.5f) > 0.9f) {
            FalkrethHammerItem.openEye(stack, server, 10);   // the eye shows when Falkreth strikes
            FalkrethHammerItem.crush(server, player, target);
        }
        super.hurtEnemy(stack, target, attacker);
    }

    /**
     * Full-strength hit on {@code target}: splash damage and knockback to foes around it, a slow
     * and a small upward jolt for the target, a ring of ground debris and the impact sound.
     */
    private static void crush(ServerLevel server, Player player, LivingEntity target) {
        // Splash is 45% of the attacker's attack damage. For example, 10 attack damage gives 4.5
        // to each nearby foe.
        float splash = (float) player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE) * 0.45f;
        Vec3 at = target.position();
        for (LivingEntity e : server.getEntitiesOfClass(LivingEntity.class, target.getBoundingBox().inflate(2.75, 1.0, 2.75),
                e -> e != player && e != target && e.isAlive() && !e.isAlliedTo(player) && !e.isSpectator())) {
            e.hurt(server.damageSources().playerAttack(player), splash);
            Abilities.push(e, at, 0.65, 0.3);
        }
        // The struck foe is slowed and jolted upward.
        target.addEffect(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.SLOWNESS, 30, 2), player);
        target.setDeltaMovement(target.getDeltaMovement().add(0, 0.22, 0));
        target.syncVelocity = true;
        // A tight ring of debris from the ground under the target.
        BlockPos ground = Shockwave.groundBelow(server, at.x, at.y + 0.2, at.z, 2);
        if (ground != null) {
            BlockParticleOption dust = new BlockParticleOption(ParticleTypes.BLOCK, server.getBlockState(ground));
            for (int i = 0; i < 14; i++) {
                double angle = (Math.PI * 2 * i) / 14;
                server.sendParticles(dust, at.x + Math.cos(angle) * 1.1, ground.getY() + 1.05, at.z + Math.sin(angle) * 1.1, 3, 0.15, 0.05, 0.15, 0.2);
            }
        }
        server.sendParticles(Shockwave.BLOOD_DUST, at.x, at.y + target.getBbHeight() * 0.5, at.z, 18, 0.4, 0.4, 0.4, 0.0);
        server.sendParticles(ParticleTypes.CRIT, at.x, at.y + target.getBbHeight() * 0.6, at.z, 12, 0.3, 0.3, 0.3, 0.4);
        server.playSound(null, at.x, at.y, at.z, AosoSounds.FALKRETH_HAMMER_CRUSH.get(), SoundSource.PLAYERS, 1.2f, 0.9f + server.getRandom().nextFloat() * 0.2f);
    }

    /** Per-tick: cancel fall damage, trail embers, and resolve the landing with the matching strike. */
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel server)) return;
        Leap leap = LEAPS.get(player.getUUID());
        if (leap == null) return;

        leap.age++;
        // This is reset every tick, so vanilla fall damage never builds up. The strike's fall
        // height comes from peakY instead.
        player.fallDistance = 0;            // no fall damage while leaping
        if (!player.onGround()) leap.leftGround = true;
        leap.peakY = Math.max(leap.peakY, player.getY());
        server.sendParticles(Shockwave.EMBER_DUST, player.getX(), player.getY() + 0.8, player.getZ(), 2, 0.2, 0.4, 0.2, 0.0);
        if (leap.age % 3 == 0) {
            server.sendParticles(net.minecraft.core.particles.ParticleTypes.SMOKE, player.getX(), player.getY() + 0.2, player.getZ(), 2, 0.15, 0.1, 0.15, 0.01);
        }

        // The Verdict turns over at the apex: snap into a plunging slam.
        if (leap.verdict && !leap.falling && leap.age > 4 && player.getY() < leap.lastY - 0.02) {
            leap.falling = true;
            Vec3 forward = player.getLookAngle().multiply(1, 0, 1);
            Vec3 dir = forward.lengthSqr() < 1.0E-4 ? Vec3.ZERO : forward.normalize();
            player.setDeltaMovement(dir.x * 0.35, -1.75, dir.z * 0.35);
            player.syncVelocity = true;
            server.playSound(null, player.getX(), player.getY(), player.getZ(), net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0f, 0.5f);
        }
        // This must come after the apex test so that test compares against the previous tick's
        // height.
        leap.lastY = player.getY();

        // Resolve on touching ground (or water/lava) once he has left it, or after a 12-tick
        // grace window if he never did; never within the first two ticks.
        boolean landed = (leap.leftGround || leap.age > 12) && leap.age > 2
                && (player.onGround() || player.isInWater() || player.isInLava());
        if (landed) {
            // The entry is removed before the strike runs, so one landing yields exactly one
            // strike.
            LEAPS.remove(player.getUUID());
            // Fall damage stays cancelled for 10 ticks after the leap ends, because onFall can no
            // longer see the LEAPS entry.
            NO_FALL_UNTIL.put(player.getUUID(), server.getGameTime() + 10L);
            // This is the height from the highest point reached, clamped at 0 when landing above
            // it. For example, peak 80 and landing 72 gives 8, so a slam quake does 12 + 6.4 =
            // 18.4.
            double fall = Math.max(0.0, leap.peakY - player.getY());
            // Let the eye close shortly after the strike; a little later for the Verdict.
            FalkrethHammerItem.closeEyeAfter(player, leap.verdict ? 24 : 16);
            if (leap.verdict) {
                Safe.run("the hammer's verdict landing", () -> judge(server, player, fall));
            } else {
                Safe.run("the hammer's quake landing", () -> quake(server, player, player.position(), fall));
            }
        } else if (leap.age > 120 || player.isFallFlying() || player.getAbilities().flying
                || !player.isAlive()) {
            // Cancelled without landing (timeout, elytra, flight, death) - drop the leap without a strike.
            LEAPS.remove(player.getUUID());
        }
    }

    /** Set the held hammer's eye to close after {@code ticks}. */
    private static void closeEyeAfter(Player player, int ticks) {
        // The main hand is checked first, and only the first hammer found is updated.
        for (ItemStack held : new ItemStack[] {player.getMainHandItem(), player.getOffhandItem()}) {
            if (held.getItem() instanceof FalkrethHammerItem) {
                held.set(AosoComponents.HAMMER_EYE.get(), player.level().getGameTime() + ticks);
                return;
            }
        }
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        Shockwave.tick(event);
    }

    public static void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Long until = NO_FALL_UNTIL.get(player.getUUID());
        if (LEAPS.containsKey(player.getUUID()) || (until != null && player.level().getGameTime() <= until)) {
            // Both distance and multiplier are zeroed so no fall damage results.
            event.setDistance(0);
            event.setDamageMultiplier(0f);
        }
    }

    /** Condemned: +30% damage taken per effect level. */
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        MobEffectInstance condemned = event.getEntity().getEffect(AosoEffects.CONDEMNED);
        // Amplifier 0 multiplies damage by 1.3, and amplifier 1 by 1.6.
        if (condemned != null) event.setAmount(event.getAmount() * (1f + 0.3f * (condemned.getAmplifier() + 1)));
    }

    private static final class Leap {
        final boolean verdict;
        /**
         * This value only seeds peakY and lastY.
         */
        final double startY;
        double peakY;
        double lastY;
        boolean falling;
        boolean leftGround;     // true once he's actually been airborne - gates the landing strike
        int age;

        Leap(boolean verdict, double startY, boolean falling) {
            this.verdict = verdict;
            this.startY = startY;
            this.peakY = startY;
            this.lastY = startY;
            this.falling = falling;
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        Lore.add(stack, Dmg.list(tooltip), true);
        String key = stack.getItem().getDescriptionId();
        tooltip.accept(Component.translatable(key + ".power2").withStyle(ChatFormatting.GOLD));
        tooltip.accept(Component.translatable(key + ".power3").withStyle(ChatFormatting.GOLD));
        tooltip.accept(Component.translatable(key + ".power4").withStyle(ChatFormatting.DARK_RED));
    }
}
