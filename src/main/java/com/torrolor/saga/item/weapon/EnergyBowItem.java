/*
 * A bow that measures how many ticks it has been drawn and turns that count into cues and shots.
 * `use` fires the arrow-nock event and starts drawing. Each tick, `onUseTick` plays sounds at
 * exactly FULL and OVERCHARGE ticks and sends particles to every player except the shooter.
 * `releaseUsing` turns the final count into power and spawns an `EnergyArrow`. From OVERCHARGE
 * ticks on, that arrow is a lance: faster, with no spread, costing three durability and putting
 * the bow on cooldown. FULL_DAMAGE and LANCE_DAMAGE feed only the tooltip here.
 */
package com.torrolor.saga.item.weapon;

import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.entity.EnergyArrow;
import com.torrolor.saga.item.Lore;
import com.torrolor.saga.registry.AosoSounds;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

import org.joml.Vector3f;

/**
 * The Energy Bow — a charged bow whose shots become an overcharged lance when held long enough:
 * a straight, faster round that costs three durability and puts the bow on cooldown.
 */
public class EnergyBowItem extends BowItem {
    /** Draw ticks at which the bow is fully charged. */
    public static final int FULL = 20;
    /** Draw ticks from which a shot becomes an overcharged lance. */
    public static final int OVERCHARGE = 60;
    /** Arrow speed at full power. */
    public static final float SPEED = 3.6f;
    public static final double BASE_DAMAGE = 4.5;
    /** Damage of a full shot, as shown in the tooltip. */
    public static final int FULL_DAMAGE = 17;
    /** Damage of a lance, as shown in the tooltip. */
    public static final int LANCE_DAMAGE = 28;
    /** Cooldown in ticks after releasing a lance. */
    public static final int LANCE_COOLDOWN = 40;

    private static final DustParticleOptions GOLD =
            new DustParticleOptions(Nbt.rgb(new Vector3f(1.0f, 0.8f, 0.36f)), 0.9f);
    private static final DustParticleOptions VIOLET =
            new DustParticleOptions(Nbt.rgb(new Vector3f(0.72f, 0.55f, 1.0f)), 1.1f);

    public EnergyBowItem(Properties properties) {
        super(properties);
    }

