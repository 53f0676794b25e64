/*
 * Defines an item that works only while its holder has the Wrath effect: a use on the server fires
 * either a beam or, while sneaking, a radiance blast, each followed by its own cooldown. The beam
 * first marches along the look direction to find where it stops, then draws effects, randomly
 * clears illusion blocks along the ray and damages prey near the line or near the end point. The
 * radiance damages and launches prey in a sphere around the holder. Each inventory tick deletes
 * the stack from a player without Wrath outside creative mode, and drops are refused.
 */
package com.torrolor.saga.sivaros;

import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.fx.BossFx;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The burning sigil: usable only under Wrath. A plain use fires a beam that
 * also clears illusion blocks along its path; sneaking releases a radiance
 * blast around the holder. The sigil cannot be dropped and vanishes from a
 * player who no longer has Wrath (unless in creative mode).
 */
public class BurningSigilItem extends Item {

    public BurningSigilItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        player.getItemInHand(hand);
        // Work happens only on the server; the client falls through to SUCCESS without effects or
        // cooldown.
        if (level instanceof ServerLevel server) {
            // Without Wrath the sigil stays dark.
            if (!player.hasEffect(Sivaros.WRATH)) {
                player.sendOverlayMessage(Component.translatable(
                        "item.aoso.burning_sigil.dark").withStyle(ChatFormatting.GRAY));
                // Failing here applies no cooldown, so the player can retry as soon as Wrath is
                // active.
                return InteractionResult.FAIL;
            }
            if (player.isShiftKeyDown()) {
                radiance(server, player);
                // The cooldown is set through a fresh stack of this item, so it lands on the sigil
                // itself; 160 ticks is 8 seconds at 20 ticks per second, against 10 ticks, half a
                // second, for the beam.
                player.getCooldowns().addCooldown(new ItemStack(this), 160);
            } else {
                beam(server, player);
                player.getCooldowns().addCooldown(new ItemStack(this), 10);
            }
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.SUCCESS;
    }

    // -- The beam --------------------------------------------------------------

