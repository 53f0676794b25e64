/*
 * Runs a pack-hunting hostile mob whose state is shared between nearby members of the same class.
 * On the server, a new target passes through setTarget into spotted, which gives idle packmates
 * within 40 blocks the same target and a shared strikeAt time; being hurt calls strikeNow, which
 * moves that time to now and may trigger a pack howl. A death makes each survivor within 24 blocks
 * adapt: a synced adaptation level drives attribute modifiers, and a short list of damage-type
 * keys cuts matching damage. On the client, tick eases animation values from the synced mode, and
 * entity events start the howl and adapt effects that the partial-tick getters expose for
 * rendering.
 */
package com.torrolor.saga.entity;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.registry.AosoSounds;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.illager.AbstractIllager;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Blood Wolf.
 *
 * <p>Behaviour:
 * <ul>
 *   <li><b>Pack telepathy</b> — one wolf catching a scent warns the whole pack within 40 blocks,
 *       which creep into strike range over a few seconds instead of materialising all at once.</li>
 *   <li><b>Adaptation</b> — each wolf that dies makes the survivors within 24 blocks faster,
 *       tougher and resistant to the exact thing that killed their brother. Saved per-wolf, so a
 *       single wolf remembers.</li>
 * </ul>
 */
public class BloodWolf extends Monster {

    /**
     * Values stored in DATA_MODE; the client tick eases stalk toward 1 only in MODE_STALK and hunt
     * toward 1 only in MODE_HUNT.
     */
    public static final byte MODE_IDLE = 0;
    public static final byte MODE_STALK = 1;
    public static final byte MODE_HUNT = 2;

    /**
     * MAX_ADAPTATION caps DATA_ADAPTATION both in adapt and on load; HOWL_TICKS is the client howl
     * animation length that getHowl counts down from.
     */
    public static final int MAX_ADAPTATION = 5;
    public static final int HOWL_TICKS = 44;

    /**
     * Entity event ids sent by howl and adapt and consumed in handleEntityEvent; any other id
     * falls through to super.
     */
    private static final byte EVENT_HOWL = 90;
    private static final byte EVENT_ADAPT = 91;

    /**
     * One modifier id shared by all three adaptation modifiers, so modify can remove the old
     * modifier on each attribute before adding the new one.
     */
    private static final Identifier ADAPTATION = Aoso.id("pack_adaptation");

    /**
     * BLOOD drips from the mouth in hunt mode; BLOOD_BIG is the larger burst used on kills and
     * adaptation.
     */
    private static final DustParticleOptions BLOOD =
            new DustParticleOptions(Nbt.rgb(new Vector3f(0.55f, 0.03f, 0.05f)), 1.0f);
    private static final DustParticleOptions BLOOD_BIG =
            new DustParticleOptions(Nbt.rgb(new Vector3f(0.6f, 0.02f, 0.04f)), 1.6f);

