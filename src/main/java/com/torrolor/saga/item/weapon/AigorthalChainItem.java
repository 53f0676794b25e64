/*
 * Sword-based weapon that adds Time Rot on melee hits and two server-side right-click abilities,
 * chosen by whether the wielder is sneaking. `use` runs either `eclipse` (sneaking) or `lash`
 * through `Safe.run`, then adds that ability's cooldown and takes one point of durability. `lash`
 * steps sample points along the look direction, climbs single-block lips, stops at two-high walls
 * and hits each entity at most once. `eclipse` draws particle rings, starts a `Shockwave` centred
 * on the wielder and rots living non-allied entities within 16 blocks. The three dust particle
 * constants colour the effects of both abilities.
 */
package com.torrolor.saga.item.weapon;

import com.torrolor.saga.Safe;
import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.compat.item.SwordItem;
import com.torrolor.saga.compat.item.Tier;
import com.torrolor.saga.entity.AosoBoss;
import com.torrolor.saga.item.Lore;
import com.torrolor.saga.registry.AosoEffects;
import com.torrolor.saga.registry.AosoSounds;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Aigorthal's Chain. Hits inflict Time Rot. The lash sends a chain along the look direction,
 * damaging, rotting and pulling in anything it touches; sneaking instead casts the eclipse, a
 * shockwave that rots everything around the wielder.
 */
public class AigorthalChainItem extends SwordItem {
    /**
     * Cooldowns are in ticks: 50 ticks is 2.5 seconds at the usual 20 ticks per second, and the
     * eclipse's 400 ticks is 20 seconds.
     */
    private static final int LASH_COOLDOWN = 50;
    private static final int ECLIPSE_COOLDOWN = 400;
    /**
     * The lash samples from 1.0 blocks in steps of 0.8, so the last point that passes the `d <=
     * REACH` test is about 19.4 blocks out, which gives 24 sample points.
     */
    private static final double REACH = 20.0;
    /**
     * IRON and CORE alternate along the lash; VOID and CORE alternate between the eclipse's rings.
     */
    private static final DustParticleOptions IRON =
            new DustParticleOptions(Nbt.rgb(new Vector3f(0.22f, 0.22f, 0.25f)), 1.2f);
    private static final DustParticleOptions CORE =
            new DustParticleOptions(Nbt.rgb(new Vector3f(0.8f, 0.06f, 0.1f)), 1.4f);
    private static final DustParticleOptions VOID =
            new DustParticleOptions(Nbt.rgb(new Vector3f(0.02f, 0.0f, 0.02f)), 2.5f);

    public AigorthalChainItem(Tier tier, Properties properties) {
        super(tier, properties);
    }

