package com.torrolor.saga.sivaros;

import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.cosmos.Gandi;
import com.torrolor.saga.cosmos.KricklesFolk;
import com.torrolor.saga.entity.CampVictim;
import com.torrolor.saga.fx.BossFx;
import com.torrolor.saga.steam.Automaton;
import com.torrolor.saga.steam.BrassMerchant;
import com.torrolor.saga.steam.Citizen;
import com.torrolor.saga.underworld.life.LostSoul;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.npc.Npc;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The powers of the Wrath effect. On the body: lent flight, takeoff shockwaves, sonic booms and landing slams.
 * With an empty hand, three fist blows:
 * <ul>
 *   <li><b>Dragon Fist</b> (attack): a shockwave down the look line that burns and throws what it passes, and
 *       caves a crater into the block it strikes.</li>
 *   <li><b>Fist Split</b> (use on the ground): a rift of broken rock races off along the look direction, hurling
 *       whatever stands on it.</li>
 *   <li><b>Titan Fist</b> (sneak + use): a pillar of light and a quake that burns and hurls everything around.</li>
 * </ul>
 */
public final class WrathPower {

    private WrathPower() {}

    /** Per-player bookkeeping for the passive effects and the fist cooldowns. */
    private static final class PlayerState {
        boolean wasGround = true;
        boolean wasFlying;
        double fallFrom;
        int boomCd;
        int slamCd;
        /** Game times before which each fist blow stays locked. */
        long punchAt;
        long splitAt;
        long titanAt;
    }

    /**
     * Entries are made on demand and removed on the first tick a player is without Wrath. They are
     * keyed by UUID rather than by entity.
     */
    private static final Map<java.util.UUID, PlayerState> STATE = new HashMap<>();

    /**
     * Persistent-data flag marking flight lent by the effect, so it is only taken back from players who got it this
     * way.
     */
    private static final String FLY = "aoso_wrath_fly";

    /* ---------------------------------------------------------------- bare-fist POWERS */

    /** Blow kinds for {@link #fist}: HEAVE is the split, or the Titan Fist while sneaking. */
    public static final int PUNCH = 0, HEAVE = 1;

    // Server-side cooldowns, in ticks.
    private static final int PUNCH_CD = 14, SPLIT_CD = 36, TITAN_CD = 200;