    /**
     * Synced to clients so rendering can read the mode and the adaptation level; both default to
     * zero in defineSynchedData.
     */
    private static final EntityDataAccessor<Byte> DATA_MODE =
            SynchedEntityData.defineId(BloodWolf.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> DATA_ADAPTATION =
            SynchedEntityData.defineId(BloodWolf.class, EntityDataSerializers.INT);

    /** Game time before which an alerted wolf prowls instead of committing. */
    long strikeAt;
    /** Fixed slot on a ring around the target once the pack commits. 0..7. */
    int packSlot;
    /**
     * Starts far in the past so the howl cooldown in strikeNow never blocks a wolf that has not
     * howled yet.
     */
    private long lastHowl = -10_000;
    /** Damage-type keys the pack learned the hard way. Most recent last, capped at 3. */
    private final Deque<String> adaptedTo = new ArrayDeque<>();
    /** Set while the pack itself is picking a target, so it doesn't immediately gossip. */
    private boolean quietTarget;

    /**
     * Client-only animation state; the O fields keep last tick's values so the getters can
     * interpolate by partial tick.
     */
    private float stalkO, stalk, huntO, hunt;
    /**
     * Counts down from HOWL_TICKS after a howl event and from 30 after an adapt event.
     */
    private int howlTicks;
    private int adaptFlash;

    public BloodWolf(EntityType<? extends BloodWolf> type, Level level) {
        super(type, level);
        this.xpReward = 12;
        // Random starting slot in 0..7, kept until assignSlots renumbers the pack.
        this.packSlot = this.random.nextInt(8);
    }

    /**
     * Base stats before adaptation; applyAdaptation adds its modifiers on top of these values.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 34.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.55)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.STEP_HEIGHT, 1.0)
                .add(Attributes.SAFE_FALL_DISTANCE, 6.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_MODE, MODE_IDLE);
        builder.define(DATA_ADAPTATION, 0);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new BloodWolfHuntGoal(this));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 16.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));

        // setAlertOthers makes the vanilla goal pass the attacker to nearby wolves as well, and
        // each of those targets also goes through the setTarget override.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
        // Players must be visible to be picked and are remembered for 300 ticks unseen; villagers
        // are picked without line of sight.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true)
                .setUnseenMemoryTicks(300));
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, AbstractVillager.class, false));
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, AbstractIllager.class, true));
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Witch.class, true));
    }

    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // Read before super.setTarget so the comparison below can detect a change of target.
        LivingEntity previous = getTarget();
        super.setTarget(target);
        // Only a new target alerts the pack. quietTarget suppresses gossip when the pack agrees
        // on a target among themselves.
        if (target != null && target != previous && !this.level().isClientSide() && !this.quietTarget) {
            spotted(target);
        }
    }

    /**
     * Alerts the pack: every wolf within 40 blocks that has no live target of its own takes this
     * target and waits for the shared strike time.
     */
    private void spotted(LivingEntity target) {
        long now = this.level().getGameTime();
        // Flanking means this target hurt this wolf within the last 40 ticks.
        boolean flanking = getLastHurtByMob() == target && this.tickCount - getLastHurtByMobTimestamp() < 40;
        // Hit one wolf and you've started something: the pack strikes immediately. Merely seen:
        // keep an already scheduled strike, or creep for a few seconds first.
        long at = flanking ? now
                : this.strikeAt > now ? this.strikeAt : now + 70 + this.random.nextInt(50);

        List<BloodWolf> pack = pack(40);
        for (BloodWolf wolf : pack) {
            // Packmates busy with another live target keep both that target and their strike time;
            // this wolf is always rescheduled.
            if (wolf != this && wolf.getTarget() != null && wolf.getTarget().isAlive()) continue;
            wolf.strikeAt = at;
            // huntQuietly stops each packmate's setTarget from calling spotted again, which would
            // otherwise recurse through the pack.
            if (wolf != this) wolf.huntQuietly(target);
        }
        // Slots are renumbered across the whole list, including wolves that kept their own
        // targets.
        assignSlots(pack);
        if (!flanking) {
            playSound(AosoSounds.BLOOD_WOLF_GROWL.get(), 1.3F, 0.9F + this.random.nextFloat() * 0.15F);
        }
    }

    /**
     * Breaks the stalk: every wolf in the pack without another live target turns on this target
     * now, and the wolf farthest from it howls, at most once every 240 ticks across the pack.
     */
    void strikeNow(LivingEntity target) {
        long now = this.level().getGameTime();
        List<BloodWolf> pack = pack(40);
        BloodWolf caller = null;
        // since ends as the most recent howl time of any wolf in range, so the 240-tick cooldown
        // is shared by the pack.
        long since = -10_000;
        for (BloodWolf wolf : pack) {
            since = Math.max(since, wolf.lastHowl);
            LivingEntity t = wolf.getTarget();
            // Wolves that are idle, already on this target, or holding a dead target join in; the
            // caller is picked only among them.
            if (t == null || t == target || !t.isAlive()) {
                if (t != target) wolf.huntQuietly(target);
                // min keeps any strike time that is already due and moves later ones to now.
                wolf.strikeAt = Math.min(wolf.strikeAt, now);
                if (caller == null || wolf.distanceToSqr(target) > caller.distanceToSqr(target)) {
                    caller = wolf;
                }
            }
        }
        assignSlots(pack);
        // Example: if the pack's latest howl was at 5000, a strike at 5200 stays silent (200 is
        // not over 240), while one at 5241 howls.
        if (caller != null && now - since > 240) caller.howl();
    }

    /** Locks onto a target the pack chose together, without re-gossiping about it. */
    void huntQuietly(LivingEntity target) {
        this.quietTarget = true;
        setTarget(target);
        this.quietTarget = false;
    }

    List<BloodWolf> pack(double range) {
        // Uses a box grown by range on every side, so it matches a cube rather than a sphere; the
        // caller is alive when it runs, so it is usually in the list itself.
        return this.level().getEntitiesOfClass(BloodWolf.class, getBoundingBox().inflate(range), LivingEntity::isAlive);
    }

    /** Hands out the eight ring slots in entity-id order, wrapping around. */
    private static void assignSlots(List<BloodWolf> pack) {
        // Sorts the caller's list in place; ordering by entity id gives the same slots no matter
        // which wolf runs the assignment.
        pack.sort(Comparator.comparingInt(Entity::getId));
        for (int i = 0; i < pack.size(); i++) pack.get(i).packSlot = i % 8;
    }

    private void howl() {
        this.lastHowl = this.level().getGameTime();
        this.level().broadcastEntityEvent(this, EVENT_HOWL);
        playSound(AosoSounds.BLOOD_WOLF_HOWL.get(), 4.0F, 0.95F + this.random.nextFloat() * 0.1F);
    }

    /**
     * instanceof also rejects null, so a damage source with no entity is never huntable.
     */
    static boolean huntable(@Nullable Entity entity) {
        return entity instanceof LivingEntity living && living.isAlive()
                && !(entity instanceof BloodWolf)
                && EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(entity);
    }

    @Override
    protected boolean considersEntityAsAlly(Entity entity) {
        // Marks every other blood wolf as an ally, on top of whatever the superclass already
        // counts.
        return entity instanceof BloodWolf || super.considersEntityAsAlly(entity);
    }

    // ── Pack adaptation ───────────────────────────────────────────────────────────────────

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Resistance scales the incoming amount before super, so the vanilla armour and damage
        // handling work on the reduced value.
        float resistance = resistanceTo(source);
        boolean hurt = super.hurtServer(level, source, amount * resistance);
        if (hurt && !this.level().isClientSide()) {
            // Crit particles appear only when at least one reduction factor applied.
            if (resistance < 0.99F && this.level() instanceof ServerLevel server) {
                server.sendParticles(ParticleTypes.CRIT, getX(), getY(0.6), getZ(), 6, 0.3, 0.3, 0.3, 0.1);
            }
            // A killing blow skips strikeNow, because die handles the pack's reaction instead.
            if (isAlive() && huntable(source.getEntity())) {
                strikeNow((LivingEntity) source.getEntity());
            }
        }
        return hurt;
    }

