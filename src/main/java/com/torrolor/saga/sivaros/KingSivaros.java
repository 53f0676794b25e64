/*
 * A boss mob whose behaviour runs entirely inside aiStep, steered by a synced byte mode: outside
 * FIGHT it freezes in place, and in FIGHT it picks a target, ticks four cooldowns and then runs at
 * most one action per tick in a fixed priority (health-threshold summons, blink, mirror images,
 * lance, then melee or chasing). The lance is split over several ticks: lance() stores the
 * endpoints and a countdown, and fight() hands each later tick to lanceTick() until it fires. A
 * synced CAST counter feeds the client-side casting curve, and the boss bar is refreshed every
 * server tick and cleared on death or removal. Damage is refused unless fighting, except for
 * sources that bypass invulnerability.
 */
package com.torrolor.saga.sivaros;

import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.entity.AosoBoss;
import net.minecraft.world.item.component.SwingAnimation;
import com.torrolor.saga.entity.AosoBossBar;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** 茜瓦洛王 Boss。
 *  姿态由 MODE（DataParameter 同步）决定：PASSIVE / SEATED / DOWN / FIGHT。
 *  SEATED 时无重力；只有 FIGHT 时才战斗，其余姿态停住不动。
 *
 *  AI：不注册 goal，全部逻辑在 {@link #aiStep()} 里直接做。 */
public class KingSivaros extends AosoBoss {

    /**
     * Values stored in MODE; setMode drops the target and the path for every value except FIGHT.
     */
    public static final byte PASSIVE = 0;
    public static final byte SEATED = 1;
    public static final byte DOWN = 2;
    public static final byte FIGHT = 3;

    /**
     * Synced so the client-side branch of aiStep (mist particles) and isNoGravity see the same
     * mode as the server.
     */
    private static final EntityDataAccessor<Byte> MODE =
            SynchedEntityData.defineId(KingSivaros.class, EntityDataSerializers.BYTE);
    /**
     * Actions set this to 20 and aiStep lowers it by one per server tick, whatever the mode, so
     * the animation always runs to its end.
     */
    private static final EntityDataAccessor<Integer> CAST =
            SynchedEntityData.defineId(KingSivaros.class, EntityDataSerializers.INT);

    public static final float HEALTH = 380f;
    public static final int DEATH_TICKS = 120;

    /**
     * The bar is shown only while update() gets true, that is while fighting and alive; die and
     * remove clear it, and stopSeenByPlayer drops single players.
     */
    private final AosoBossBar bar =
            new AosoBossBar(this, BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.NOTCHED_10, true, false, 64d);

    /**
     * Cooldowns count fight ticks and only drop once fight() gets past the lance branch with a
     * target, so the first lance needs 60 such ticks, images 160 and blink 120; swingCd starts at
     * 0, so melee is ready at once; summoned counts summon waves, 0 to 2.
     */
    private int lanceCd = 60, imageCd = 160, blinkCd = 120, swingCd, summoned;
    /** 长枪：起终点 + tick 倒数。 */
    private @Nullable Vec3 lanceFrom, lanceTo;
    /**
     * While above zero a lance is charging, and fight() skips all other logic, including cooldown
     * countdowns.
     */
    private int lanceT;

    public KingSivaros(EntityType<? extends KingSivaros> type, Level level) {
        super(type, level);
        // Together with removeWhenFarAway returning false, this keeps the boss from despawning.
        setPersistenceRequired();
        xpReward = 120;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, HEALTH)
                .add(Attributes.MOVEMENT_SPEED, 0.32)
                .add(Attributes.ATTACK_DAMAGE, 12)
                .add(Attributes.ARMOR, 10)
                .add(Attributes.FOLLOW_RANGE, 48)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.7);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(MODE, PASSIVE);
        builder.define(CAST, 0);
    }

    public static KingSivaros make(ServerLevel level, Vec3 pos, float yaw) {
        // Builds and places the entity but does not add it to the level; the caller must do that.
        KingSivaros k = new KingSivaros(Sivaros.KING.get(), level);
        k.snapTo(pos.x, pos.y, pos.z, yaw, 0f);
        k.setYHeadRot(yaw);
        k.yBodyRotO = yaw;
        // Setting both the old and the current body yaw stops a turning animation on the first
        // rendered frame.
        k.yBodyRot = yaw;
        // 主手一把钻石剑，不掉落。
        k.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
        k.setDropChance(EquipmentSlot.MAINHAND, 0f);
        return k;
    }

    public byte mode() {
        return entityData.get(MODE);
    }

    public void setMode(byte m) {
        entityData.set(MODE, m);
        // Entering FIGHT leaves the target unset; fight() picks one on its first tick.
        if (m != FIGHT) {
            setTarget(null);
            getNavigation().stop();
        }
    }

    public boolean fighting() {
        return mode() == FIGHT;
    }

    public boolean seated() {
        return mode() == SEATED;
    }

    /** 施法动画进度：0 没施法，否则在 20 tick 内按正弦起落。 */
    public float casting(float partialTick) {
        int c = entityData.get(CAST);
        if (c <= 0) {
            return 0f;
        }
        float full = 20f;
        // Example: CAST 20 at partialTick 0 gives p = 0 and result 0; CAST 10 gives p = 0.5 and
        // the peak sin(π/2) = 1; CAST 1 with partialTick 1 gives p = 1 and 0 again.
        float p = Mth.clamp((full - c + partialTick) / full, 0f, 1f);
        return Mth.sin(p * Mth.PI);
    }

    public void say(String key, Object... args) {
        if (!(level() instanceof ServerLevel server)) {
            return;
        }
        Component c = Component.translatable("aoso.gandi.says",
                Component.translatable("entity.aoso.king_sivaros").withStyle(ChatFormatting.BLUE),
                Component.translatable(key, args).withStyle(ChatFormatting.WHITE));
        // Only players within 64 blocks get the line; squared distance is compared with 4096.
        for (ServerPlayer sp : server.players()) {
            if (sp.distanceToSqr(this) < 64 * 64d) {
                sp.sendSystemMessage(c);
            }
        }
    }

    @Override
    protected String cinematic() {
        return "sivaros";
    }

    @Override
    protected int introTicks() {
        return 1;
    }

    @Override
    protected int deathTicks() {
        return DEATH_TICKS;
    }

    @Override
    public double audienceRadius() {
        return 72;
    }

    @Override
    protected void registerGoals() {
        // Goals 全自管。
    }

    @Override
    public boolean isNoGravity() {
        // With zero vertical motion set in aiStep, a seated king holds its height, even in
        // mid-air.
        return seated() || super.isNoGravity();
    }

    // ---------- AI ----------

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide()) {
            // The client only draws mist on about one tick in three; all game logic below is
            // server-side.
            if (fighting() && random.nextInt(3) == 0) {
                level().addParticle(SivarosBuilder.MIST,
                        getRandomX(0.6), getY() + 1.7 + random.nextDouble() * 0.3,
                        getRandomZ(0.6), 0, 0.02, 0);
            }
            return;
        }
        int cast = entityData.get(CAST);
        if (cast > 0) {
            entityData.set(CAST, cast - 1);
        }
        bar.setProgress(getHealth() / getMaxHealth());
        bar.update(fighting() && isAlive());

        // A fighting boss that is dying or reeling skips fight() and also the freeze branch below,
        // so its current motion is left alone.
        if (fighting() && !isDeadOrDying() && !reeling()) {
            fight();
            return;
        }
        // 非战斗：停止水平移动，就座时竖直方向也停住。
        if (mode() != FIGHT) {
            // Horizontal motion is zeroed every tick; vertical motion is kept, so a non-seated
            // king still falls.
            setDeltaMovement(0, seated() ? 0 : getDeltaMovement().y, 0);
            getNavigation().stop();
        }
    }

    private void fight() {
        LivingEntity target = getTarget();
        // A target is dropped if dead, a spectator or a creative player who is not a hero, and
        // every 40th tick it is re-picked anyway; pick() excludes every creative player, so a
        // creative hero loses the target at the next re-pick.
        if (target == null || !target.isAlive()
                || (target instanceof Player p && (p.isSpectator()
                        || p.getAbilities().instabuild && !SivarosEvent.isHero(p)))
                || tickCount % 40 == 0) {
            target = pick();
            setTarget(target);
        }
        // A charging lance fires even if the target is lost, since this runs before the null
        // check.
        if (lanceT > 0) {
            lanceTick();
            return;
        }
        if (target == null) {
            return;
        }

        double d = distanceTo(target);
        getLookControl().setLookAt(target, 30f, 30f);
        if (lanceCd > 0) {
            lanceCd--;
        }
        if (imageCd > 0) {
            imageCd--;
        }
        if (blinkCd > 0) {
            blinkCd--;
        }
        if (swingCd > 0) {
            swingCd--;
        }

        float hp = getHealth() / getMaxHealth();
        // With 380 health the first wave triggers below 254.6 and the second below 129.2; the
        // return limits it to one wave per tick, so a single hit from full to below 0.34 gives the
        // first wave now and the second on the next tick.
        if (summoned == 0 && hp < 0.67f || summoned == 1 && hp < 0.34f) {
            summoned++;
            summon(target);
            return;
        }
        // Blink closes distances over 14 blocks, and when ready also fires on a 1-in-200 chance
        // per tick at any range.
        if (blinkCd == 0 && (d > 14 || random.nextInt(200) == 0)) {
            blink(target);
            return;
        }
        if (imageCd == 0) {
            images(target);
            return;
        }
        // The lance needs more than 4 blocks of distance, so at close range the king falls through
        // to melee or chasing.
        if (lanceCd == 0 && d > 4) {
            lance(target);
            return;
        }
        if (d < 3.4d) {
            getNavigation().stop();
            if (swingCd == 0) {
                faceNow(target);
                swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
                strike(target, 1f, 0.8f);
                // Melee repeats at most every 18 fight ticks; blink sets this to 6 for a quick
                // follow-up.
                swingCd = 18;
            }
        } else {
            getNavigation().moveTo(target, 1.15d);
        }
    }

    /** 仇恨：48 格内最近的非旁观、非创造玩家，或 role 7 且 pose 0 的村民；英雄的距离按一半算。 */
    private @Nullable LivingEntity pick() {
        LivingEntity best = null;
        // Starting at 48 squared keeps only candidates inside that radius; the box is a cube, so
        // corners are cut off here.
        double bd = 48d * 48d;
        for (LivingEntity l : level().getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(48d),
                t -> t.isAlive() && t != this && ((t instanceof Player p && !p.isSpectator()
                        && !p.getAbilities().instabuild)
                        || t instanceof SivarosFolk f && f.role() == SivarosFolk.OZMAK && f.pose() == 0))) {
            // Heroes count half their squared distance: a hero 40 blocks away scores 800 and beats
            // a non-hero 29 blocks away, who scores 841.
            double s = distanceToSqr(l) * (l instanceof Player pp && SivarosEvent.isHero(pp) ? 0.5d : 1d);
            if (s < bd) {
                bd = s;
                best = l;
            }
        }
        return best;
    }

    private void lance(LivingEntity target) {
        Vec3 from = position().add(0, 1.4d, 0);
        // Direction is frozen at cast time, from 1.4 above the king's feet toward 1.0 above the
        // target's feet, and the line always runs 36 blocks, so a target can step out during the
        // charge.
        Vec3 dir = target.position().add(0, 1.0d, 0).subtract(from).normalize();
        lanceFrom = from;
        lanceTo = from.add(dir.scale(36d));
        // lanceTick lowers this before checking it, so 15 ticks show charge particles and the 16th
        // fires.
        lanceT = 16;
        // Lance cooldown is 70 to 99 ticks.
        lanceCd = 70 + random.nextInt(30);
        entityData.set(CAST, 20);
        faceNow(target);
        getNavigation().stop();
        playSound(SoundEvents.BEACON_ACTIVATE, 1.5f, 1.8f);
    }

    private void lanceTick() {
        if (!(level() instanceof ServerLevel sl) || lanceFrom == null || lanceTo == null) {
            // Resetting the countdown keeps fight() from handing every tick to a lance that cannot
            // finish.
            lanceT = 0;
            return;
        }
        lanceT--;
        Vec3 a = lanceFrom, b = lanceTo;
        if (lanceT > 0) {
            // 蓄力：沿线随机散光。
            for (int i = 0; i < 18; i++) {
                Vec3 p = a.lerp(b, random.nextDouble());
                sl.sendParticles(SivarosBuilder.MIST, p.x, p.y, p.z, 1, 0.05, 0.05, 0.05, 0);
            }
            return;
        }
        // 发射：贯穿判定 + 电火光。
        for (int i = 0; i <= 60; i++) {
            Vec3 p = a.lerp(b, i / 60d);
            sl.sendParticles(ParticleTypes.END_ROD, p.x, p.y, p.z, 2, 0.08, 0.08, 0.08, 0.02);
            if (i % 6 == 0) {
                sl.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, -1), p.x, p.y, p.z, 1, 0, 0, 0, 0);
            }
        }
        sl.playSound(null, getX(), getY(), getZ(), SoundEvents.TRIDENT_THUNDER.value(),
                SoundSource.HOSTILE, 1.6f, 1.6f);
        // The box is only a coarse pre-filter; the exact hit test below measures distance to the
        // segment. Enemy folk are skipped, matching isAlliedTo.
        AABB box = new AABB(a, b).inflate(1.5d);
        for (LivingEntity t : sl.getEntitiesOfClass(LivingEntity.class, box,
                t -> t != this && t.isAlive() && !(t instanceof SivarosFolk f && f.enemy()))) {
            // 身体中点离线段最近距离 < 1.4 算命中。
            Vec3 tp = t.position().add(0, t.getBbHeight() * 0.5d, 0);
            Vec3 ab = b.subtract(a);
            // Projects the body centre onto the beam and clamps it to the segment, so a target
            // behind the king is measured from the start point.
            double tt = Mth.clamp(tp.subtract(a).dot(ab) / ab.lengthSqr(), 0d, 1d);
            if (a.add(ab.scale(tt)).distanceTo(tp) < 1.4d) {
                // Each hit deals a fixed 14 indirect magic damage, no matter how far along the
                // beam the target stands.
                t.hurt(damageSources().indirectMagic(this, this), 14f);
                Dmg.knockback(t, 0.6d, -ab.normalize().x, -ab.normalize().z);
            }
        }
        // Clearing the endpoints ends the lance; lanceT is already 0 here.
        lanceFrom = null;
        lanceTo = null;
    }

    /** 幻影：在身周召 3 个镜影。 */
    private void images(LivingEntity target) {
        if (!(level() instanceof ServerLevel sl)) {
            return;
        }
        // Image cooldown is 300 to 379 ticks.
        imageCd = 300 + random.nextInt(80);
        entityData.set(CAST, 20);
        playSound(SoundEvents.ILLUSIONER_MIRROR_MOVE, 2f, 0.9f);
        for (int i = 0; i < 3; i++) {
            // Three images 120° apart, 3 blocks out; offset (-sin, cos) of the yaw is the facing
            // direction, so the first stands straight ahead.
            float a = (getYRot() + 120 * i) * Mth.DEG_TO_RAD;
            Vec3 p = position().add(-Mth.sin(a) * 3d, 0, Mth.cos(a) * 3d);
            SivarosFolk f = SivarosFolk.make(sl, SivarosFolk.IMAGE, 0, p, getYRot());
            f.setAngry(true);
            f.setTarget(target);
            sl.addFreshEntity(f);
            sl.sendParticles(SivarosBuilder.MIST, p.x, p.y + 1, p.z, 24, 0.3, 0.6, 0.3, 0.02);
        }
    }

    private void blink(LivingEntity target) {
        if (!(level() instanceof ServerLevel sl)) {
            return;
        }
        blinkCd = 140 + random.nextInt(80);
        // 闪到目标背后 3 格。
        Vec3 tp = target.position().subtract(target.getLookAngle().multiply(3, 0, 3));
        sl.sendParticles(SivarosBuilder.SMOKE, getX(), getY() + 1, getZ(), 30, 0.3, 0.7, 0.3, 0.02);
        teleportTo(tp.x, target.getY(), tp.z);
        sl.sendParticles(SivarosBuilder.MIST, tp.x, target.getY() + 1, tp.z, 30, 0.3, 0.7, 0.3, 0.02);
        sl.playSound(null, tp.x, target.getY(), tp.z, SoundEvents.ILLUSIONER_MIRROR_MOVE,
                SoundSource.HOSTILE, 1.5f, 1.3f);
        faceNow(target);
        swingCd = 6;
    }

    private void summon(LivingEntity target) {
        if (!(level() instanceof ServerLevel sl)) {
            return;
        }
        entityData.set(CAST, 20);
        say("aoso.sivaros.king.summon");
        for (int i = 0; i < 3; i++) {
            // Guards stand 4 blocks out at 90°, 180° and 270° from the king's facing, so none is
            // placed directly ahead.
            float a = (getYRot() + 90 + 90 * i) * Mth.DEG_TO_RAD;
            Vec3 p = position().add(-Mth.sin(a) * 4d, 0, Mth.cos(a) * 4d);
            // 各召一个帮手，变体按序号 i。
            SivarosFolk h = SivarosFolk.make(sl, SivarosFolk.GUARD, i, p, getYRot());
            h.setAngry(true);
            h.setTarget(target);
            sl.addFreshEntity(h);
            sl.sendParticles(SivarosBuilder.MIST, p.x, p.y + 1, p.z, 30, 0.3, 0.7, 0.3, 0.02);
        }
        playSound(SoundEvents.EVOKER_PREPARE_SUMMON, 2f, 1.1f);
    }

    // ---------- Hook ----------

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (level().isClientSide()) {
            return false;
        }
        // Invulnerability-bypassing damage passes even outside FIGHT; other damage is refused
        // unless fighting.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return super.hurtServer(level, source, amount);
        }
        if (!fighting()) {
            return false;
        }
        // 攻击者带 WRATH 效果时伤害 +25%。
        if (source.getEntity() instanceof LivingEntity l && l.hasEffect(Sivaros.WRATH)) {
            // Example: a 10-point hit from a WRATH-affected attacker becomes 12.5.
            amount *= 1.25f;
        }
        return super.hurtServer(level, source, amount);
    }

    @Override
    public void die(DamageSource source) {
        // The bar is cleared before the superclass death handling runs.
        bar.clear();
        super.die(source);
    }

    @Override
    protected void deathTick(int life) {
        setDeltaMovement(Vec3.ZERO);
        // Smoke puffs every third tick once life passes 40, with sounds at 30 and 70.
        if (level() instanceof ServerLevel sl && life > 40 && life % 3 == 0) {
            sl.sendParticles(SivarosBuilder.SMOKE, getX(), getY() + 1, getZ(), 6, 0.3, 0.8, 0.3, 0.01);
        }
        if (life == 30) {
            playSound(SoundEvents.WITCH_CELEBRATE, 2f, 0.6f);
        }
        if (life == 70) {
            playSound(SoundEvents.ILLUSIONER_MIRROR_MOVE, 2f, 0.6f);
        }
    }

    @Override
    protected void deathEnded(ServerLevel sl) {
        sl.sendParticles(SivarosBuilder.SMOKE, getX(), getY() + 1, getZ(), 80, 0.5, 1.0, 0.5, 0.03);
        // Final burst of smoke, then the event is told the king is gone.
        SivarosEvent.kingGone(sl, this);
    }

    @Override
    protected Vec3 deathCineFacing() {
        // A point 10 blocks ahead along the body yaw, at pitch 0.
        return position().add(Vec3.directionFromRotation(0, yBodyRot).scale(10));
    }

    @Override
    protected void dropAllDeathLoot(ServerLevel sl, DamageSource source) {
        // 不掉落战利品。
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        // Removes only this player from the bar; the bar itself stays for others.
        bar.remove(player);
    }

    @Override
    public void remove(RemovalReason reason) {
        bar.clear();
        super.remove(reason);
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.PLAYER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        // Null here means no death sound; the ambient sound below is handled the same way.
        return null;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return null;
    }

    @Override
    public boolean shouldBeSaved() {
        // The king is not written when its chunk is saved.
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double d) {
        return false;
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // Enemy folk count as allies, the same group the lance filter spares.
        return (other instanceof SivarosFolk f && f.enemy()) || super.isAlliedTo(other);
    }

    @Override
    public boolean causeFallDamage(double d, float m, DamageSource s) {
        // Blink teleports to the target's height and seated kings hover, so fall damage is ignored
        // entirely.
        return false;
    }
}