    @Override
    public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // The effect is added only on the server and only when both entities are present: 100
        // ticks of Time Rot at amplifier 0, with the attacker recorded as its source.
        if (attacker != null && target != null && !attacker.level().isClientSide()) {
            target.addEffect(new MobEffectInstance(AosoEffects.TIME_ROT, 100, 0), attacker);
        }
        super.hurtEnemy(stack, target, attacker);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The abilities run only on the server, where they consume the use; the client returns
        // SUCCESS at the end without doing anything.
        if (level instanceof ServerLevel server) {
            if (player.isShiftKeyDown()) {
                Safe.run("the Chain's eclipse", () -> eclipse(server, player));
                // The cooldown is keyed by a fresh stack of this item rather than by the held
                // stack.
                player.getCooldowns().addCooldown(new ItemStack(this), ECLIPSE_COOLDOWN);
            } else {
                Safe.run("the Chain's lash", () -> lash(server, player));
                player.getCooldowns().addCooldown(new ItemStack(this), LASH_COOLDOWN);
            }
            // Either ability costs one point of durability, charged to whichever hand slot held
            // the item.
            stack.hurtAndBreak(1, player,
                    hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.SUCCESS;
    }

    // Lash — a fixed-range beam; struck foes are damaged, rot and are tugged in.
    @SuppressWarnings("ConstantConditions") private static void lash(ServerLevel level, Player player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // The lash deals 70% of the wielder's attack damage attribute, so an attribute of 10 gives
        // 7 damage to each struck entity.
        float damage = (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.7f;
        level.playSound(null, player.blockPosition(), AosoSounds.AIGORTHAL_LASH.get(),
                SoundSource.PLAYERS, 1.4f, 1.3f);
        level.playSound(null, player.blockPosition(), AosoSounds.AIGORTHAL_CHAIN.get(),
                SoundSource.PLAYERS, 1.0f, 1.5f);
        Set<LivingEntity> struck = new HashSet<>();
        // Terrain sweep: a one-block lip lifts the rest of the chain onto the higher floor;
        // a two-high wall ends the lash.
        double drop = 0.0;
        // `d` is the distance along the look vector, advanced by 0.8 blocks each step.
        for (double d = 1.0; d <= REACH; d += 0.8) {
            // Each point sits 0.25 below the eye line, plus `drop`, the total height the chain has
            // been raised by lips so far; carrying `drop` forward keeps later points on the raised
            // floor.
            Vec3 seg = eye.add(look.scale(d)).add(0.0, -0.25 + drop, 0.0);
            BlockPos base = BlockPos.containing(seg);
            if (!level.getBlockState(base).getCollisionShape(level, base).isEmpty()) {
                BlockPos above = base.above();
                if (!level.getBlockState(above).getCollisionShape(level, above).isEmpty()) {
                    // Two blocks high: too tall to climb, so the lash stops.
                    level.sendParticles(ParticleTypes.CRIT, seg.x, seg.y, seg.z,
                            8, 0.2, 0.2, 0.2, 0.2);
                    break;
                }
                // Only a one-block lip: block particles mark the contact, and the remaining
                // links are lifted to sit on the higher floor.
                double target = base.getY() + 1.3;
                // Worked case: a point at y 64.5 inside a block at y 64 is moved to 65.3, and
                // `drop` grows by 0.8. Each further lip adds its own rise on top of that.
                drop += target - seg.y;
                seg = new Vec3(seg.x, base.getY() + 1.3, seg.z);
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                                level.getBlockState(base)), seg.x, seg.y - 0.2, seg.z,
                        3, 0.2, 0.1, 0.2, 0.1);
            }
            // `d % 1.6 < 0.8` alternates the colours step by step: d 1.0 gives CORE, 1.8
            // (remainder 0.2) gives IRON, and 2.6 gives CORE again.
            level.sendParticles(d % 1.6 < 0.8 ? IRON : CORE, seg.x, seg.y, seg.z,
                    1, 0.05, 0.05, 0.05, 0);
            // The search box reaches 1.6 blocks on each side of the point, so boxes from
            // neighbouring points 0.8 apart overlap and usually find the same entity several
            // times.
            for (LivingEntity hit : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(seg, seg).inflate(1.6),
                    e -> e != player && e.isAlive() && !e.isAlliedTo(player))) {
                // `Set.add` returns false for an entity already in the set, so each entity is
                // damaged, rotted and pulled only once per lash.
                if (!struck.add(hit)) {
                    continue;
                }
                hit.hurt(level.damageSources().playerAttack(player), damage);
                // The lash's Time Rot is stronger and longer than the melee hit's: 160 ticks at
                // amplifier 1.
                hit.addEffect(new MobEffectInstance(AosoEffects.TIME_ROT, 160, 1), player);
                // Tug them in unless already close; bosses are not moved.
                Vec3 toward = player.position().subtract(hit.position());
                double gap = toward.length();
                if (gap > 2.5 && !(hit instanceof AosoBoss)) {
                    // The pull speed is 0.35 + 0.11 × gap, capped at 2.2. A gap of 10 gives 1.45,
                    // and the cap is reached at a gap of about 16.8 blocks.
                    Vec3 pull = toward.normalize().scale(Math.min(2.2, 0.35 + gap * 0.11));
                    // The lift is 0.35 plus 30% of any upward part of the pull; a downward part
                    // adds nothing, so targets are always raised slightly.
                    hit.push(pull.x, 0.35 + Math.max(0.0, pull.y * 0.3), pull.z);
                    // Setting `syncVelocity` makes the server send the new velocity to clients.
                    hit.syncVelocity = true;
                }
                level.sendParticles(ParticleTypes.CRIT, hit.getX(), hit.getY(0.5), hit.getZ(),
                        10, 0.3, 0.3, 0.3, 0.2);
            }
        }
    }

    // Eclipse — particle rings overhead, a shockwave from the wielder, Time Rot on everything
    // nearby and brief Resistance for the wielder.
    private static void eclipse(ServerLevel level, Player player) {
        Vec3 centre = player.position();
        // Four descending, widening particle rings overhead.
        for (int ring = 0; ring < 4; ring++) {
            // The ring heights above the wielder are 9, 6.6, 4.2 and 1.8, and the radii are 3.0,
            // 3.6, 4.2 and 4.8.
            double height = centre.y + 9 - ring * 2.4;
            double radius = 3.0 + ring * 0.6;
            for (int i = 0; i < 28; i++) {
                // The 28 points are spaced evenly, 2π/28 radians apart.
                double a = i * Math.PI * 2 / 28;
                // Even rings use VOID and odd rings use CORE.
                level.sendParticles(ring % 2 == 0 ? VOID : CORE,
                        centre.x + Math.cos(a) * radius, height, centre.z + Math.sin(a) * radius,
                        1, 0.0, -0.2, 0.0, 0.05);
            }
        }
        level.playSound(null, player.blockPosition(), AosoSounds.AIGORTHAL_RING.get(),
                SoundSource.PLAYERS, 1.6f, 1.2f);
        // A shockwave anchored on the wielder.
        Shockwave.start(level, centre, player, 16.0, 1.1, 14.0f, 6.0f, 0.9, 1.1, false);
        // Time Rot for everything within 16 blocks, then Resistance for the wielder.
        for (LivingEntity hit : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(16.0),
                e -> e != player && e.isAlive() && !e.isAlliedTo(player))) {
            // The entity query is a cube; this check cuts it down to a 16-block sphere, comparing
            // squared distances so no square root is needed.
            if (hit.distanceToSqr(player) > 16.0 * 16.0) {
                continue;
            }
            hit.addEffect(new MobEffectInstance(AosoEffects.TIME_ROT, 200, 1), player);
        }
        // The wielder gets Resistance at amplifier 1 (level II) for 60 ticks.
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 60, 1));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay,
                                Consumer<Component> lines, TooltipFlag flag) {
        Lore.add(stack, Dmg.list(lines), true);
        // The two ability lines use translation keys built from the item's description ID with
        // ".power2" and ".power3" appended.
        String base = stack.getItem().getDescriptionId();
        lines.accept(Component.translatable(base + ".power2").withStyle(ChatFormatting.GOLD));
        lines.accept(Component.translatable(base + ".power3").withStyle(ChatFormatting.GOLD));
    }
}