    private float resistanceTo(DamageSource source) {
        // Damage that bypasses invulnerability always lands in full, with no projectile, explosion
        // or learned reduction.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return 1.0F;
        float r = 1.0F;
        // Factors multiply: a projectile whose key was learned takes 0.45 × 0.7 = 0.315, so 10
        // damage becomes 3.15.
        if (source.is(DamageTypeTags.IS_PROJECTILE)) r *= 0.45F;
        if (source.is(DamageTypeTags.IS_EXPLOSION)) r *= 0.5F;
        if (this.adaptedTo.contains(key(source))) r *= 0.7F;
        return r;
    }

    private static String key(DamageSource source) {
        // Uses the registry key of the damage type when it has one, and falls back to its message
        // id otherwise.
        return source.typeHolder().unwrapKey()
                .map(k -> k.identifier().toString())
                .orElse(source.getMsgId());
    }

    @Override
    public void die(DamageSource source) {
        // super runs first; the wolf != this check still keeps the dying wolf from adapting to its
        // own death.
        super.die(source);
        if (!this.level().isClientSide()) {
            for (BloodWolf wolf : pack(24)) {
                if (wolf != this) wolf.adapt(source);
            }
        }
    }

    private void adapt(DamageSource source) {
        // Each packmate death in range adds one level, capped at MAX_ADAPTATION.
        this.entityData.set(DATA_ADAPTATION, Math.min(MAX_ADAPTATION, getAdaptation() + 1));
        String killer = key(source);
        // A key that is already known keeps its place; a new key goes last, and the oldest is
        // dropped once there are more than three.
        if (!this.adaptedTo.contains(killer)) {
            this.adaptedTo.addLast(killer);
            while (this.adaptedTo.size() > 3) this.adaptedTo.removeFirst();
        }
        applyAdaptation();
        heal(4.0F);
        this.level().broadcastEntityEvent(this, EVENT_ADAPT);
        playSound(AosoSounds.BLOOD_WOLF_ADAPT.get(), 1.4F, 0.85F + this.random.nextFloat() * 0.2F);
        // A packmate died and you're nearby: hunt whatever did it.
        if (huntable(source.getEntity()) && getTarget() != source.getEntity()) {
            huntQuietly((LivingEntity) source.getEntity());
            this.strikeAt = this.level().getGameTime();
        }
    }