    // Like BowItem.use, including the arrow-nock event, but with the bow's own draw sound.
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // A non-null result from the nock event ends the call with that result. This method never
        // checks the inventory for arrows before drawing.
        InteractionResult nock = EventHooks.onArrowNock(player.getItemInHand(hand), level, player, hand, true);
        if (nock != null) {
            return nock;
        }
        // Starting use sets the remaining use duration that `onUseTick` and `releaseUsing`
        // subtract from.
        player.startUsingItem(hand);
        if (!level.isClientSide()) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    AosoSounds.ENERGY_BOW_DRAW.get(), SoundSource.PLAYERS, 0.8f, 1.0f);
        }
        return InteractionResult.CONSUME;
    }

    // Sound cues at full charge and at overcharge; the charge particles are sent to every
    // player other than the shooter.
    @Override
    @SuppressWarnings("ConstantConditions") public void onUseTick(Level level, LivingEntity shooter, ItemStack stack, int remainingUseDuration) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        // `elapsed` is ticks drawn so far: with the bow's use duration of 72000 and 71980
        // remaining, it is 20, which equals FULL.
        int elapsed = getUseDuration(stack, shooter) - remainingUseDuration;
        Vec3 muzzle = handPos(shooter);
        // Matching exact tick counts makes each cue fire on a single tick only.
        if (elapsed == FULL) {
            server.playSound(null, shooter.getX(), shooter.getY(), shooter.getZ(),
                    SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.7f, 1.6f);
            others(server, shooter, ParticleTypes.END_ROD, muzzle, 4, 0.08, 0.02);
        } else if (elapsed == OVERCHARGE) {
            server.playSound(null, shooter.getX(), shooter.getY(), shooter.getZ(),
                    AosoSounds.ENERGY_BOW_OVERCHARGE.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
            others(server, shooter, ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF), muzzle, 1, 0, 0);
            others(server, shooter, ParticleTypes.ELECTRIC_SPARK, muzzle, 24, 0.3, 0.25);
        }
        // Between FULL and OVERCHARGE (both excluded), a gold mote is sent every 4th tick; from
        // OVERCHARGE on, a violet point is sent every 2nd tick.
        if (elapsed > FULL && elapsed < OVERCHARGE && elapsed % 4 == 0) {
            others(server, shooter, GOLD, muzzle, 1, 0.1, 0.0);
        } else if (elapsed >= OVERCHARGE && elapsed % 2 == 0) {
            // The violet point circles the muzzle at radius 0.45 as the angle grows 0.6 radians
            // per tick, bobbing up to 0.25 up or down at 0.7 times that rate.
            double spin = elapsed * 0.6;
            others(server, shooter, VIOLET, muzzle.add(Math.cos(spin) * 0.45, Math.sin(spin * 0.7) * 0.25,
                    Math.sin(spin) * 0.45), 1, 0, 0);
            // This runs only on even ticks, so the sparks appear every 6th tick.
            if (elapsed % 6 == 0) {
                others(server, shooter, ParticleTypes.ELECTRIC_SPARK, muzzle, 2, 0.25, 0.05);
            }
        }
    }

    /**
     * Sends the particles to each player separately so the shooter can be left out of the list.
     */
    private static <T extends ParticleOptions> void others(ServerLevel level, LivingEntity shooter,
                                                           T particle, Vec3 at, int count, double spread, double speed) {
        for (ServerPlayer other : level.players()) {
            if (other != shooter) {
                level.sendParticles(other, particle, false, false, at.x, at.y, at.z, count, spread, spread, spread, speed);
            }
        }
    }

    /**
     * The muzzle point is 0.8 blocks ahead of the eyes along the look direction and 0.25 below
     * them.
     */
    private static Vec3 handPos(LivingEntity shooter) {
        return shooter.getEyePosition().add(shooter.getLookAngle().scale(0.8)).add(0.0, -0.25, 0.0);
    }

    @Override
    @SuppressWarnings("ConstantConditions") public boolean releaseUsing(ItemStack stack, Level level, LivingEntity shooter, int remainingUseDuration) {
        // Only players can loose a shot; any other shooter returns false.
        if (!(shooter instanceof Player player)) {
            return false;
        }
        int charge = getUseDuration(stack, shooter) - remainingUseDuration;
        // The loose event may change the charge, and a negative result cancels the shot.
        charge = EventHooks.onArrowLoose(stack, level, player, charge, true);
        if (charge < 0) {
            return false;
        }
        // With vanilla's power curve, (t² + 2t)/3 for t = charge/20, capped at 1, a charge of 10
        // gives about 0.42. Three ticks is the shortest draw that reaches 0.1.
        float power = getPowerForTime(charge);
        if (power < 0.1f) {
            return false;
        }
        // The lance test uses the charge after the event may have changed it. Any charge of 60 or
        // more is also past FULL, so a lance always fires at power 1.
        boolean lance = charge >= OVERCHARGE;
        if (level instanceof ServerLevel server) {
            EnergyArrow arrow = new EnergyArrow(server, player, stack, lance);
            // A lance flies dead straight; normal shots keep a little spread.
            float inaccuracy = lance ? 0.0f : 0.35f;
            // A full normal shot leaves at 3.6 and a lance at 3.6 × 1.15 = 4.14; only normal shots
            // get 0.35 inaccuracy.
            arrow.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0f,
                    power * SPEED * (lance ? 1.15f : 1.0f), inaccuracy);
            // Only a full-power normal shot is a crit arrow; lances never are.
            arrow.setCritArrow(power >= 1.0f && !lance);
            server.addFreshEntity(arrow);
            // A lance costs three durability, a normal shot one.
            stack.hurtAndBreak(lance ? 3 : 1, player, player.getUsedItemHand().asEquipmentSlot());
            if (lance) {
                player.getCooldowns().addCooldown(new ItemStack(this), LANCE_COOLDOWN);
                Vec3 muzzle = handPos(player);
                others(server, player, ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF), muzzle, 1, 0, 0);
                others(server, player, ParticleTypes.END_ROD, muzzle, 14, 0.1, 0.18);
            }
            // A normal shot's volume runs from 0.55 up to 1.0 at full power, and its pitch varies
            // randomly between 0.94 and 1.06; a lance uses a fixed volume of 1.2 and pitch of 1.0.
            server.playSound(null, player.getX(), player.getY(), player.getZ(),
                    lance ? AosoSounds.ENERGY_BOW_LANCE.get() : AosoSounds.ENERGY_BOW_SHOOT.get(),
                    SoundSource.PLAYERS, lance ? 1.2f : 0.55f + 0.45f * power, lance ? 1.0f : 0.94f + 0.12f * level.getRandom().nextFloat());
        }
        // The stat is awarded outside the server branch, so it runs on both sides for any shot
        // that reaches this point.
        player.awardStat(Stats.ITEM_USED.get(this));
        return true;
    }

    @Override
    public int getDefaultProjectileRange() {
        // Reports a projectile range of 30 blocks in place of the bow's default.
        return 30;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay,
                                Consumer<Component> lines, TooltipFlag flag) {
        Lore.add(stack, Dmg.list(lines), true);
        lines.accept(Component.translatable("item.aoso.energy_bow.power2")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        // Damage of a full shot and of a lance.
        lines.accept(Component.translatable("item.aoso.energy_bow.damage",
                        FULL_DAMAGE, LANCE_DAMAGE)
                .withStyle(ChatFormatting.DARK_GREEN));
    }
}