    /** Lends flight while Wrath lasts and drives the takeoff, sonic-boom and landing-slam effects. */
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) return;
        if (!player.hasEffect(Sivaros.WRATH)) {
            STATE.remove(player.getUUID());
            // Take back only the flight the effect lent.
            if (player.getPersistentData().getBooleanOr(FLY, false)) {
                player.getPersistentData().remove(FLY);
                // Creative and spectator players keep the flight their game mode gives them; the
                // flag is dropped either way.
                if (!player.isCreative() && !player.isSpectator() && player.getAbilities().mayfly) {
                    player.getAbilities().mayfly = false;
                    player.getAbilities().flying = false;
                    player.onUpdateAbilities();
                }
            }
            return;
        }
        // Flight is granted and flagged only when the player could not already fly. A player who
        // could fly beforehand never gets the flag, so that flight is left alone when Wrath ends.
        if (!player.isCreative() && !player.isSpectator() && !player.getAbilities().mayfly) {
            player.getAbilities().mayfly = true;
            player.onUpdateAbilities();
            player.getPersistentData().putBoolean(FLY, true);
        }
        PlayerState st = STATE.computeIfAbsent(player.getUUID(), u -> new PlayerState());
        // Every 10 ticks, which is twice a second at the normal 20 ticks per second.
        if (player.tickCount % 10 == 0) BossFx.aura(level, player, 0, 1.0f, 30);
        if (st.boomCd > 0) st.boomCd--;
        if (st.slamCd > 0) st.slamCd--;
        boolean onGround = player.onGround();
        boolean flying = player.getAbilities().flying;
        Vec3 motion = player.getDeltaMovement();

        // Takeoff: a jump off the ground, or starting to fly close above it.
        if (st.wasGround && !onGround && motion.y > 0.3
                || !st.wasFlying && flying && player.position().y - groundY(level, player) < 2.5) {
            // The && parts bind first, so the condition above holds two separate triggers: leaving
            // the ground upward, or switching flight on within 2.5 blocks of the ground. When
            // groundY finds nothing within six blocks it returns the player's own height, so the
            // distance reads 0 and a flight start counts as near the ground.
            Vec3 foot = new Vec3(player.getX(), groundY(level, player) + 0.05, player.getZ());
            BossFx.ring(level, 6, foot, 0.4, 0.55, 16, 0.25f);
            BossFx.impact(level, 6, foot, 0.6f);
            cracks(level, foot, 4, 2.5f, player.getRandom().nextFloat() * Mth.TWO_PI);
            dust(level, foot, 1.6f);
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ENDER_DRAGON_FLAP,
                    SoundSource.PLAYERS, 1.2f, 1.4f);
        }

        // Sonic boom when moving fast through the air.
        if (!onGround && motion.lengthSqr() > 1.1 && st.boomCd == 0) {
            // The boom needs a speed above about 1.05 blocks per tick (squared length 1.1), then
            // waits 30 ticks before it can fire again.
            st.boomCd = 30;
            Vec3 dir = motion.normalize();
            // Converts the direction to Minecraft yaw, where 0 faces +Z: for (0, 0, 1) atan2 gives
            // 90°, and minus 90 gives 0.
            float yaw = (float) (Mth.atan2(dir.z, dir.x) * Mth.RAD_TO_DEG) - 90f;
            // Minecraft pitch is positive when looking down, hence the sign. The clamp keeps asin
            // in its domain when rounding pushes y just past ±1.
            float pitch = (float) -(Math.asin(Mth.clamp(dir.y, -1.0, 1.0)) * Mth.RAD_TO_DEG);
            BossFx.wave(level, 6, player.position().add(0, 1, 0), yaw, pitch, 6f, 14);
            BossFx.flare(level, 6, player.position().add(0, 1, 0), 1.2f);
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WARDEN_SONIC_BOOM,
                    SoundSource.PLAYERS, 0.7f, 1.6f);
        }

        // The highest point of a fall; flight resets it.
        if (!onGround && !flying) {
            // While falling the mark only rises. On the ground after the landing tick, or in flight,
            // it follows the player, so a fall after flying is measured from where flight stopped.
            st.fallFrom = Math.max(st.fallFrom, player.getY());
        } else if (st.wasGround || flying) {
            st.fallFrom = player.getY();
        }
        if (!st.wasGround && onGround && st.slamCd == 0) {
            double drop = st.fallFrom - player.getY();
            if (drop > 3.5 || motion.y < -0.7) {
                // Power is a tenth of the drop, held to 0.4..1.6. An 8-block drop gives 0.8, a
                // short dive fast enough to pass gives 0.4, and a 30-block fall caps at 1.6.
                slam(level, player, (float) Mth.clamp(drop / 10.0, 0.4, 1.6));
            }
        }
        // Saved only after the edge checks above, which compare this tick against the last one.
        st.wasGround = onGround;
        st.wasFlying = flying;
    }

    /** @return the top of the first solid block within six below the player, or the player's own height. */
    private static double groundY(ServerLevel level, ServerPlayer player) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 6; i++) {
            // Starts 0.01 below the feet, so a player standing on a block finds that block; the
            // value returned is its top face.
            pos.set(player.getX(), player.getY() - i - 0.01, player.getZ());
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                return pos.getY() + 1.0;
            }
        }
        return player.getY();
    }

    /** The landing slam: hurts creatures around the player (never players) and throws everything nearby back. */
    public static void slam(ServerLevel level, ServerPlayer player, float power) {
        // Set here rather than by the caller, so any slam, landing or not, blocks landing slams
        // for the next 10 ticks.
        STATE.computeIfAbsent(player.getUUID(), u -> new PlayerState()).slamCd = 10;
        Vec3 at = player.position().add(0, 0.05, 0);
        BossFx.impact(level, 6, at, 1.2f * power + 0.4f);
        BossFx.ring(level, 6, at, 0.6, 0.7 + 0.3 * power, 22, 0.5f);
        BossFx.flare(level, 6, at.add(0, 0.6, 0), 1.6f * power);
        cracks(level, at, 7, 4.0f + 3.0f * power, player.getRandom().nextFloat() * Mth.TWO_PI);
        dust(level, at, 3.0f * power + 1.0f);
        BossFx.shake(level, at, 32.0, 0.6f + 0.6f * power);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.6f, 0.6f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 1.0f, 0.5f);
        // Power 0.4 gives a radius of 5 and power 1.6 gives 8. Damage falls from 14 × power at the
        // centre to half that at the edge, so power 1 hits for 14 down to 7.
        double radius = 4.0 + 2.5 * power;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(radius, 3.0, radius),
                entity -> entity != player && entity.isAlive() && !entity.isAlliedTo(player))) {
            double d = e.position().distanceTo(at);
            // The box query is square and only 3 high; this trims it to a sphere.
            if (d > radius) continue;
            float damage = (float) (14.0 * power * (1.0 - 0.5 * d / radius));
            // Players are thrown back but never hurt.
            if (!(e instanceof Player)) {
                e.hurt(level.damageSources().playerAttack(player), damage);
            }
            Vec3 away = e.position().subtract(at).multiply(1, 0, 1);
            // An entity exactly at the centre has no direction to normalize, so it is pushed
            // toward +Z instead.
            away = away.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : away.normalize();
            e.setDeltaMovement(e.getDeltaMovement().add(away.x * (1.0 + power), 0.45 + 0.2 * power, away.z * (1.0 + power)));
            e.syncVelocity = true;
        }
    }

    /** Draws {@code count} cracks fanning out from {@code at}, evenly spread from {@code angle} with some jitter. */
    public static void cracks(ServerLevel level, Vec3 at, int count, float length, float angle) {
        for (int i = 0; i < count; i++) {
            // Cracks sit 2π/count apart, each turned by up to ±0.25 rad and scaled to 0.7..1.2 of
            // length. Four cracks therefore lie roughly 90° apart.
            float a = angle + i * Mth.TWO_PI / count + (level.getRandom().nextFloat() - 0.5f) * 0.5f;
            float len = length * (0.7f + 0.5f * level.getRandom().nextFloat());
            BossFx.crack(level, 6, at, at.add(Mth.cos(a) * len, 0, Mth.sin(a) * len), 0.32f, 60);
        }
    }

    /** Direct hits by a player under Wrath land with a slash; heavy or falling ones also split the ground. */
    public static void onDamage(LivingDamageEvent.Post event) {
        // The burn source has no direct entity, so the fist blows' own damage never passes this
        // check and cannot chain into slashes. Projectile hits are skipped the same way.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)
                || event.getSource().getDirectEntity() != player || !player.hasEffect(Sivaros.WRATH)) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        LivingEntity target = event.getEntity();
        Vec3 at = target.position().add(0, target.getBbHeight() * 0.55, 0);
        Vec3 look = player.getLookAngle().multiply(1, 0, 1);
        Vec3 dir = look.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : look.normalize();
        // Heavy means at least 28 damage dealt, or a hit landed while the player is falling.
        boolean heavy = event.getInflictedDamage() >= 28f || player.fallDistance > 0;
        BossFx.impact(level, 6, at, heavy ? 1.1f : 0.6f);
        BossFx.slash(level, 6, player.getEyePosition().add(dir.scale(0.6)), player.getYRot(), player.getXRot(),
                (float) Math.toRadians(player.getRandom().nextBoolean() ? 30f : -30f), 3.4f, 8, player.getRandom().nextBoolean());
        level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.TRIDENT_THUNDER.value(),
                SoundSource.PLAYERS, heavy ? 0.6f : 0.3f, 1.6f);
        if (heavy) {
            Vec3 ground = target.position().add(0, 0.05, 0);
            BossFx.crack(level, 6, player.position().add(dir), ground.add(dir.scale(5.0)), 0.4f, 60);
            cracks(level, ground, 5, 2.8f, (float) Math.atan2(dir.z, dir.x));
            BossFx.ring(level, 6, ground, 0.4, 0.5, 14, 0.3f);
            BossFx.shake(level, ground, 24.0, 0.45f);
            Dmg.knockback(target, 1.3, -dir.x, -dir.z);
        }
    }

    /** @return whether this entity is free game — never an ally, a villager, or anything negotiating. */
    public static boolean prey(Player by, LivingEntity entity) {
        if (entity == by || !entity.isAlive() || entity instanceof Player) return false;
        if (entity instanceof net.minecraft.world.entity.decoration.ArmorStand) return false;
        if (entity instanceof SivarosFolk || entity instanceof KingSivaros) {
            // Sivaros folk and their king are decided only by SivarosEvent.foe, before any
            // alliance, passenger or ownership test.
            return SivarosEvent.foe(entity);
        }
        if (entity.isAlliedTo(by) || entity.hasPassenger(by) || by.hasPassenger(entity)
                || entity.isPassengerOfSameVehicle(by)) return false;
        if (entity instanceof OwnableEntity pet && by.getUUID().equals(Dmg.owner(pet))) return false;
        return !(entity instanceof Npc) && !(entity instanceof Citizen) && !(entity instanceof Automaton)
                && !(entity instanceof BrassMerchant) && !(entity instanceof Gandi)
                && !(entity instanceof KricklesFolk) && !(entity instanceof CampVictim)
                && !(entity instanceof LostSoul);
    }

    /** Indirect magic damage credited to the player, with no direct entity. */
    public static net.minecraft.world.damagesource.DamageSource burn(ServerLevel level, Player by) {
        // A null direct entity keeps these hits out of onDamage, while the player is still
        // credited as the cause.
        return new net.minecraft.world.damagesource.DamageSource(
                level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.DAMAGE_TYPE)
                        .getOrThrow(net.minecraft.world.damagesource.DamageTypes.INDIRECT_MAGIC), null, by);
    }

    /** One bare-fist blow, gated server-side on the effect, an empty hand and its own cooldown. */
    public static void fist(ServerPlayer player, int kind) {
        // Spectators are refused, and only an empty main hand counts.
        if (!player.hasEffect(Sivaros.WRATH) || !player.getMainHandItem().isEmpty() || player.isSpectator()) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        PlayerState st = STATE.computeIfAbsent(player.getUUID(), u -> new PlayerState());
        // Cooldowns are absolute game times starting at 0, so the first use of each blow is never
        // blocked.
        long now = level.getGameTime();
        if (kind == PUNCH) {
            if (now < st.punchAt) return;
            // The cooldown is set before the blow runs.
            st.punchAt = now + PUNCH_CD; punch(level, player);
        } else if (player.isShiftKeyDown()) {
            if (now < st.titanAt) {
                // Rounds the remaining ticks up to whole seconds: 21 ticks show 2, 20 show 1, and
                // 1 shows 1.
                long sec = (st.titanAt - now + 19) / 20;
                player.sendOverlayMessage(net.minecraft.network.chat.Component
                        .translatable("aoso.wrath.titan.wait", sec).withStyle(net.minecraft.ChatFormatting.GRAY));
                return;
            }
            st.titanAt = now + TITAN_CD; titan(level, player);
        } else {
            if (now < st.splitAt) return;
            st.splitAt = now + SPLIT_CD; split(level, player);
        }
    }

    /** An empty-handed click on the top of a plain block fires the heavy blow instead of using the block. */
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only the main-hand event counts, so one click fires one blow. Only clicks on a top face
        // count.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!player.hasEffect(Sivaros.WRATH) || !player.getMainHandItem().isEmpty() || event.getFace() != Direction.UP) return;
        BlockState state = player.level().getBlockState(event.getPos());
        // Blocks that do something when used keep their use.
        if (state.hasBlockEntity() || state.getMenuProvider(player.level(), event.getPos()) != null
                || state.is(BlockTags.DOORS) || state.is(BlockTags.TRAPDOORS) || state.is(BlockTags.BEDS)
                || state.is(BlockTags.BUTTONS) || state.is(BlockTags.FENCE_GATES)) return;
        fist(player, HEAVE);
        player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true);
        // Cancelling with SUCCESS stops the normal block and item use for this click.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * Dragon Fist, left click: a shockwave down the look line, up to 48 blocks.
     *
     * <p>What it does to whatever it finds:
     * <ul>
     *   <li><b>An entity</b> near the line is burned and thrown along the look direction.</li>
     *   <li><b>A block</b> caves in around the struck point (see {@link #crater}); with nothing struck, the end of
     *       the line just flares.</li>
     * </ul>
     */
    private static void punch(ServerLevel level, ServerPlayer by) {
        Vec3 eye = by.getEyePosition(), look = by.getLookAngle();
        Vec3 end = eye.add(look.scale(48.0));
        // Fluids are ignored, so water and lava do not stop the blow.
        BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, by));
        boolean onBlock = hit.getType() == HitResult.Type.BLOCK;
        Vec3 to = onBlock ? hit.getLocation() : end;

        // Drawn from just in front of the eyes.
        Vec3 muzzle = eye.add(look.scale(0.9)).add(0, -0.3, 0);
        BossFx.flare(level, 6, muzzle, 1.8f);
        BossFx.wave(level, 6, muzzle, by.getYRot(), by.getXRot(), 9f, 14);
        BossFx.lance(level, 6, muzzle, to, 1.5f, 12);
        BossFx.beam(level, 6, muzzle, to, 0.9f, 8, 0, onBlock);
        level.playSound(null, by.getX(), by.getY(), by.getZ(),
                SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.4f, 1.3f);
        level.playSound(null, by.getX(), by.getY(), by.getZ(),
                SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 1.5f, 0.5f);

        // The line ends at the struck block, so entities behind it are out of reach.
        Vec3 dir = to.subtract(eye);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, to).inflate(3.0), entity -> prey(by, entity))) {
            Vec3 at = e.position().add(0, e.getBbHeight() * 0.5, 0);
            // t is where the entity projects onto the line, held to 0..1; 10 blocks along a
            // 20-block line gives 0.5. The 1e-4 floor avoids dividing by zero when the block is
            // struck right at the eye.
            double t = Mth.clamp(at.subtract(eye).dot(dir) / Math.max(1e-4, dir.lengthSqr()), 0, 1);
            // Distance from the closest point on the line, widened by the entity's own width.
            if (eye.add(dir.scale(t)).distanceTo(at) > 2.6 + e.getBbWidth() * 0.5) continue;
            e.hurt(burn(level, by), 32f);
            // Lift is 0.5 plus 1.5 times the upward part of the look; looking down adds nothing.
            e.setDeltaMovement(e.getDeltaMovement().add(look.x * 2.2, 0.5 + Math.max(0, look.y) * 1.5, look.z * 2.2));
            e.syncVelocity = true;
            BossFx.impact(level, 6, at, 0.9f);
        }

        if (!onBlock) {
            BossFx.flare(level, 6, to, 2.0f);
            return;
        }
        crater(level, by, hit.getBlockPos(), to, 3.7f);
    }

    /** Caves in a rough ball of ground around the struck block and burns and throws back what stands nearby. */
    private static void crater(ServerLevel level, ServerPlayer by, BlockPos at, Vec3 struck, float radius) {
        BossFx.impact(level, 6, struck, 2.6f);
        BossFx.flare(level, 6, struck, 3.2f);
        BossFx.ring(level, 6, struck, 0.8, 0.9, 22, 0.8f);
        BossFx.ring(level, 6, struck, 0.4, 0.55, 30, 0.4f);
        cracks(level, struck, 9, radius * 2.4f, level.getRandom().nextFloat() * Mth.TWO_PI);
        BossFx.shake(level, struck, 40.0, 1.1f);
        level.playSound(null, struck.x, struck.y, struck.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 3.0f, 0.6f);
        level.playSound(null, struck.x, struck.y, struck.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.PLAYERS, 1.6f, 1.4f);

        // A slightly flattened, ragged ball; up to 14 of its blocks are thrown out as falling blocks.
        int r = Mth.ceil(radius);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int spalled = 0;
        for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++) {
            double d = Math.sqrt(x * x + y * y * 1.3 + z * z) + level.getRandom().nextFloat() * 0.8;
            if (d > radius) continue;
            pos.set(at.getX() + x, at.getY() + y, at.getZ() + z);
            // About one block in nine is thrown, counted only when smash really breaks it, until
            // 14 have been thrown.
            boolean hot = spalled < 14 && level.getRandom().nextInt(9) == 0;
            if (!smash(level, pos, hot, struck)) continue;
            if (hot) spalled++;
            if (level.getRandom().nextInt(6) == 0) dust(level, Vec3.atCenterOf(pos), 0.6f);
        }

        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(struck, struck).inflate(radius + 3), entity -> prey(by, entity))) {
            double dd = e.position().distanceTo(struck);
            if (dd > radius + 3) continue;
            // Damage runs from 30 at the struck point to 16.5 at radius + 3, which is 6.7 blocks
            // for the Dragon Fist.
            e.hurt(burn(level, by), (float) (30.0 * (1 - 0.45 * dd / (radius + 3))));
            Vec3 away = e.position().subtract(struck);
            away = away.lengthSqr() < 1e-4 ? new Vec3(0, 1, 0) : away.normalize();
            e.setDeltaMovement(e.getDeltaMovement().add(away.x * 1.8, 0.8, away.z * 1.8));
            e.syncVelocity = true;
        }
    }

    /**
     * Breaks one block unless it is air, a liquid, unbreakable, blast-proof, a block entity, a portal or one of the
     * kingdom's pillars on Neptune.
     *
     * @return whether the block actually went.
     */
    public static boolean smash(ServerLevel level, BlockPos pos, boolean spare, Vec3 struck) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || state.getBlock() instanceof net.minecraft.world.level.block.LiquidBlock) return false;
        // A negative destroy speed marks an unbreakable block.
        if (state.getDestroySpeed(level, pos) < 0 || state.hasBlockEntity()
                || state.getBlock().getExplosionResistance() >= 1200) return false;
        // The name test also catches portal blocks that are not in the portal tag.
        if (state.is(net.minecraft.tags.BlockTags.PORTALS)
                || net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock())
                        .getPath().contains("portal")) return false;

        if (level.dimension() == com.torrolor.saga.cosmos.Cosmos.NEPTUNE
                && com.torrolor.saga.sivaros.SivarosKingdom.isPillar(pos)) {
            return false; // the kingdom's pillars stay standing
        }

        // A thrown block becomes a falling block shot outward from the blast, dropping nothing; the rest are
        // replaced by whatever fluid they held.
        if (spare) {
            // FallingBlockEntity.fall itself swaps the block for its fluid and adds the entity, so
            // both branches leave the same thing behind.
            FallingBlockEntity fall = FallingBlockEntity.fall(level, pos.immutable(), state);
            fall.disableDrop();
            Vec3 from = Vec3.atCenterOf(pos).subtract(struck);
            from = from.lengthSqr() < 1e-4 ? new Vec3(0, 1, 0) : from.normalize();
            fall.setDeltaMovement(from.x * 0.6 + (level.getRandom().nextDouble() - 0.5) * 0.3,
                    0.7 + level.getRandom().nextDouble() * 0.6,
                    from.z * 0.6 + (level.getRandom().nextDouble() - 0.5) * 0.3);
            fall.syncVelocity = true;
        } else {
            // Flag 3 updates neighbours and sends the change to clients.
            level.setBlock(pos, state.getFluidState().createLegacyBlock(), 3);
        }
        return true;
    }

    /* ---------------------------------------------------------------- Fist Split */

    private static final class Rift {
        final ServerLevel level;
        final UUID who;
        final Vec3 origin, dir;
        /**
         * at is the distance travelled along dir, and the first cell lies 1.5 blocks ahead of the
         * start. last stays null until the first cell is placed, and baseY follows the surface
         * from cell to cell.
         */
        double baseY, at = 1.5;
        Vec3 last;
        /**
         * Ids of entities this rift has already hit.
         */
        final Set<Integer> hit = new HashSet<>();

        Rift(ServerLevel level, UUID who, Vec3 origin, Vec3 dir, double baseY) {
            this.level = level; this.who = who; this.origin = origin; this.dir = dir; this.baseY = baseY;
        }
    }

    private static final List<Rift> RIFTS = new ArrayList<>();
    /**
     * Two steps per tick, so the 32-block run takes about 16 ticks.
     */
    private static final double RIFT_LEN = 32, RIFT_STEP = 1.0;

    /** Fist Split: starts a rift racing along the ground in the flat look direction. */
    private static void split(ServerLevel level, ServerPlayer player) {
        Vec3 look = player.getLookAngle().multiply(1, 0, 1);
        Vec3 dir = look.lengthSqr() < 1e-4 ? Vec3.directionFromRotation(0, player.getYRot()) : look.normalize();
        Vec3 at = player.position();
        RIFTS.add(new Rift(level, player.getUUID(), at, dir, at.y));

        // The driving blow, just ahead of his boots.
        BossFx.impact(level, 6, at.add(dir.scale(1.2)).add(0, 0.1, 0), 1.6f);
        BossFx.flare(level, 6, at.add(dir.scale(0.8)).add(0, 0.8, 0), 2.0f);
        BossFx.shake(level, at, 36.0, 1.0f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 2.2f, 0.5f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.2f, 0.7f);
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        if (RIFTS.isEmpty()) return;
        for (Iterator<Rift> it = RIFTS.iterator(); it.hasNext(); ) {
            Rift rift = it.next();
            // The owner is looked up every tick; prey and damage credit both use this player.
            ServerPlayer player = rift.level.getServer().getPlayerList().getPlayer(rift.who);
            // Drop rifts whose owner is gone or in another level, and those that have finished.
            if (player == null || player.level() != rift.level || !rift(rift, player)) it.remove();
        }
    }

    /** Advances the rift two cells, breaking a trench across it. @return whether the rift goes on. */
    private static boolean rift(Rift rift, ServerPlayer player) {
        ServerLevel level = rift.level;
        BlockPos.MutableBlockPos outline = new BlockPos.MutableBlockPos();

        for (int step = 0; step < 2; step++) {
            if (rift.at > RIFT_LEN) return false;
            Vec3 cell = rift.origin.add(rift.dir.scale(rift.at));

            // The surface near the rift's height: a solid block with open space above. The first cell searches deeper.
            int top = Integer.MIN_VALUE;
            // The first cell searches 48 blocks down, so a split started high above the ground
            // still finds it. After that each cell may climb 5 or drop 8 from the last.
            int below = rift.last == null ? 48 : 8;
            for (int dy = 5; dy >= -below; dy--) {
                outline.set(cell.x, Math.floor(rift.baseY) + dy, cell.z);
                BlockState state = level.getBlockState(outline);
                if (!state.isAir() && !state.getCollisionShape(level, outline).isEmpty()) {
                    if (level.getBlockState(outline.above()).getCollisionShape(level, outline.above()).isEmpty()) {
                        top = outline.getY(); break;
                    }
                }
            }
            if (top == Integer.MIN_VALUE) return false; // the line ran out of ground
            // The next cell searches around this new surface, so the rift follows slopes.
            rift.baseY = top + 1;

            float t = (float) (rift.at / RIFT_LEN);
            // Depth grows along the run: halfway, t is 0.5 and height is 4.
            int height = 3 + (int)(t * 3);            // 3..6
            // Width grows from 0.9 to 1.6 over the first six blocks; at the first cell, 1.5 out,
            // it is about 1.08.
            double span = 0.9 + 0.7 * Math.min(1.0, rift.at / 6.0);
            Vec3 perp = new Vec3(-rift.dir.z, 0, rift.dir.x);

            // A trench across the line, deepest at the middle.
            for (double p = -span; p <= span + 1e-3; p += 0.5) {
                // Columns sit every 0.5 across, and the 1e-3 lets the far edge count despite
                // rounding. A span of 1.6 gives seven columns.
                Vec3 spot = cell.add(perp.scale(p));
                // Depth drops by 1.2 per block off the centre line: height 4 at 1.4 off gives 3.
                // Breaking runs from one block above the surface down to h below it, and only
                // surface blocks may be thrown, one in seven.
                int h = height - (int)(Math.abs(p) * 1.2);
                for (int y = 1; y >= -h; y--) {
                    outline.set(spot.x, top + y, spot.z);
                    boolean floor = y == 0;
                    // The blast point sits 2 below the column, so thrown blocks fly mostly upward.
                    smash(level, outline, floor && level.getRandom().nextInt(7) == 0, spot.add(0, -2, 0));
                }
            }

            Vec3 sealed = new Vec3(cell.x, top + 1.02, cell.z);
            if (rift.last != null) BossFx.crack(level, 6, rift.last, sealed, 0.55f, 70);
            rift.last = sealed;
            dust(level, sealed, 1.3f);

            if ((int)(rift.at * 2) % 6 == 3) {
                BossFx.impact(level, 6, sealed, 1.1f);
                BossFx.flare(level, 6, sealed.add(0, 0.5, 0), 1.2f);
                level.playSound(null, sealed.x, sealed.y, sealed.z,
                        net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), net.minecraft.sounds.SoundSource.PLAYERS,
                        1.4f, 0.7f + t * 0.4f);
            }

            // Each creature is hit once per rift.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new net.minecraft.world.phys.AABB(sealed, sealed).inflate(span + 1.8, 3, span + 1.8),
                    entity -> prey(player, entity))) {
                // add returns false for an id already in the set.
                if (!rift.hit.add(e.getId())) continue;
                e.hurt(burn(level, player), 34f);
                e.setDeltaMovement(e.getDeltaMovement().add(rift.dir.x * 0.4, 1.25, rift.dir.z * 0.4));
                e.syncVelocity = true;
                BossFx.impact(level, 6, e.position().add(0, 0.6, 0), 0.8f);
            }
            rift.at += RIFT_STEP;
        }

        if (rift.at > RIFT_LEN) {
            // A final burst at the end of the rift.
            BossFx.impact(level, 6, rift.last, 2.0f);
            BossFx.ring(level, 6, rift.last, 0.5, 0.6, 20, 0.5f);
            BossFx.shake(level, rift.last, 30.0, 0.7f);
            return false;
        }
        return true;
    }

    /* ---------------------------------------------------------------- Titan Fist */

    /** Titan Fist: a pillar of light and a quake that burns and hurls every foe within 22 blocks. */
    private static void titan(ServerLevel level, ServerPlayer player) {
        Vec3 at = player.position().add(0, 0.05, 0);
        Vec3 held = player.position().add(0, 1, 0);

        // The column of light, the slam it falls with, and the quake it leaves.
        double radius = 22;
        BossFx.pillar(level, 6, at, 34, 3.2f, 40);
        BossFx.impact(level, 6, held, 4.5f);
        BossFx.flare(level, 6, held, 6.0f);
        for (int i = 0; i < 5; i++) BossFx.ring(level, 6, at, 0.8 + i * 0.7, 1.1 + i * 0.3, 24 + i * 6, 1.4f - i * 0.2f);
        cracks(level, at, 18, 18f, level.getRandom().nextFloat() * Mth.TWO_PI);
        for (int i = 0; i < 6; i++) {
            // Six strikes 60° apart, each turned by up to 0.5 rad, 9 blocks out.
            float a = (float) i * Mth.TWO_PI / 6 + level.getRandom().nextFloat() * 0.5f;
            BossFx.strike(level, 7, at.add(Mth.cos(a) * 9, 0, Mth.sin(a) * 9), 30, 1.0f);
        }

        BossFx.aura(level, player, 0, 1.0f, 40);
        BossFx.shake(level, held, 64.0, 2.0f);
        dust(level, at, 6f);
        level.playSound(null, held.x, held.y, held.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 3.0f, 0.6f);
        level.playSound(null, held.x, held.y, held.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 3.0f, 0.5f);
        level.playSound(null, held.x, held.y, held.z, SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 1.6f, 0.7f);

        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(held, held).inflate(radius, 12, radius), entity -> prey(player, entity))) {
            double d = e.position().distanceTo(held);
            // The box is 22 wide but only 12 high; this trims it to a sphere.
            if (d > radius) continue;
            // Damage runs from 60 at the centre to 33 at 22 blocks.
            e.hurt(burn(level, player), (float) (60.0 * (1 - 0.45 * d / radius)));
            Vec3 away = e.position().subtract(held).multiply(1, 0, 1);
            away = away.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : away.normalize();
            // Falloff goes from 1 to 0.5, so the horizontal push drops from 3.0 to 1.5 and the
            // lift from 1.4 to 0.85.
            double falloff = 1 - 0.5 * d / radius;
            e.setDeltaMovement(e.getDeltaMovement().add(away.x * 3.0 * falloff, 1.1 * falloff + 0.3, away.z * 3.0 * falloff));
            e.syncVelocity = true;
            BossFx.impact(level, 6, e.position().add(0, e.getBbHeight() * 0.5, 0), 0.9f);
        }
    }

    /** Kicks up particles of the block under {@code at}, scaled by {@code power}. */
    private static void dust(ServerLevel level, Vec3 at, float power) {
        // Samples the block half a block below at, the one it stands on.
        BlockState state = level.getBlockState(BlockPos.containing(at.x, at.y - 0.5, at.z));
        if (state.isAir()) return;
        // Power 1 sends 20 particles spread 0.6 sideways; air below means no dust.
        level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                net.minecraft.core.particles.ParticleTypes.BLOCK, state), at.x, at.y + 0.1, at.z,
                (int)(20f * power), power * 0.6, 0.05, power * 0.6, 0.18);
    }
}