    private void applyAdaptation() {
        int a = getAdaptation();
        // Example at level 3: speed gains 0.24 × base, so 0.30 becomes 0.372; attack damage goes 6
        // to 9 and armour 4 to 7.
        modify(Attributes.MOVEMENT_SPEED, 0.08 * a, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        modify(Attributes.ATTACK_DAMAGE, 1.0 * a, AttributeModifier.Operation.ADD_VALUE);
        modify(Attributes.ARMOR, 1.0 * a, AttributeModifier.Operation.ADD_VALUE);
    }

    private void modify(Holder<Attribute> attribute, double amount, AttributeModifier.Operation op) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance == null) return;
        // Removing the old modifier first keeps levels from stacking; at level zero no modifier is
        // left. Transient modifiers are not saved, so loading has to reapply them.
        instance.removeModifier(ADAPTATION);
        if (amount != 0) instance.addTransientModifier(new AttributeModifier(ADAPTATION, amount, op));
    }

    public int getAdaptation() {
        return this.entityData.get(DATA_ADAPTATION);
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        boolean hit = super.doHurtTarget(level, target);
        if (hit) playSound(AosoSounds.BLOOD_WOLF_BITE.get(), 1.0F, 0.9F + this.random.nextFloat() * 0.2F);
        return hit;
    }

    @Override
    public boolean killedEntity(ServerLevel level, LivingEntity victim, DamageSource source) {
        // Heals before super.killedEntity runs, and only on the server level passed in.
        heal(8.0F);
        level.sendParticles(BLOOD_BIG, victim.getX(), victim.getY(0.5), victim.getZ(), 30, 0.4, 0.4, 0.4, 0.0);
        return super.killedEntity(level, victim, source);
    }

    // ── Modes ─────────────────────────────────────────────────────────────────────────────

    /** Synced pack mode: MODE_IDLE, MODE_STALK or MODE_HUNT. */
    public byte getMode() {
        return this.entityData.get(DATA_MODE);
    }

    void setMode(byte mode) {
        this.entityData.set(DATA_MODE, mode);
    }

    // ── Save / load / tick ────────────────────────────────────────────────────────────────

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        // Nbt.write sits in finally, so whatever the tag holds is still written if the superclass
        // save throws.
        CompoundTag nbt = new CompoundTag();
        try {
            super.addAdditionalSaveData(output);
            nbt.putInt("Adaptation", getAdaptation());
            ListTag adapted = new ListTag();
            for (String key : this.adaptedTo) adapted.add(StringTag.valueOf(key));
            nbt.put("AdaptedTo", adapted);
            nbt.putInt("PackSlot", this.packSlot);
        } finally {
            Nbt.write(output, nbt);
        }
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        // The custom tag is read before super consumes the input.
        CompoundTag nbt = Nbt.read(input);
        super.readAdditionalSaveData(input);
        // Clamps saved values so a corrupted tag cannot push adaptation outside 0..MAX_ADAPTATION.
        this.entityData.set(DATA_ADAPTATION, Mth.clamp(nbt.getIntOr("Adaptation", 0), 0, MAX_ADAPTATION));
        this.adaptedTo.clear();
        ListTag adapted = nbt.getListOrEmpty("AdaptedTo");
        // Entries are appended in saved order, so oldest-first eviction in adapt carries on across
        // reloads.
        for (int i = 0; i < adapted.size(); i++) this.adaptedTo.addLast(adapted.getStringOr(i, ""));
        // The mask keeps the slot in 0..7: a saved 9 becomes 1 and -1 becomes 7.
        this.packSlot = nbt.getIntOr("PackSlot", 0) & 7;
        // Rebuilds the transient attribute modifiers from the restored level.
        applyAdaptation();
    }

    @Override
    public void tick() {
        super.tick();
        // The server stops here; everything below is client visuals.
        if (!this.level().isClientSide()) return;

        this.stalkO = this.stalk;
        this.huntO = this.hunt;
        byte mode = getMode();
        // Exponential easing: in stalk mode stalk rises 0, 0.15, 0.2775 and so on toward 1, and it
        // falls back the same way in other modes.
        this.stalk += ((mode == MODE_STALK ? 1.0F : 0.0F) - this.stalk) * 0.15F;
        this.hunt += ((mode == MODE_HUNT ? 1.0F : 0.0F) - this.hunt) * 0.2F;
        if (this.howlTicks > 0) this.howlTicks--;
        if (this.adaptFlash > 0) this.adaptFlash--;

        // Drips on about one client tick in seven while hunting.
        if (mode == MODE_HUNT && this.random.nextInt(7) == 0) {
            Vec3 mouth = mouth();
            this.level().addParticle(BLOOD, mouth.x, mouth.y, mouth.z, 0, -0.06, 0);
        }
    }

    private Vec3 mouth() {
        // Places the mouth 1.35 blocks ahead along the body yaw, and lowers it by up to 0.15 as
        // hunt rises.
        float yaw = this.yBodyRot * Mth.DEG_TO_RAD;
        return new Vec3(
                getX() - Mth.sin(yaw) * 1.35,
                getY() + 0.85 - 0.15 * this.hunt,
                getZ() + Mth.cos(yaw) * 1.35);
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == EVENT_HOWL) {
            this.howlTicks = HOWL_TICKS;
        } else if (id == EVENT_ADAPT) {
            this.adaptFlash = 30;
            for (int i = 0; i < 28; i++) {
                this.level().addParticle(BLOOD_BIG, getRandomX(0.7), getRandomY(), getRandomZ(0.7), 0, 0.04, 0);
            }
        } else {
            super.handleEntityEvent(id);
        }
    }

    public float getStalk(float partialTick) {
        return Mth.lerp(partialTick, this.stalkO, this.stalk);
    }

    public float getHunt(float partialTick) {
        return Mth.lerp(partialTick, this.huntO, this.hunt);
    }

    public float getHowl(float partialTick) {
        if (this.howlTicks <= 0) return 0;
        float t = this.howlTicks - partialTick;
        // Ramps in over the first 8 ticks and out over the last 10: t = 40 gives min(0.5, 4) =
        // 0.5, and t = 5 gives min(4.875, 0.5) = 0.5.
        return Mth.clamp(Math.min((HOWL_TICKS - t) / 8f, t / 10f), 0, 1);
    }

    /** Vein glow strength 0..1: a permanent trace that deepens with adaptation, flashing on change. */
    public float getVeinGlow(float partialTick) {
        // Example: adaptation 2 gives 2/5 × 0.85 = 0.34; a fresh flash adds up to 1, so the clamp
        // holds the result at 1.
        float flash = this.adaptFlash > 0 ? (this.adaptFlash - partialTick) / 30f : 0;
        return Mth.clamp(getAdaptation() / (float) MAX_ADAPTATION * 0.85f + flash, 0, 1);
    }

    @Override
    protected SoundEvent getAmbientSound() {
        // Growling while stalking; idle sound otherwise.
        return getMode() == MODE_STALK ? AosoSounds.BLOOD_WOLF_GROWL.get() : AosoSounds.BLOOD_WOLF_AMBIENT.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        return 140;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return AosoSounds.BLOOD_WOLF_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return AosoSounds.BLOOD_WOLF_DEATH.get();
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        playSound(AosoSounds.BLOOD_WOLF_STEP.get(), 0.25F, 1.0F);
    }
}