    /**
     * Fires a beam up to 60 blocks along the look direction, stopping at the
     * first solid non-illusion block. Illusion blocks near the ray are
     * partly cleared, and living prey along the ray or near its end are hurt.
     */
    public static void beam(ServerLevel level, Player player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 end = eye.add(look.scale(60.0));
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        double reach = 60.0;
        // Samples every 0.5 blocks from 1.0 to 59.5, 118 points; air, illusion blocks and blocks
        // that are not solid-render let the beam through, and if nothing stops it, reach stays 60.
        // Because d starts at 1, reach is at least 1, so dir below is never zero.
        for (double d = 1.0; d < 60.0; d += 0.5) {
            Vec3 point = eye.add(look.scale(d));
            probe.set(point.x, point.y, point.z);
            BlockState state = level.getBlockState(probe);
            if (!state.isAir() && !SivarosEvent.illusion(probe) && state.isSolidRender()) {
                reach = d;
                end = eye.add(look.scale(d));
                break;
            }
        }
        // The beam starts slightly in front of and below the eyes.
        Vec3 from = eye.add(look.scale(0.8)).add(0.0, -0.25, 0.0);
        BossFx.beam(level, 6, from, end, 0.7f, 10, 0, true);
        BossFx.flare(level, 6, from, 1.0f);
        BossFx.impact(level, 6, end, 1.3f);
        // The cracks get a random rotation between 0 and 2π radians.
        WrathPower.cracks(level, end, 5, 3.5f, level.getRandom().nextFloat() * (float) Math.PI * 2.0f);
        BossFx.shake(level, end, 24.0, 0.4f);
        // Walks the ray again in half-block steps up to the stopping distance, and only even i
        // above 4 clear blocks, which gives whole-block distances from 3 onward. For reach 10, i
        // runs from 0 to 20 and eight centres at 3 to 10 blocks each probe a 3x3x3 cube.
        for (int i = 0; i <= (int) (reach * 2); i++) {
            Vec3 point = eye.add(look.scale(i * 0.5));
            if (i % 2 == 0 && i > 4) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            probe.set(Mth.floor(point.x) + dx, Mth.floor(point.y) + dy, Mth.floor(point.z) + dz);
                            // Each non-air illusion block found is removed with a 60% chance per
                            // visit; neighbouring centres have overlapping cubes, so a block can
                            // get more than one chance.
                            if (SivarosEvent.illusion(probe) && !level.getBlockState(probe).isAir()
                                    && level.getRandom().nextFloat() < 0.6f) {
                                level.setBlock(probe, Blocks.AIR.defaultBlockState(), 50);
                                if (level.getRandom().nextInt(4) == 0) {
                                    level.sendParticles(SivarosBuilder.SMOKE,
                                            probe.getX() + 0.5, probe.getY() + 0.5, probe.getZ() + 0.5,
                                            2, 0.3, 0.3, 0.3, 0.01);
                                }
                            }
                        }
                    }
                }
            }
        }
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.6f, 1.8f);
        level.playSound(null, end.x, end.y, end.z,
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.5f, 1.2f);
        Vec3 dir = end.subtract(eye);
        // The candidate box is the eye-to-end box grown by 3 on every side; the predicate keeps
        // only living entities that WrathPower.prey accepts, and the player is excluded.
        for (Entity target : level.getEntities(player,
                new AABB(eye, end).inflate(2.0).inflate(1.0),
                e -> e instanceof LivingEntity living && WrathPower.prey(player, living))) {
            Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
            // t projects the target's mid-height centre onto the ray and clamps it to the segment,
            // so eye.add(dir.scale(t)) is the nearest point of the beam; lengthSqr is at least 1
            // here.
            double t = Mth.clamp(center.subtract(eye).dot(dir) / dir.lengthSqr(), 0.0, 1.0);
            boolean struckAsh = center.distanceTo(end) < 4.5;
            // A target is hit if it is within 2.6 blocks plus half its width of the segment, which
            // is 2.9 for a width of 0.6, or within 4.5 blocks of the end point.
            if (eye.add(dir.scale(t)).distanceTo(center) < 2.6 + target.getBbWidth() * 0.5 || struckAsh) {
                // Targets near the impact point take 30, others along the ray 34.
                target.hurt(level.damageSources().indirectMagic(player, player), struckAsh ? 30.0f : 34.0f);
                Dmg.knockback((LivingEntity) target, 1.2, -look.x, -look.z);
            }
        }
    }

    // -- The radiance ----------------------------------------------------------

    /**
     * A blast around the holder: hurts every living prey within 20 blocks
     * and pushes it outwards and up.
     */
    public static void radiance(ServerLevel level, Player player) {
        Vec3 center = player.position().add(0.0, 1.0, 0.0);
        Vec3 footprint = player.position().add(0.0, 0.05, 0.0);
        BossFx.pillar(level, 6, footprint, 18.0, 2.2f, 30);
        BossFx.impact(level, 6, center, 2.4f);
        BossFx.flare(level, 6, center, 3.0f);
        for (int ring = 0; ring < 3; ring++) {
            BossFx.ring(level, 6, footprint, 0.8 + ring * 0.6, 0.9 + ring * 0.25, 20 + ring * 6, 0.8f);
        }
        WrathPower.cracks(level, footprint, 12, 12.0f, level.getRandom().nextFloat() * (float) Math.PI * 2.0f);
        BossFx.shake(level, center, 48.0, 1.4f);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 2.0f, 1.2f);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 2.0f, 0.8f);
        // The 40-block box is trimmed to a sphere by the squared-distance test: 400 is 20 squared,
        // measured from the entity's position to the centre one block above the holder's feet.
        for (Entity target : level.getEntities(player, new AABB(center, center).inflate(20.0),
                e -> e instanceof LivingEntity living && WrathPower.prey(player, living))) {
            if (target.distanceToSqr(center) > 400.0) {
                continue;
            }
            target.hurt(level.damageSources().indirectMagic(player, player), 48.0f);
            // The push uses the horizontal parts of the normalised 3D offset, so a target far
            // above or below gets less sideways push; a target exactly at the centre normalises to
            // zero and only rises by 0.6.
            Vec3 away = target.position().subtract(center).normalize();
            target.setDeltaMovement(target.getDeltaMovement().add(away.x * 1.6, 0.6, away.z * 1.6));
            // Flags the entity so that its changed motion reaches clients.
            target.syncVelocity = true;
        }
    }

    /** The sigil disappears from a player without Wrath, unless in creative mode. */
    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot slot) {
        boolean selected = slot == EquipmentSlot.MAINHAND;
        // The level is a ServerLevel, so this runs on the server; setCount(0) empties the stack
        // and so removes the sigil, while players with instabuild keep it.
        if (!level.isClientSide() && entity instanceof Player player
                && (!player.hasEffect(Sivaros.WRATH) && !player.getAbilities().instabuild)) {
            stack.setCount(0);
        }
    }

    /** The sigil cannot be dropped. */
    @Override
    public boolean onDroppedByPlayer(ItemStack stack, Player player) {
        return false; // the toss is refused — cancellation of the drop
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        // Adds three translatable lines: a grey italic description and two aqua power lines.
        tooltip.accept(Component.translatable("item.aoso.burning_sigil.desc")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        tooltip.accept(Component.translatable("item.aoso.burning_sigil.power").withStyle(ChatFormatting.AQUA));
        tooltip.accept(Component.translatable("item.aoso.burning_sigil.power2").withStyle(ChatFormatting.AQUA));
    }

    @SuppressWarnings("unused")
    private static void unusedServerPlayer(ServerPlayer player) { }
}
