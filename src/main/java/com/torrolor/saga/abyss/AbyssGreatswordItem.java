package com.torrolor.saga.abyss;

import com.torrolor.saga.compat.item.SwordItem;
import com.torrolor.saga.compat.item.Tier;
import com.torrolor.saga.fx.Slashes;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Greatsword of the Abyss. While carried it sheds abyssal embers from the wielder's hand. Right-click sends a
 * crescent shockwave ahead of the look direction: everything in a wide arc in front takes heavy damage, Wither and
 * Slowness, and is thrown back. Long cooldown (6 s).
 */
public class AbyssGreatswordItem extends SwordItem {
    /** Crescent reach (blocks ahead). */
    public static final double RANGE = 20.0;
    /** Cooldown in ticks (6 s). */
    public static final int COOLDOWN = 120;

    public AbyssGreatswordItem(final Tier tier, final Properties properties) {
        super(tier, properties);
    }

    /**
     * Effects are server-only. The cooldown, the swing and SUCCESS run on both sides, so the
     * client shows them at once.
     */
    @Override
    public InteractionResult use(final Level level, final Player player, final InteractionHand hand) {
        final ItemStack held = player.getItemInHand(hand);
        if (level instanceof ServerLevel sl) {
            // The crescent: damage every living thing in front of (and around) the wielder, in a fat arc.
            final Vec3 eye = player.getEyePosition();
            final Vec3 look = player.getLookAngle();
            // This is the fallback push direction. Looking straight up or down leaves no
            // horizontal length, so normalize() yields zero.
            final Vec3 flat = new Vec3(look.x, 0.0, look.z).normalize();
            // The inflated box is a cube; the distance check trims it to a 20-block sphere around
            // the eye.
            for (final LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(RANGE), en -> en != player && en.isAlive() && !en.isAlliedTo(player))) {
                // This aims at the target's mid-height, so its centre decides both range and
                // angle.
                final Vec3 to = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(eye);
                final double d = to.length();
                if (d > RANGE) continue;
                // A dot product of at least 0.35 keeps about 69° either side of the look. A target
                // centred on the eye gives a zero vector, yet it is still hit because d is under
                // 2.5.
                final Vec3 dir = to.normalize();
                // Only hit what lies in the front arc, or what stands very close to the wielder.
                if (dir.dot(look) < 0.35 && d > 2.5) continue;
                // Clearing hurt immunity lets the 30 damage land in full, even on a target struck
                // moments before.
                e.setInvulnerableTime(0);
                e.hurt(player.damageSources().playerAttack(player), 30.0f);
                e.addEffect(new MobEffectInstance(MobEffects.WITHER, 100, 1), player); // Wither II for 5s
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 2), player); // Slowness III for 4s
                // Throw them BACK (away from the wielder, along the sweep).
                final Vec3 push = e.position().subtract(player.position()).multiply(1, 0, 1);
                // A squared length under 1.0e-4 means closer than 0.01 blocks horizontally, so the
                // push follows the look instead.
                final Vec3 away = (push.lengthSqr() < 1.0e-4 ? flat : push.normalize());
                // This replaces the target's motion rather than adding to it: 1.6 outward and 0.6
                // up.
                e.setDeltaMovement(away.x * 1.6, 0.6, away.z * 1.6);
                e.syncVelocity = true;
                Slashes.hit(sl, e, 3);
            }
            Slashes.swing(sl, player, 1, (float) RANGE, 18);
            sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                    net.minecraft.sounds.SoundEvents.WITHER_SHOOT, net.minecraft.sounds.SoundSource.PLAYERS, 1.2f, 0.6f);
            sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                    net.minecraft.sounds.SoundEvents.WARDEN_SONIC_BOOM, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 0.8f);
            // Each use costs 5 durability however many targets were hit, and an off-hand use wears
            // the off-hand stack.
            held.hurtAndBreak(5, player, hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        }
        // The cooldown is keyed by the item, not this stack; 120 ticks is 6 s at 20 ticks per
        // second.
        player.getCooldowns().addCooldown(new ItemStack(this), COOLDOWN);
        player.swing(hand, SwingAnimation.DEFAULT, true);
        return InteractionResult.SUCCESS;
    }

    /** Ember particles shed from the wielder's hand while the sword is carried. */
    private static final net.minecraft.core.particles.DustParticleOptions EMBER =
            new net.minecraft.core.particles.DustParticleOptions(com.torrolor.saga.compat.Nbt.rgb(new org.joml.Vector3f(1.0f, 0.28f, 0.06f)), 0.55f);
    private static final net.minecraft.core.particles.DustParticleOptions EMBER_BIG =
            new net.minecraft.core.particles.DustParticleOptions(com.torrolor.saga.compat.Nbt.rgb(new org.joml.Vector3f(0.95f, 0.08f, 0.04f)), 0.9f);

    @SuppressWarnings("null")
    @Override
    public void inventoryTick(final ItemStack stack, final ServerLevel level, final Entity entity, final EquipmentSlot slot) {
        final boolean held = (slot == EquipmentSlot.MAINHAND);
        // This runs on the server only, so the embers are sent to the players around.
        if (entity instanceof LivingEntity le) {
            final boolean carried = held || le.getOffhandItem() == stack;
            // Embers spawn every third tick, about 6.7 times a second.
            if (carried && (le.tickCount % 3) == 0) {
                final RandomSource r = level.getRandom();
                final Vec3 look = le.getLookAngle();
                final Vec3 flat = new Vec3(look.x, 0.0, look.z).normalize();
                // Facing south, flat (0,0,1) gives right (-1,0,0), which is west and the wielder's
                // right.
                final Vec3 right = flat.cross(new Vec3(0, 1, 0)).normalize();
                // Ember source tracks the carried (or held) hand, so it reads as burning in the wielder's grasp.
                final boolean onBlade = (le.getMainArm() == net.minecraft.world.entity.HumanoidArm.RIGHT) == held;
                // Embers start 55% up the body, 0.45 toward the hand holding the sword and 0.35
                // forward.
                Vec3 src = le.position().add(0, le.getBbHeight() * 0.55, 0).add(right.scale(onBlade ? 0.45 : -0.45))
                        .add(flat.scale(0.35));
                // Ember above the hand, drifting upward.
                final double t = r.nextDouble();
                // One t drives both offsets, so farther embers sit higher: t = 0.5 gives 0.85
                // ahead and 0.75 up.
                Vec3 p = src.add(flat.scale(0.3 + t * 1.1)).add(0, 0.25 + t * 1.0, 0)
                        .add(r.nextGaussian() * 0.08, r.nextGaussian() * 0.08, r.nextGaussian() * 0.08);
                // One ember in four is the larger, deeper red one.
                ember(level, le, (r.nextInt(4) == 0) ? EMBER_BIG : EMBER, p, 0.02 + r.nextDouble() * 0.03);
                if (r.nextInt(9) == 0) {
                    ember(level, le, net.minecraft.core.particles.ParticleTypes.SMOKE, p, 0.02);
                }
            }
        }
    }

    /** One particle rising at {@code rise}, for every player but the wielder: embers must not cover the first-person view. */
    private static void ember(final ServerLevel level, final LivingEntity wielder,
                              final net.minecraft.core.particles.ParticleOptions particle, final Vec3 p, final double rise) {
        for (final ServerPlayer viewer : level.players()) {
            // A count of 0 makes the offsets a direction scaled by the speed, here straight up.
            if (viewer != wielder) level.sendParticles(viewer, particle, false, p.x, p.y, p.z, 0, 0.0, rise, 0.0, 1.0);
        }
    }

    @Override
    public void appendHoverText(final ItemStack stack, final net.minecraft.world.item.Item.TooltipContext ctx, final TooltipDisplay display, final java.util.function.Consumer<net.minecraft.network.chat.Component> consumer, final TooltipFlag flag) {
        consumer.accept(Component.translatable("item.aoso.abyss_greatsword.desc")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        consumer.accept(Component.translatable("item.aoso.abyss_greatsword.power").withStyle(ChatFormatting.GOLD));
    }
}
