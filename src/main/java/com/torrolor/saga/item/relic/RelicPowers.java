/*
 * Each public method applies one relic's power on the server: it gives the user or nearby living
 * entities status effects, may push, hurt or teleport, and sends particles and sounds to clients.
 * The methods share two helpers. One gathers non-allied living targets inside a true sphere around
 * the player, and the other draws a flat particle circle. Each returns true when the power took
 * effect. chained and priest return false when nobody is in range, and rotten returns false when
 * it finds no free landing spot. The only shared state is the constant ECHO_SMOKE dust style.
 */
package com.torrolor.saga.item.relic;

import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.entity.SilentWhisperer;
import com.torrolor.saga.fx.Slashes;
import com.torrolor.saga.registry.AosoEffects;
import com.torrolor.saga.registry.AosoSounds;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Implementações dos poderes de cada relíquia. Algumas combinam efeitos de status
 * com vários tipos de partículas elaboradas.
 */
public final class RelicPowers {

    /**
     * The class holds only static members, so the private constructor keeps it from being
     * instantiated.
     */
    private RelicPowers() {}

    private static List<LivingEntity> around(ServerLevel level, ServerPlayer player, double radius) {
        // The box search finds candidates inside a cube that extends radius blocks past the
        // player's box, and the squared-distance test trims that cube to a sphere. At radius 7 an
        // entity 6 blocks east and 6 north sits in the cube, but 72 is more than 49, so it is
        // dropped. The caster, dead entities and anything allied to the player are excluded.
        return level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(radius),
                alvo -> alvo != player && alvo.isAlive() && !alvo.isAlliedTo(player)
                        && alvo.distanceToSqr(player) <= radius * radius);
    }

    /** Anel de partículas horizontal ao redor de {@code center}. */
    private static void ring(ServerLevel level, Vec3 center, double radius, ParticleOptions partícula, int amount) {
        for (int i = 0; i < amount; i++) {
            // Angles are spaced evenly over a full turn, so 30 particles sit 12 degrees apart. An
            // amount of zero never enters the loop, so the division is never reached.
            double ângulo = (Math.PI * 2 * i) / amount;
            double x = center.x + Math.cos(ângulo) * radius;
            double z = center.z + Math.sin(ângulo) * radius;
            // Each point emits a single particle with a slight vertical spread, so the circle
            // stays thin.
            level.sendParticles(partícula, x, center.y, z, 1, 0.0, 0.05, 0.0, 0.01);
        }
    }

    // --- Per-relic --- //

    public static boolean armored(ServerLevel level, ServerPlayer player) {
        // Amplifier 1 is level II, and 600 ticks is 30 seconds at 20 ticks per second.
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 600, 1));
        ring(level, player.position().add(0, 0.2, 0), 1.2,
                new DustParticleOptions(Nbt.rgb(new Vector3f(0.55F, 0.55F, 0.62F)), 1.2F), 30);
        level.playSound(null, player.blockPosition(),
                SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS, 1.0f, 0.7f);
        return true;
    }

    public static boolean ruin(ServerLevel level, ServerPlayer player) {
        Vec3 centro = player.position();
        for (LivingEntity alvo : around(level, player, 7.0)) {
            // The direction is a 3D unit vector, but only its x and z feed the push. A target well
            // above or below the player therefore gets a weaker sideways shove.
            Vec3 direção = alvo.position().subtract(centro).normalize();
            // A knockback resistance of 1.0 makes this factor zero and cancels the whole push. At
            // 0 resistance, a target level with the player and due east is pushed 1.6 east and
            // 0.45 up.
            double resistência = 1.0 - alvo.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
            alvo.setDeltaMovement(alvo.getDeltaMovement().add(
                    direção.x * 1.6 * resistência, 0.45 * resistência, direção.z * 1.6 * resistência));
            // The flag is set after the velocity is changed, which matches the knockback loop in
            // echo.
            alvo.syncVelocity = true;
            alvo.hurt(level.damageSources().sonicBoom(player), 2.0f);
            alvo.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 160, 1));
            // Unlike the weakness effect, this effect is given the player as its source.
            alvo.addEffect(new MobEffectInstance(AosoEffects.EXPOSED, 140, 0), player);
        }
        Slashes.scream(level, player, 7, 22, false);
        Slashes.soundWave(level, player.getEyePosition(), player.getYHeadRot(),
                player.getXRot(), 7, 14, false);
        Slashes.groundRing(level, centro.x, centro.y, centro.z, 7, 16, false);
        level.playSound(null, player.blockPosition(),
                AosoSounds.RUIN_WHISPERER_SCREAM.get(), SoundSource.PLAYERS, 1.5f, 1.15f);
        // Radius 28 matches the glow radius that echo uses.
        SilentWhisperer.loudNoise(level, player.position(), 28.0);
        return true;
    }

    public static boolean echo(ServerLevel level, ServerPlayer player) {
        Vec3 olhos = player.getEyePosition();

        // whisper and shriek sounds
        level.playSound(null, player.blockPosition(),
                AosoSounds.ECHO_WHISPERER_WHISPERS.get(), SoundSource.PLAYERS, 1.6f, 0.7f);
        level.playSound(null, player.blockPosition(),
                AosoSounds.ECHO_WHISPERER_SHRIEK.get(), SoundSource.PLAYERS, 1.8f, 0.8f);

        // smoke burst around the player
        for (int i = 0; i < 48; i++) {
            // The angle steps 7.5 degrees around the circle. At i = 12 it is a quarter turn, so
            // the particle starts 0.9 blocks toward +z.
            double a = (i / 48.0) * Math.PI * 2;
            // With a count of 0, vanilla sendParticles treats the three offsets as a direction and
            // the last argument as speed. Each puff therefore flies straight outward from the
            // player at 0.5 instead of scattering.
            level.sendParticles(ECHO_SMOKE,
                    player.getX() + Math.cos(a) * 0.9, player.getY() + 1.1, player.getZ() + Math.sin(a) * 0.9,
                    0, Math.cos(a), 0, Math.sin(a), 0.5);
        }

        // Shockwave
        for (int i = 0; i < 24; i++) {
            double a = (i / 24.0) * Math.PI * 2;
            // This is the same outward launch, closer to the ground and slower, with a small
            // upward drift of 0.05.
            level.sendParticles(ECHO_SMOKE,
                    player.getX() + Math.cos(a) * 0.6, player.getY() + 0.2, player.getZ() + Math.sin(a) * 0.6,
                    0, Math.cos(a), 0.05, Math.sin(a), 0.35);
        }
        // A count above zero switches back to random scatter inside the given offsets, which fills
        // the centre of the burst.
        level.sendParticles(ECHO_SMOKE, player.getX(), player.getY() + 0.4, player.getZ(), 20, 0.45, 0.25, 0.45, 0.02);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, player.getX(), player.getY() + 0.3, player.getZ(), 8, 0.4, 0.2, 0.4, 0.01);
        level.sendParticles(ParticleTypes.SCULK_SOUL, olhos.x, olhos.y + 0.7, olhos.z, 6, 0.2, 0.1, 0.2, 0.02);
        Slashes.groundRing(level, player.getX(), player.getY(), player.getZ(), 7.0f, 14, false);

        // hurt, debuff and shove everything nearby
        for (LivingEntity alvo : around(level, player, 7.0)) {
            alvo.hurt(level.damageSources().indirectMagic(player, player), 4.0f);
            alvo.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0), player);
            alvo.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 140, 0), player);
            alvo.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1), player);
            // Multiplying y by zero flattens the vector, so the push is purely horizontal apart
            // from the fixed 0.45 lift.
            Vec3 dir = alvo.position().subtract(player.position()).multiply(1, 0, 1);
            // A target standing almost directly above or below the player has no usable horizontal
            // direction, so it falls back to +x. This keeps the push from collapsing to zero after
            // normalize.
            if (dir.lengthSqr() < 1.0E-4) dir = new Vec3(1, 0, 0);
            dir = dir.normalize();
            double resist = 1.0 - alvo.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
            alvo.setDeltaMovement(alvo.getDeltaMovement().add(
                    dir.x * 1.4 * resist, 0.45 * resist, dir.z * 1.4 * resist));
            alvo.syncVelocity = true;
            // getY(0.6) places the puff at 60% of the target's height.
            level.sendParticles(ECHO_SMOKE, alvo.getX(), alvo.getY(0.6), alvo.getZ(),
                    12, 0.25, 0.5, 0.25, 0.02);
        }

        // reveal everything in a wider radius
        for (LivingEntity alvo : around(level, player, 28.0)) {
            alvo.addEffect(new MobEffectInstance(MobEffects.GLOWING, 300, 0));
        }
        player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 600, 0));
        SilentWhisperer.loudNoise(level, player.position(), 28.0);
        return true;
    }
    /**
     * The constant is shared by every smoke call in echo. As a static field it is initialised
     * before any method runs, even though it is declared after echo.
     */
    private static final DustParticleOptions ECHO_SMOKE =
            new DustParticleOptions(Nbt.rgb(new Vector3f(0.05F, 0.07F, 0.05F)), 2.2F);

    public static boolean silent(ServerLevel level, ServerPlayer player) {
        // Both effects last 30 seconds at level I.
        player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 600, 0));
        player.addEffect(new MobEffectInstance(MobEffects.SPEED, 600, 0));
        level.sendParticles(ParticleTypes.WHITE_ASH, player.getX(),
                player.getY() + 1.0, player.getZ(), 60, 0.6, 0.9, 0.6, 0.01);
        level.playSound(null, player.blockPosition(),
                SoundEvents.SCULK_CLICKING_STOP, SoundSource.PLAYERS, 1.0f, 0.5f);
        return true;
    }

    public static boolean thalaghor(ServerLevel level, ServerPlayer player) {
        player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 900, 0));
        player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 600, 0));
        level.sendParticles(new DustParticleOptions(Nbt.rgb(
                new Vector3f(0.75F, 0.05F, 0.08F)), 1.5F),
                player.getX(), player.getY() + 1.0, player.getZ(), 50, 0.5, 0.8, 0.5, 0.0);
        level.playSound(null, player.blockPosition(),
                SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 0.8f, 0.6f);
        return true;
    }

    public static boolean mountain(ServerLevel level, ServerPlayer player) {
        // This gives Regeneration II for 15 seconds.
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 300, 1));
        level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, player.getX(),
                player.getY() + 1.0, player.getZ(), 14, 0.5, 0.5, 0.5, 0.1);
        level.playSound(null, player.blockPosition(),
                SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.0f, 1.0f);
        return true;
    }

    public static boolean chained(ServerLevel level, ServerPlayer player) {
        List<LivingEntity> alvos = around(level, player, 9.0);
        // The method exits before any particle, sound or effect is produced, so nothing is spent
        // on an empty area.
        if (alvos.isEmpty()) return false;
        DustParticleOptions corrente = new DustParticleOptions(Nbt.rgb(
                new Vector3f(0.6F, 0.62F, 0.66F)), 0.9F);
        for (LivingEntity alvo : alvos) {
            // Amplifier 3 is Slowness IV, for 10 seconds.
            alvo.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 200, 3));
            alvo.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 0));
            Vec3 início = player.position().add(0, 1.0, 0);
            Vec3 fim = alvo.position().add(0, alvo.getBbHeight() / 2.0f, 0);
            // t grows by 0.06 from 0, so about 17 points are drawn. Accumulated steps pass 1.0
            // after roughly 0.96, so the last dot lands just short of the target's middle.
            for (double t = 0; t <= 1.0; t += 0.06) {
                Vec3 ponto = início.lerp(fim, t);
                level.sendParticles(corrente, ponto.x, ponto.y, ponto.z, 1, 0, 0, 0, 0);
            }
        }
        level.playSound(null, player.blockPosition(),
                SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 1.2f, 0.6f);
        return true;
    }

    public static boolean rotten(ServerLevel level, ServerPlayer player) {
        Vec3 olhos = player.getEyePosition();
        Vec3 olhar = player.getLookAngle();
        // The ray runs 10 blocks along the view, stops at solid collision shapes and passes
        // through fluids.
        BlockHitResult hit = level.clip(new ClipContext(olhos, olhos.add(olhar.scale(10.0)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // On a miss the full 10-block point is used. On a hit the point backs off 0.6 blocks along
        // the view, so the landing spot is in front of the struck face rather than inside it.
        Vec3 destino = hit.getType() == HitResult.Type.MISS
                ? olhos.add(olhar.scale(10.0))
                : hit.getLocation().subtract(olhar.scale(0.6));
        // The search starts one block below the aimed point, so a spot at floor height can also be
        // found.
        BlockPos pos = BlockPos.containing(destino.x, destino.y - 1.0, destino.z);
        // sobe até 4 blocos procurando espaço livre de dois blocos de altura
        for (int tentativas = 0; tentativas < 4; tentativas++) {
            // The first position with two stacked empty blocks ends the search, which leaves room
            // for the player's body.
            if (level.isEmptyBlock(pos) && level.isEmptyBlock(pos.above())) break;
            pos = pos.above();
        }
        // The loop moves pos up four times without testing the last one, so this check covers it.
        // Five heights are tried in all, from the start block up to four above it.
        if (!level.isEmptyBlock(pos) || !level.isEmptyBlock(pos.above())) return false;
        level.sendParticles(ParticleTypes.SQUID_INK, player.getX(),
                player.getY() + 0.5, player.getZ(), 40, 0.4, 0.6, 0.4, 0.02);
        // The player is placed at the centre of the block column, with their feet at the bottom of
        // the free block.
        player.teleportTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        // Resetting the fall distance stops any fall that was building before the jump from
        // counting at the new spot.
        player.fallDistance = 0.0;
        // This runs after the teleport, so the second ink burst appears at the destination and the
        // first at the origin.
        level.sendParticles(ParticleTypes.SQUID_INK, player.getX(),
                player.getY() + 0.5, player.getZ(), 40, 0.4, 0.6, 0.4, 0.02);
        level.playSound(null, player.blockPosition(),
                SoundEvents.MUD_BREAK, SoundSource.PLAYERS, 1.2f, 0.6f);
        return true;
    }

    public static boolean falkreth(ServerLevel level, ServerPlayer player) {
        // Absorption III lasts 60 seconds, and Strength II lasts 20.
        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 1200, 2));
        player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 400, 1));
        level.sendParticles(ParticleTypes.HEART, player.getX(),
                player.getY() + 1.2, player.getZ(), 6, 0.5, 0.4, 0.5, 0.0);
        level.playSound(null, player.blockPosition(),
                SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.4f, 0.6f);
        return true;
    }

    public static boolean priest(ServerLevel level, ServerPlayer player) {
        List<LivingEntity> alvos = around(level, player, 14.0);
        // An empty area returns false before any effect or sound, the same as chained.
        if (alvos.isEmpty()) return false;
        DustParticleOptions corrente = new DustParticleOptions(Nbt.rgb(
                new Vector3f(0.75F, 0.04F, 0.08F)), 0.8F);
        for (LivingEntity alvo : alvos) {
            alvo.addEffect(new MobEffectInstance(AosoEffects.BOUND, 80, 0), player);
            alvo.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 160, 1), player);
            Vec3 início = player.position().add(0, 1.2, 0);
            Vec3 fim = alvo.position().add(0, alvo.getBbHeight() * 0.6, 0);
            // The index runs to 16 inclusive and divides by 16.0, so 17 points are drawn and both
            // the start and the target end are reached exactly.
            for (int i = 0; i <= 16; i++) {
                Vec3 p = início.lerp(fim, i / 16.0);
                level.sendParticles(corrente, p.x, p.y, p.z, 1, 0, 0, 0, 0);
            }
        }
        level.playSound(null, player.blockPosition(),
                AosoSounds.AIGORTHAL_CHAIN.get(), SoundSource.PLAYERS, 1.0F, 1.6F);
        return true;
    }

    public static boolean aigorthal(ServerLevel level, ServerPlayer player) {
        for (LivingEntity alvo : around(level, player, 18.0)) {
            // The search radius of 18 is a little wider than the outermost ring drawn below, at
            // 16.8.
            alvo.addEffect(new MobEffectInstance(AosoEffects.TIME_ROT, 240, 1), player);
            alvo.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 120, 1), player);
        }
        player.addEffect(new MobEffectInstance(MobEffects.SPEED, 160, 1));
        DustParticleOptions rosa = new DustParticleOptions(Nbt.rgb(new Vector3f(0.36F, 0.38F, 0.26F)), 1.6F);
        DustParticleOptions vermelho = new DustParticleOptions(Nbt.rgb(new Vector3f(0.8F, 0.06F, 0.1F)), 1.6F);
        Vec3 c = player.position().add(0, 0.2, 0);
        // Ring radii are 4.2, 8.4, 12.6 and 16.8, with 26, 34, 42 and 50 particles. Odd rings use
        // rosa and even rings use vermelho, so the colours alternate outward.
        for (int i = 1; i <= 4; i++) {
            ring(level, c, i * 4.2, (i % 2 == 0) ? vermelho : rosa, 18 + i * 8);
        }
        level.playSound(null, player.blockPosition(),
                AosoSounds.AIGORTHAL_RING.get(), SoundSource.PLAYERS, 1.4F, 1.4F);
        return true;
    }
}
