/*
 * Drives a single pathfinding mob type that plays every townsperson and story character, with a
 * synced role byte choosing its stats, weapon, speech, targeting and damage rules. make spawns one
 * and fit applies the role's attributes. The server then runs the goals and tick, while synced
 * fields (role, skin, pose, anger, fade, fall and rise start times, lying yaw) let client
 * renderers size, pose and fade it. Callers steer it through walkTo, follow, say, down, lie, up,
 * fadeAway, setAngry and setBrawl. hurtServer decides, in a fixed order, whether a blow is
 * blocked, shatters the folk, lays it down or goes through as normal damage. Being downed stops
 * navigation and movement until a countdown or up() stands it again.
 */
package com.torrolor.saga.sivaros;

import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.fx.BossFx;
import net.minecraft.world.item.component.SwingAnimation;
import com.torrolor.saga.underworld.lords.LordsQuest;

import java.util.EnumSet;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustColorTransitionOptions;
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
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The population of the city of Sivaros.
 *
 * <p>These are not vanilla {@link net.minecraft.world.entity.npc.Villager}s: the whole cast rides
 * this one entity, distinguished by its synced role.
 */
public class SivarosFolk extends PathfinderMob {
    // ---- Roles. Carried as a byte in {@link #ROLE} -------------------------------------------------------------
    public static final byte CITIZEN = 0, MERCHANT = 1, GUARD = 2, JAILER = 3, DOCTOR = 4,
            EXECUTIONER = 5, SHIELD = 6, OZMAK = 7, HONOGA = 8, IMAGE = 9, KUDLER = 10, EVA = 11;

    /** Citizens wear one of six costumes. */
    public static final int CITIZEN_SKINS = 6;

    // ---- Poses. Carried as a byte in {@link #POSE} -------------------------------------------------------------
    public static final byte STAND = 0, BOW = 1, LYING = 2, FADING = 3;

    /**
     * Indexed by the role byte, so the order must match the constants above: ROLE_NAMES[GUARD] is
     * "guard". make uses it only to build the per-role tag, so role 5 yields the tag
     * sivaros_executioner.
     */
    static final String[] ROLE_NAMES = {"citizen", "merchant", "guard", "jailer", "doctor",
            "executioner", "shield", "ozmak", "honoga", "image", "kudler", "eva"};

    /**
     * Base attributes registered for the entity type. fit overwrites most of them per role at
     * spawn, so these values hold only for a folk that never went through make.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.ATTACK_DAMAGE, 4)
                .add(Attributes.FOLLOW_RANGE, 32)
                .add(Attributes.ARMOR, 0);
    }

    /**
     * Role byte, synced so clients can size and name the folk. It is CITIZEN until make sets it.
     */
    private static final EntityDataAccessor<Byte> ROLE =
            SynchedEntityData.defineId(SivarosFolk.class, EntityDataSerializers.BYTE);
    /**
     * Costume index. fit also uses its parity to arm a guard: an even skin gets an iron sword, an
     * odd skin a trident.
     */
    private static final EntityDataAccessor<Byte> SKIN =
            SynchedEntityData.defineId(SivarosFolk.class, EntityDataSerializers.BYTE);
    /**
     * One of STAND, BOW, LYING or FADING. Goals and tick compare it against STAND before moving,
     * attacking or pushing.
     */
    private static final EntityDataAccessor<Byte> POSE =
            SynchedEntityData.defineId(SivarosFolk.class, EntityDataSerializers.BYTE);
    /**
     * Whether the folk is hostile. Fighters other than Ozmak search for player targets only while
     * it is set, and clearing it through setAngry also clears the target.
     */
    private static final EntityDataAccessor<Boolean> ANGRY =
            SynchedEntityData.defineId(SivarosFolk.class, EntityDataSerializers.BOOLEAN);
    /** >0 ticks into the fade; negative values count up as a delay before the fade starts. */
    private static final EntityDataAccessor<Integer> FADE =
            SynchedEntityData.defineId(SivarosFolk.class, EntityDataSerializers.INT);
    /** The level game-time the fall began ({@code 0} when laid down without a fall). */
    private static final EntityDataAccessor<Long> DOWN_AT =
            SynchedEntityData.defineId(SivarosFolk.class, EntityDataSerializers.LONG);
    /** The level game-time the rise began ({@code 0} if not risen since last lying down). */
    private static final EntityDataAccessor<Long> UP_AT =
            SynchedEntityData.defineId(SivarosFolk.class, EntityDataSerializers.LONG);
    /** The body yaw held while lying and rising. */
    private static final EntityDataAccessor<Float> LIE_YAW =
            SynchedEntityData.defineId(SivarosFolk.class, EntityDataSerializers.FLOAT);

    /** Ticks to collapse from standing to the final fallen pose. */
    public static final int FALL_TICKS = 22;

    /** Ticks into the collapse when the body meets the ground and raises its dust. */
    public static final int FALL_HIT = 14;

    /** Ticks to rise from the fallen pose to standing. */
    public static final int RISE_TICKS = 36;

    public static final int DAZE_TICKS = 90;

    /** Entity event that starts the speaking animation on clients. */
    private static final byte EVENT_SPEAK = 81;

    /** Length of the speaking animation. */
    public static final int SPEAK_TICKS = 40;

    /**
     * Countdown of the speaking animation. It is set to SPEAK_TICKS when EVENT_SPEAK arrives and
     * drops by one each tick, and speaking() turns it into a 0 to 1 pulse.
     */
    private int speakAnim;

    // ---- AI goal fields ----------------------------------------------------------------------------------------
    @Nullable
    private BlockPos goal;
    /**
     * Navigation speed multiplier that WalkGoal passes to moveTo; every walkTo call replaces it.
     */
    private double goalSpeed = 0.7;
    /**
     * Ticks spent on the current walk. WalkGoal repaths whenever it is a multiple of 10 and uses
     * 600 and 900 as its stuck limits.
     */
    private int goalTicks;
    @Nullable
    private UUID follow;

    /** Server countdown until the folk stands back up; 0 means no countdown. */
    private int downedFor;

    /** Server tick counter toward the collapse thud; -1 when no fall is running. */
    private int fallTick = -1;

    /** Server countdown for the rising window; 0 when the body is not rising. */
    private int risingFor;

    /** During a brawl a lethal blow lays the folk down instead of killing it. */
    private boolean brawl;

    /**
     * Defaults come from defineSynchedData, so a folk built here is a standing CITIZEN with base
     * attributes. make is what sets role and skin and applies fit.
     */
    public SivarosFolk(EntityType<? extends SivarosFolk> type, Level level) {
        super(type, level);
    }

    /**
     * Every synced key must be defined here with its default. The zero times for DOWN_AT and UP_AT
     * serve as the "no fall" and "no rise" markers that fallAge and riseAge test for.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ROLE, CITIZEN);
        builder.define(SKIN, (byte) 0);
        builder.define(POSE, STAND);
        builder.define(ANGRY, false);
        builder.define(FADE, 0);
        builder.define(DOWN_AT, 0L);
        builder.define(UP_AT, 0L);
        builder.define(LIE_YAW, 0f);
    }

    /** Age in ticks of the committed fall, interpolated by the client renderer. */
    public float fallAge(float partial) {
        // A zero start time reports 10 000 ticks, far beyond FALL_TICKS, so the body is treated as
        // already at its final lying pose (the lie() case). Otherwise, with the fall started at
        // game time 1000 and the client at 1005 with partial 0.5, the age is 5.5.
        long downAt = entityData.get(DOWN_AT);
        return downAt == 0L ? 10_000f : level().getGameTime() - downAt + partial;
    }

    /** Age in ticks of the committed rise, interpolated by the client renderer. */
    public float riseAge(float partial) {
        // Same scheme as fallAge: a zero UP_AT returns 10 000, which grounded reads as not rising.
        long upAt = entityData.get(UP_AT);
        return upAt == 0L ? 10_000f : level().getGameTime() - upAt + partial;
    }

    /** True while lying or still rising. */
    public boolean grounded() {
        // The rise is timed from the synced UP_AT, so client and server agree. This stays true for
        // RISE_TICKS (36) ticks after up(); for example, 20 ticks into a rise riseAge is 20, which
        // is below 36.
        return pose() == LYING || riseAge(0f) < RISE_TICKS;
    }

    // ---- Construction -------------------------------------------------------------------------------------------

    /** Spawns a folk at {@code pos} facing {@code yaw}, already fitted with its role's kit. */
    public static SivarosFolk make(ServerLevel level, byte role, int skin, Vec3 pos, float yaw) {
        // Sivaros.FOLK supplies the registered entity type. Role and skin are written before fit
        // because fit reads both.
        SivarosFolk mob = new SivarosFolk(Sivaros.FOLK.get(), level);
        mob.entityData.set(ROLE, role);
        mob.entityData.set(SKIN, (byte) skin);
        // Yaw is set on the position, the head and both body fields (current and previous), so the
        // first rendered frame does not swing round from yaw 0.
        mob.snapTo(pos.x, pos.y, pos.z, yaw, 0f);
        mob.setYHeadRot(yaw);
        mob.yBodyRotO = yaw;
        mob.yBodyRot = yaw;
        mob.fit();
        // Together with removeWhenFarAway returning false, this keeps the folk from despawning
        // while its chunk is loaded.
        mob.setPersistenceRequired();
        mob.addTag("sivaros");
        // floorMod keeps the index inside the array even for a negative role byte or one past 11,
        // wrapping it instead of throwing; role 12 maps to citizen.
        mob.addTag("sivaros_" + ROLE_NAMES[Math.floorMod(role, ROLE_NAMES.length)]);
        return mob;
    }

    /** Stats and weapons per role. */
    private void fit() {
        byte role = role();
        // These defaults cover CITIZEN, MERCHANT and DOCTOR, which match no case and get no
        // weapon: 20 health, 3 damage, no armour, speed 0.3 and normal scale.
        double hp = 20, dmg = 3, armor = 0, speed = 0.3, scale = 1, knockback = 0;
        ItemStack hand = ItemStack.EMPTY;
        switch (role) {
            case JAILER -> {
                hp = 45;
                dmg = 7;
                armor = 5;
                speed = 0.33;
                hand = new ItemStack(Items.IRON_AXE);
            }
            case GUARD -> {
                hp = 50;
                dmg = 8;
                armor = 8;
                speed = 0.33;
                // Guards alternate weapons by skin parity, so skin 2 carries a sword and skin 3 a
                // trident.
                hand = new ItemStack(skin() % 2 == 0 ? Items.IRON_SWORD : Items.TRIDENT);
            }
            case EXECUTIONER -> {
                hp = 220;
                dmg = 16;
                armor = 10;
                speed = 0.28;
                scale = 1.55;
                knockback = 0.85;
                hand = new ItemStack(Items.NETHERITE_AXE);
            }
            case SHIELD -> {
                hp = 110;
                dmg = 14;
                armor = 16;
                speed = 0.44;
                scale = 1.06;
                knockback = 1.0;
                hand = new ItemStack(Items.NETHERITE_SWORD);
            }
            case OZMAK -> {
                hp = 160;
                dmg = 11;
                armor = 10;
                speed = 0.36;
                scale = 1.14;
                knockback = 0.6;
            }
            case KUDLER -> {
                hp = 200;
                dmg = 7;
                armor = 10;
                speed = 0.32;
                scale = 1.08;
                knockback = 0.6;
            }
            case EVA -> {
                hp = 80;
                dmg = 2;
                armor = 6;
                speed = 0.36;
                scale = 0.72;
                knockback = 0.3;
            }
            case HONOGA -> {
                hp = 1000;
                dmg = 30;
                armor = 30;
                speed = 0.30;
                scale = 1.6;
                knockback = 1.0;
            }
            case IMAGE -> {
                // Mirror image: any real hit shatters it
                hp = 1;
                dmg = 5;
                speed = 0.36;
                scale = 1.04;
                hand = new ItemStack(Items.DIAMOND_SWORD);
            }
            default -> {
            }
        }
        set(Attributes.MAX_HEALTH, hp);
        set(Attributes.ATTACK_DAMAGE, dmg);
        set(Attributes.ARMOR, armor);
        set(Attributes.MOVEMENT_SPEED, speed);
        set(Attributes.SCALE, scale);
        set(Attributes.KNOCKBACK_RESISTANCE, knockback);
        // Health is set after MAX_HEALTH is raised. Without this step current health would stay at
        // its spawn value, such as 20 for an executioner whose maximum is now 220.
        setHealth((float) hp);
        if (!hand.isEmpty()) {
            setItemSlot(EquipmentSlot.MAINHAND, hand);
            // A zero drop chance keeps the role weapon from dropping on death.
            setDropChance(EquipmentSlot.MAINHAND, 0f);
        }
        // SCALE has just changed, so the bounding box is recomputed to match the new size.
        refreshDimensions();
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        byte role = role();
        // Ozmak, Shield and Kudler share a fixed 0.62 by 1.9 box with the eyes at 1.74. Every
        // other role uses the size registered for the type.
        if (role == OZMAK || role == SHIELD || role == KUDLER) {
            return EntityDimensions.fixed(0.62f, 1.9f).withEyeHeight(1.74f);
        }
        return super.getDefaultDimensions(pose);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        // Clients receive ROLE after the entity already exists, so the role-dependent dimensions
        // are recomputed when it arrives. Other keys need no resize.
        if (ROLE.equals(accessor)) refreshDimensions();
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        byte role = role();
        // The four allied roles count every player as an ally, whatever their team; all other
        // roles defer to the normal team logic.
        if ((role == OZMAK || role == KUDLER || role == EVA || role == HONOGA)
                && other instanceof Player) {
            return true;
        }
        return super.isAlliedTo(other);
    }

    public void setBrawl(boolean brawl) {
        // Turns on the brawl rule checked in hurtServer: while it is set, a lethal blow lays the
        // folk down with down(0) instead of killing it.
        this.brawl = brawl;
    }

    public boolean brawl() {
        return brawl;
    }

    private void set(Holder<Attribute> a, double v) {
        // If the entity has no instance of the attribute, the value is skipped silently and that
        // stat keeps its default instead of throwing.
        AttributeInstance inst = getAttribute(a);
        if (inst != null) inst.setBaseValue(v);
    }

    public byte role() {
        return entityData.get(ROLE);
    }

    public int skin() {
        return entityData.get(SKIN);
    }

    public byte pose() {
        return entityData.get(POSE);
    }

    public boolean angry() {
        return entityData.get(ANGRY);
    }

    public void setSkin(int skin) {
        // Cast to a byte, so only values from -128 to 127 survive unchanged. skin() widens the
        // byte back to an int, so a negative byte reads back as negative.
        entityData.set(SKIN, (byte) skin);
    }

    public void setPose(byte pose) {
        entityData.set(POSE, pose);
    }

    public void setAngry(boolean angry) {
        entityData.set(ANGRY, angry);
        // Calming also drops the current target, so a pacified fighter stops attacking at once.
        // Angering sets only the flag and leaves the choice of target to TargetGoal or hurtServer.
        if (!angry) setTarget(null);
    }

    // ---- Combat class ---------------------------------------------------------------------------------------------
    /** Roles that fight in melee and pick their own targets. */
    public boolean fighter() {
        byte role = role();
        // Exactly these six roles pick targets through TargetGoal and may run the melee goal.
        // Kudler, Eva and Honoga have combat stats but do neither.
        return role == GUARD || role == JAILER || role == EXECUTIONER || role == SHIELD
                || role == OZMAK || role == IMAGE;
    }

    /** Roles outside the allied cast; Ozmak only hunts these. */
    public boolean enemy() {
        byte role = role();
        // Everyone except the four allied roles. TargetGoal's Ozmak branch checks this, so Ozmak
        // never hunts Kudler, Eva, Honoga or another Ozmak.
        return role != OZMAK && role != HONOGA && role != KUDLER && role != EVA;
    }

    // ---- Speech ----------------------------------------------------------------------------------------------------
    /** Says a translation key into chat with the role's name pinned in front — 48-block radius. */
    public void say(String key, Object... args) {
        // Server only: clients learn of the speech through the entity event broadcast on the next
        // line.
        if (!(level() instanceof ServerLevel level)) return;
        // Clients run handleEntityEvent with EVENT_SPEAK, which starts the speaking animation.
        level.broadcastEntityEvent(this, EVENT_SPEAK);
        // The display name is copied before styling so the component it came from is not changed.
        // The colour follows the role; Shield and Eva are both aqua and every unlisted role is
        // grey.
        MutableComponent who = getDisplayName().copy().withStyle(role() == OZMAK ? ChatFormatting.GOLD
                : role() == HONOGA ? ChatFormatting.DARK_PURPLE
                : role() == KUDLER ? ChatFormatting.DARK_AQUA
                : role() == EVA ? ChatFormatting.AQUA
                : role() == SHIELD ? ChatFormatting.AQUA : ChatFormatting.GRAY);
        // The aoso.gandi.says key receives the styled name and the white message as its two
        // arguments.
        Component msg = Component.translatable("aoso.gandi.says", who,
                Component.translatable(key, args).withStyle(ChatFormatting.WHITE));
        for (ServerPlayer p : level.players()) {
            // Distance is compared squared, against 48*48 = 2304, so a player 47 blocks away hears
            // the line and one 49 blocks away does not. Only players in this level are checked.
            if (p.distanceToSqr(this) < 48 * 48) p.sendSystemMessage(msg);
        }
        // Shield clanks instead of speaking. The pitch drops for Ozmak and Kudler and rises for
        // Eva.
        playSound(role() == SHIELD ? SoundEvents.ARMOR_EQUIP_NETHERITE.value() : SoundEvents.VILLAGER_AMBIENT,
                0.6f, role() == OZMAK ? 0.75f : role() == KUDLER ? 0.62f
                : role() == EVA ? 1.55f : 1f);
    }

    /** Smooth 0→1→0 speaking pulse. */
    public float speaking(float partial) {
        // k runs from 0 to 1 across SPEAK_TICKS: right after the event speakAnim is 40, so k is
        // partial/40, and at speakAnim 20 k is 0.5. The sine of k·π then peaks at 1 at the
        // midpoint and returns to 0 at the end.
        float k = speakAnim <= 0 ? 0f : (SPEAK_TICKS - speakAnim + partial) / SPEAK_TICKS;
        return k <= 0f ? 0f : Mth.sin(Mth.clamp(k, 0f, 1f) * (float) Math.PI);
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Only EVENT_SPEAK is handled here; every other event id goes to the base class so the
        // standard effects keep working.
        if (id == EVENT_SPEAK) speakAnim = SPEAK_TICKS; else super.handleEntityEvent(id);
    }

    @Override
    public Component getDisplayName() {
        // A custom name wins. Otherwise the role picks a translation key, and any unlisted role,
        // CITIZEN included, is shown as a citizen.
        if (hasCustomName()) return super.getDisplayName();
        String key = switch (role()) {
            case MERCHANT -> "merchant";
            case GUARD -> "guard";
            case JAILER -> "jailer";
            case DOCTOR -> "doctor";
            case EXECUTIONER -> "executioner";
            case SHIELD -> "shield";
            case OZMAK -> "ozmak";
            case HONOGA -> "honoga";
            case IMAGE -> "image";
            case KUDLER -> "kudler";
            case EVA -> "eva";
            default -> "citizen";
        };
        return Component.translatable("entity.aoso.sivaros." + key);
    }

    // ---- Walking to a goal (server-driven; overrides normal AI while active) -------------------------------------
    /** Walk here, repathing; once within about a block the goal is cleared and idle AI resumes. */
    public void walkTo(@Nullable BlockPos target, double speed) {
        // Passing null cancels the walk. goalTicks restarts at 0, so WalkGoal repaths on its first
        // tick and its 600 and 900 tick limits count from this call.
        goal = target;
        goalSpeed = speed;
        goalTicks = 0;
    }

    /**
     * Also true when no walk was ever set, and after WalkGoal has teleported the folk to a goal it
     * could not reach.
     */
    public boolean arrived() {
        return goal == null;
    }

    public void follow(@Nullable Player player) {
        // Only the UUID is kept. FollowGoal looks the player up again each time, so a player
        // missing from this level pauses the follow without clearing it.
        this.follow = player == null ? null : player.getUUID();
    }

    /** Begins to dissolve after {@code ticks}; the fade itself lasts {@link #FADE_TICKS}. */
    public void fadeAway(int ticks) {
        if (entityData.get(FADE) != 0) return; // already fading
        // The delay is stored negated and is at least 1. For example, fadeAway(5) writes -5; tick
        // counts it up to -1 and then jumps to 1, skipping 0, which would mean "not fading".
        entityData.set(FADE, -Math.max(1, ticks));
    }

    /** 1 → fully present, 0 → fully gone. */
    public float fade(float partial) {
        int v = entityData.get(FADE);
        // Zero and the negative delay both read as fully present. During the fade, FADE 15 with
        // partial 0 gives 1 - 15/30 = 0.5, and the clamp holds values past FADE_TICKS at 0.
        if (v <= 0) return 1f;
        return Mth.clamp(1f - (v + partial) / (float) FADE_TICKS, 0f, 1f);
    }

    public static final int FADE_TICKS = 30;

    @Override
    public void tick() {
        super.tick();
        // Runs on both sides, but only a client ever receives EVENT_SPEAK, so on the server the
        // counter stays at 0.
        if (speakAnim > 0) speakAnim--;
        // This local shadows the method fade(float). It holds the synced counter as read before
        // this tick's update.
        int fade = entityData.get(FADE);
        // Only the server advances the counter; clients receive the new value through sync.
        if (fade != 0 && !level().isClientSide()) {
            if (fade < 0) {
                // A negative value means still waiting. The step that would reach 0 writes 1
                // instead, so the fade begins rather than the folk returning to the not-fading
                // state.
                entityData.set(FADE, fade + 1 == 0 ? 1 : fade + 1);
            } else {
                entityData.set(FADE, fade + 1);
                // A fading folk stops walking, and smoke is sent on every third tick of the fade.
                getNavigation().stop();
                if (level() instanceof ServerLevel sl && fade % 3 == 0) {
                    sl.sendParticles(SivarosBuilder.SMOKE, getX(), getY() + getBbHeight() * 0.5, getZ(),
                            4, 0.3, getBbHeight() * 0.35, 0.3, 0.01);
                    sl.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, getX(), getY() + getBbHeight() * 0.6,
                            getZ(), 1, 0.2, 0.3, 0.2, 0.01);
                }
                // The check uses the value read before the increment, so the folk is removed on
                // the tick the counter goes from 30 to 31, which is 30 ticks after the fade began.
                if (fade >= FADE_TICKS) discard();
            }
        }
        // Server and client both hold the lying yaw while down and during the rise
        if (grounded()) {
            // Every rotation field, the previous-tick ones included, is pinned so that neither
            // interpolation nor look control can turn the body while it lies or rises.
            float yaw = entityData.get(LIE_YAW);
            yBodyRotO = yaw;
            yBodyRot = yaw;
            yHeadRotO = yaw;
            yHeadRot = yaw;
            setYRot(yaw);
            yRotO = yaw;
        }
        if (level().isClientSide()) {
            // Clients draw Honoga's aura only while it is visible and more than half present, then
            // skip all of the server logic below.
            if (role() == HONOGA && !isInvisible() && fade(0f) > 0.5f) honogaAura();
            return;
        }

        if (getTags().contains("lords")) {
            // Folk tagged lords hand part of their behaviour to the quest on every server tick.
            LordsQuest.allyTick(this);
        }

        // fallTick is set to 0 when a fall starts, so the thud fires on the 14th tick after
        // down(), matching FALL_HIT. Resetting it to -1 prevents a second thud.
        if (fallTick >= 0 && ++fallTick >= FALL_HIT) {
            fallTick = -1;
            thud();
        }
        // A downedFor of 0 means stay down with no countdown, so only a positive countdown
        // reaching 0 stands the folk up. down(240) therefore rises after 240 ticks at half its
        // maximum health, for example 80 of 160 for Ozmak. The pose check skips the rise if
        // something has already stood the folk up.
        if (downedFor > 0 && --downedFor == 0 && pose() == LYING) {
            up();
            setHealth(getMaxHealth() * 0.5f);
        }
        if (risingFor > 0) risingFor--;
        // Any non-standing pose, and the RISE_TICKS + 6 rising window, freeze navigation and
        // horizontal motion. Vertical speed is kept so gravity still applies.
        if (pose() != STAND || risingFor > 0) {
            getNavigation().stop();
            setDeltaMovement(0, getDeltaMovement().y, 0);
        }

        // ---- SHIELD: blinks in behind a distant target -------------------------------------------
        if (role() == SHIELD && getTarget() != null && tickCount % 50 == getId() % 50
                && distanceTo(getTarget()) > 4f && pose() == STAND
                && level() instanceof ServerLevel sl) {
            // The test tickCount % 50 == getId() % 50 lets each Shield blink at most once per 50
            // ticks, at an offset set by its id, and only while its target is more than 4 blocks
            // away.
            LivingEntity victim = getTarget();
            // The landing spot lies 1.5 blocks against the victim's horizontal look direction,
            // behind them. Gaussian jitter with a standard deviation of 0.8 is added on x and z,
            // and the height is the victim's own.
            Vec3 behind = victim.position().add(victim.getLookAngle().multiply(-1.5, 0, -1.5))
                    .add(random.nextGaussian() * 0.8, 0, random.nextGaussian() * 0.8);
            Vec3 from = position().add(0, 1.1, 0);
            BossFx.flare(sl, 2, from, 0.7f);
            BossFx.lance(sl, 2, from, new Vec3(behind.x, victim.getY() + 1.1, behind.z),
                    0.25f, 8);
            // The first flare and the lance start from the old position before the teleport; the
            // second flare plays at the new one.
            teleportTo(behind.x, victim.getY(), behind.z);
            BossFx.flare(sl, 2, position().add(0, 1.1, 0), 0.8f);
            sl.playSound(null, behind.x, behind.y, behind.z, SoundEvents.ENDERMAN_TELEPORT,
                    SoundSource.HOSTILE, 0.6f, 1.6f);
        }

        // ---- SHIELD: a long sweeping cut along the line to the target -----------------------------
        if (role() == SHIELD && getTarget() != null && pose() == STAND
                && level() instanceof ServerLevel sl
                && tickCount % 70 == (getId() * 7) % 70 && distanceTo(getTarget()) < 9 && distanceTo(getTarget()) > 2.5) {
            // Fires once per 70 ticks, at an offset of getId()*7 modulo 70, and only while the
            // target is between 2.5 and 9 blocks away.
            LivingEntity victim = getTarget();
            // A horizontal unit vector from the folk to the victim. y is zeroed before normalising
            // so a height difference does not shorten the cut.
            Vec3 heading = victim.position().subtract(position()).multiply(1, 0, 1).normalize();
            // Converts the heading to Minecraft yaw, where 0 faces +z. Heading (0,0,1) gives atan2
            // of 90° minus 90, which is 0, and heading (1,0,0) gives -90.
            float yaw = (float) (Mth.atan2(heading.z, heading.x) * (180f / (float) Math.PI)) - 90f;
            setYRot(yaw);
            yBodyRot = yaw;
            swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
            BossFx.slash(sl, 2, position().add(0, 1.2, 0), yaw, 0,
                    (float) Math.toRadians(random.nextBoolean() ? 20 : -20), 7, 10, random.nextBoolean());
            BossFx.crack(sl, 2, position().add(heading), position().add(heading.scale(8)),
                    0.35f, 30);
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.HOSTILE, 1.4f, 0.6f);
            // Candidates within 9 blocks horizontally and 2 vertically are limited to the target
            // itself and hero players; other mobs in the path are untouched.
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(9, 2, 9),
                    e -> e == victim || (e instanceof Player pl && SivarosEvent.isHero(pl)))) {
                // ahead is the distance along the heading and beside the perpendicular distance
                // from the cut line, taken as a 2D cross product. With heading (1,0,0), a player
                // at offset (3,0,1) has ahead 3 and beside 1, so is hit; at (3,0,2) beside is 2
                // and they escape.
                Vec3 rel = e.position().subtract(position());
                double ahead = rel.dot(heading);
                double beside = Math.abs(rel.x * heading.z - rel.z * heading.x);
                if (ahead > 0 && ahead < 8.5 && beside < 1.4) {
                    // Each entity inside the strip takes a flat 12 mob-attack damage, then
                    // Dmg.knockback with the negated heading.
                    e.hurt(damageSources().mobAttack(this), 12f);
                    Dmg.knockback(e, 0.8, -heading.x, -heading.z);
                }
            }
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (level().isClientSide()) return false;
        // Damage that bypasses invulnerability always goes through
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // Such damage skips every rule below, including Honoga's immunity and the fade check.
            return super.hurtServer(level, source, amount);
        }
        // A fading folk cannot be hit: it is already leaving
        if (entityData.get(FADE) != 0) return false;
        // Order matters from here, because each rule can end the call before the next is reached.
        // A Shield's block, for example, happens before the lords and brawl rules are considered.
        byte role = role();
        // Honoga cannot be hurt at all, the doctor only while a fight is on
        if (role == HONOGA || (role == DOCTOR && !SivarosEvent.fighting())) return false;
        // Shield blocks every blow except from an attacker under Wrath
        if (role == SHIELD) {
            // Only the causing entity's Wrath effect counts. getEntity returns the causing entity,
            // so a projectile whose owner has Wrath also gets through.
            boolean bloodlustStrike = source.getEntity() instanceof LivingEntity le
                    && le.hasEffect(Sivaros.WRATH);
            if (!bloodlustStrike) {
                playSound(SoundEvents.SHIELD_BLOCK.value(), 1f, 1.4f);
                if (level() instanceof ServerLevel sl) {
                    sl.sendParticles(ParticleTypes.ENCHANTED_HIT, getX(), getY() + 1.2, getZ(),
                            8, 0.3, 0.4, 0.3, 0.1);
                }
                return false;
            }
        }
        // Any hit shatters the Image outright
        if (role == IMAGE) {
            // The Image ignores the damage amount. Any blow that reaches here discards it without
            // a death, and true is returned so the hit registers.
            if (level() instanceof ServerLevel sl) {
                sl.sendParticles(SivarosBuilder.MIST, getX(), getY() + 1, getZ(),
                        30, 0.3, 0.6, 0.3, 0.02);
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.GLASS_BREAK,
                        SoundSource.HOSTILE, 1f, 1.4f);
            }
            discard();
            return true;
        }
        // Lords allies ignore fire, falls, drowning, and blows from players and other folk
        if (getTags().contains("lords")) {
            // Environmental damage is refused, and fire is put out so that burning does not keep
            // landing here on every tick.
            if (source.is(DamageTypeTags.IS_FIRE)
                    || source.is(DamageTypeTags.IS_FALL)
                    || source.is(DamageTypeTags.IS_DROWNING)) {
                clearFire();
                return false;
            }
            // Blows caused by players or by other folk are refused for lords allies. Other mobs
            // can still hurt them under the rules below.
            Entity hit = source.getEntity();
            if (hit instanceof Player
                    || hit instanceof SivarosFolk) {
                return false;
            }
        }
        // Players cannot hurt the allied cast
        if ((role == OZMAK || role == KUDLER || role == EVA || role == HONOGA)
                && source.getEntity() instanceof Player) {
            // Only player-caused damage is refused. Mobs and the environment still reach the
            // downing rules below.
            return false;
        }
        // In a brawl (and always for the doctor) a lethal blow lays the folk down instead of killing
        if (brawl || role == DOCTOR) {
            // A folk that is already down takes no further damage in a brawl.
            if (pose() == LYING) return false;
            // Ozmak takes reduced damage here and never drops below 20 health
            if (role == OZMAK) {
                // Ozmak's damage is scaled to 40% and capped so its health stays at or above 20.
                // With 25 health, a 30-point blow becomes min(12, 5) = 5, leaving exactly 20; at
                // 20 or below every blow becomes 0. Ozmak skips the downing below and reaches the
                // story-ally check with this reduced amount.
                amount = Math.min(amount * 0.4f, Math.max(0f, getHealth() - 20f));
            }
            // A blow at least equal to current health leaves 1 health, calms the folk (which
            // clears its target) and knocks it down with no countdown, so it stays down until up()
            // is called.
            if (amount >= getHealth() && role != OZMAK) {
                setHealth(1f);
                setAngry(false);
                down(0);
                return true;
            }
        }
        // Story allies never die: a lethal blow lays them down for 240 ticks
        if (role == OZMAK || role == KUDLER || role == EVA) {
            // A lethal blow leaves 1 health and a 240-tick knockout, after which tick stands the
            // folk up at half its maximum health. Ozmak coming from the brawl branch never meets
            // this case, since its reduced amount is always below its health.
            if (pose() == LYING) return false;
            if (amount >= getHealth()) {
                setHealth(1f);
                down(240);
                return true;
            }
        }
        // Only after real damage lands does a fighting role, other than the three story allies,
        // turn angry and target its attacker directly, without waiting for TargetGoal.
        // Self-inflicted damage is excluded.
        boolean took = super.hurtServer(level, source, amount);
        if (took && source.getEntity() instanceof LivingEntity who && fighter()
                && role != OZMAK && role != KUDLER && role != EVA && who != this) {
            setAngry(true);
            setTarget(who);
        }
        return took;
    }

    // ---- Honoga aura (client only) -----------------------------------------------------------------------------
    private static final DustColorTransitionOptions AURA_DC =
            new DustColorTransitionOptions(
                    new Vector3f(0.55f, 0.22f, 0.95f),
                    new Vector3f(0.02f, 0f, 0.04f), 1.7f);

    /**
     * Adds particles and plays sounds locally, so each client makes its own effects. Radii scale
     * with getScale, so a Honoga at scale 1.6 spreads motes up to (0.4 + 1.2) × 1.6 = 2.56 blocks
     * out.
     */
    private void honogaAura() {
        Level lv = level();
        double s = getScale();
        RandomSource r = random;
        // Reverse-portal motes rising around the body
        if (tickCount % 2 == 0) {
            // a is a random angle and rr a random radius, so motes land on a ring 0.4 to 1.6
            // blocks (times scale) around the body, at up to 2.4 blocks (times scale) high.
            double a = r.nextDouble() * Math.PI * 2, rr = (0.4 + r.nextDouble() * 1.2) * s;
            lv.addParticle(ParticleTypes.REVERSE_PORTAL,
                    getX() + Math.cos(a) * rr, getY() + r.nextDouble() * 2.4 * s, getZ() + Math.sin(a) * rr,
                    0, 0.03, 0);
        }
        // Violet dust rising near the ground
        if (tickCount % 3 == 0) {
            double a = r.nextDouble() * Math.PI * 2, rr = (0.5 + r.nextDouble() * 1.4) * s;
            lv.addParticle(AURA_DC, getX() + Math.cos(a) * rr, getY() + 0.1 + r.nextDouble() * 0.4,
                    getZ() + Math.sin(a) * rr, 0, 0.05, 0);
        }
        // Smoke pooling at the boots
        if (tickCount % 6 == 0) {
            double a = r.nextDouble() * Math.PI * 2, rr = (0.3 + r.nextDouble() * 0.8) * s;
            lv.addParticle(ParticleTypes.LARGE_SMOKE,
                    getX() + Math.cos(a) * rr, getY() + 0.15, getZ() + Math.sin(a) * rr, 0, 0.025, 0);
        }
        // A double heartbeat every 40 ticks, the second beat 7 ticks after the first
        if (tickCount % 40 == 0) lv.playLocalSound(getX(), getY() + 1, getZ(),
                SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 0.6f, 0.55f, false);
        if (tickCount % 40 == 7) lv.playLocalSound(getX(), getY() + 1, getZ(),
                SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 0.4f, 0.5f, false);
        // Now and then a soul escaping
        if (r.nextInt(240) == 0) lv.playLocalSound(getX(), getY() + 1, getZ(),
                SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.HOSTILE, 1.4f, 0.45f, false);
    }

    /** Knocked out for {@code ticks} with a fall; 0 stays down until {@link #up()}. */
    public void down(int ticks) {
        // The public entry that animates the fall: tick plays the thud FALL_HIT ticks later, and
        // the renderer animates from DOWN_AT.
        down(ticks, true);
    }

    /** Lays the folk down without the falling animation. */
    public void lie(int ticks) {
        // DOWN_AT becomes 0, so fallAge reports a long-finished fall and the folk appears already
        // lying, with no thud or knock sound.
        down(ticks, false);
    }

    private void down(int ticks, boolean falling) {
        // The countdown, target and navigation are reset on every call, even when already lying,
        // so calling down again replaces the timer without restarting the fall. risingFor is
        // cleared so a folk knocked down mid-rise stops counting the rise.
        boolean was = pose() == LYING;
        setPose(LYING);
        downedFor = ticks;
        risingFor = 0;
        setTarget(null);
        getNavigation().stop();
        // Already lying: don't restart the fall or overwrite the lying yaw
        if (was) return;
        // Captured once, at the moment of falling; tick and the renderer hold this yaw while the
        // folk lies and rises.
        entityData.set(LIE_YAW, yBodyRot);
        // Game time is raised to at least 1 because 0 is the marker for no fall.
        entityData.set(DOWN_AT, falling ? Math.max(1L, level().getGameTime()) : 0L);
        // Clearing UP_AT makes riseAge report 10 000, so a previous rise no longer counts.
        entityData.set(UP_AT, 0L);
        // Starts the server thud timer only for an animated fall; -1 disables it for lie().
        fallTick = falling ? 0 : -1;
        if (falling && !level().isClientSide()) {
            level().playSound(null, getX(), getY(), getZ(),
                    SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.NEUTRAL, 1.2f, 0.7f);
        }
    }

    private void thud() {
        // Ground-impact effects along the fallen body, run from tick at FALL_HIT.
        if (!(level() instanceof ServerLevel sl)) return;
        float yaw = entityData.get(LIE_YAW);
        float rad = yaw * (float) (Math.PI / 180.0);
        // A horizontal unit vector from the lying yaw: yaw 0 gives (0,0,-1) and yaw 90 gives
        // (1,0,0).
        Vec3 axis = new Vec3(Mth.sin(rad), 0, -Mth.cos(rad));
        BlockState under = sl.getBlockState(blockPosition().below());
        // An air block beneath is swapped for dirt, so the block particles and the fall sound
        // always have a solid material.
        if (under.isAir()) under = Blocks.DIRT.defaultBlockState();
        double s = getScale();
        // Five points spaced evenly along the axis, at offsets (i/4 - 0.5) × 1.8 × scale. At scale
        // 1 these are -0.9, -0.45, 0, 0.45 and 0.9 blocks, and POOF is added at the three even
        // points.
        for (int i = 0; i <= 4; i++) {
            Vec3 p = position().add(axis.scale((i / 4.0 - 0.5) * 1.8 * s));
            sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, under),
                    p.x, p.y + 0.1, p.z, 6, 0.25 * s, 0.05, 0.25 * s, 0.12);
            if (i % 2 == 0) {
                sl.sendParticles(ParticleTypes.POOF, p.x, p.y + 0.15, p.z,
                        1, 0.2, 0.02, 0.2, 0.02);
            }
        }
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_BIG_FALL,
                SoundSource.NEUTRAL, 1.3f, 0.75f);
        level().playSound(null, getX(), getY(), getZ(), under.getSoundType().getFallSound(),
                SoundSource.NEUTRAL, 1.4f, 0.6f);
        // An extra chain clank plays when the chest slot holds an item or the costume is skin 1.
        if (hasItemInSlot(EquipmentSlot.CHEST) || skin() == 1) {
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.ARMOR_EQUIP_CHAIN.value(),
                    SoundSource.NEUTRAL, 1f, 0.7f);
        }
    }

    /** Stands back up. */
    public void up() {
        // Clearing the countdown and the pending thud first means an up() during the first
        // FALL_HIT ticks cancels the thud.
        downedFor = 0;
        fallTick = -1;
        // Only a lying folk gets a rise. UP_AT starts the client animation, and risingFor holds
        // the body still for RISE_TICKS + 6 = 42 ticks, a few more than the 36-tick animation.
        // From any other pose this just sets STAND.
        if (pose() == LYING) {
            entityData.set(UP_AT, Math.max(1L, level().getGameTime()));
            risingFor = RISE_TICKS + 6;
            getNavigation().stop();
        }
        setPose(STAND);
    }

    // ---- Interaction: talking ---------------------------------------------------------------------------------
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Off-hand interactions pass, so each click is handled only once.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (!level().isClientSide() && player instanceof ServerPlayer sp) {
            // Event dialogue takes precedence over idle lines
            if (SivarosEvent.talk(sp, this)) {
                return InteractionResult.SUCCESS;
            }
            byte role = role();
            // Lines available per role. Roles with 0, such as Doctor, Honoga and Shield, stay
            // silent, but the click still succeeds.
            int lines = role == MERCHANT ? 4 : role == OZMAK ? 6 : role == HONOGA ? 0
                    : role == KUDLER || role == EVA ? 4 : role == GUARD || role == JAILER ? 4
                    : role == CITIZEN ? 8 : 0;
            if (lines > 0) {
                // The line changes every 40 ticks and is offset by entity id. For example, id 3 at
                // game time 400 gives (21 + 10) % 8 = 7, which is the key
                // aoso.sivaros.citizen.line.8, since keys are 1-based.
                int line = (int) ((getId() * 7L + level().getGameTime() / 40) % lines);
                // Jailers share the guard lines.
                String who = role == OZMAK ? "ozmak" : role == MERCHANT ? "merchant"
                        : role == KUDLER ? "kudler" : role == EVA ? "eva"
                        : (role == GUARD || role == JAILER) ? "guard" : "citizen";
                say("aoso.sivaros." + who + ".line." + (line + 1));
                getLookControl().setLookAt(player);
            }
        }
        // Returned on the client as well and for silent roles, so the click counts as consumed.
        return InteractionResult.SUCCESS;
    }

    // ---- Goals -----------------------------------------------------------------------------------------------
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // The walk goal outranks combat and following and, with its MOVE and LOOK flags, pre-empts
        // lower goals. The melee goal also refuses to run while a walk goal is set.
        goalSelector.addGoal(1, new WalkGoal());
        // Doctor and melee share priority 2, but their canUse checks limit them to the doctor and
        // to fighters respectively, and the doctor is not a fighter.
        goalSelector.addGoal(2, new DoctorGoal());
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.15, true) {
            @Override
            public boolean canUse() {
                // Starting needs a fighter role; continuing checks only the pose and the walk
                // goal, not the role.
                return fighter() && pose() == STAND && goal == null && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return pose() == STAND && goal == null && super.canContinueToUse();
            }
        });
        goalSelector.addGoal(3, new FollowGoal());
        goalSelector.addGoal(4, new MoveTowardsRestrictionGoal(this, 0.6));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.5) {
            @Override
            public boolean canUse() {
                // Only citizens wander; other roles stay put unless walked or following.
                return role() == CITIZEN && pose() == STAND && super.canUse();
            }
        });
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 10f));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // TargetGoal is the only target selector; hurtServer also sets targets directly when it
        // retaliates.
        targetSelector.addGoal(1, new TargetGoal());
    }

    /** Walks to the goal set by {@link #walkTo}, opening doors when stuck. */
    final class WalkGoal extends Goal {
        /**
         * The last position and the count of ticks with almost no movement, used for stuck
         * detection.
         */
        private Vec3 last = Vec3.ZERO;
        private int still;

        WalkGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Does not require the goal to be reachable. tick clears goal on arrival or on
            // teleport, and that ends the goal.
            return goal != null && pose() == STAND;
        }

        @Override
        public void tick() {
            if (goal == null) return;
            Vec3 dest = Vec3.atBottomCenterOf(goal);
            // Arrival means within about 1.1 blocks of the block's bottom centre (squared distance
            // 1.2). goal is then cleared and idle AI resumes.
            if (position().distanceToSqr(dest) < 1.2) {
                goal = null;
                getNavigation().stop();
                return;
            }
            // Repaths every 10 ticks, on goalTicks 0, 10, 20 and so on.
            if (goalTicks++ % 10 == 0) {
                getNavigation().moveTo(dest.x, dest.y, dest.z, goalSpeed);
            }
            getLookControl().setLookAt(dest.x, dest.y + 1.5, dest.z);
            // Stuck detection: no progress for 50 ticks, or 600 ticks on the way overall
            if (position().distanceToSqr(last) < 0.04) {
                // Moving less than 0.2 blocks in a tick (0.04 squared) counts as standing still;
                // any real movement resets the count.
                still++;
            } else {
                still = 0;
            }
            last = position();
            // Either 50 still ticks or 600 ticks overall triggers recovery.
            if (still > 50 || goalTicks > 600) {
                // While watched, try doors and a jump (up to 900 ticks); unseen, teleport to the goal
                boolean seen = watched(dest);
                // While watched and under 900 ticks, it tries doors, a jump and a fresh path. Once
                // goalTicks passes 600 it stays there, so this repeats every tick until 900, after
                // which even a watched folk teleports. An unwatched folk teleports at once, ending
                // the walk.
                if (seen && goalTicks < 900) {
                    still = 0;
                    openDoorsNear();
                    getNavigation().stop();
                    getJumpControl().jump();
                    getNavigation().moveTo(dest.x, dest.y, dest.z, goalSpeed);
                } else {
                    teleportTo(dest.x, dest.y, dest.z);
                    goal = null;
                    still = 0;
                }
            }
        }
    }

    /** Opens closed doors around the folk. */
    void openDoorsNear() {
        BlockPos p = blockPosition();
        // Scans a 5 by 5 by 2 box from the feet. betweenClosed reuses one mutable position, so
        // immutable() is taken before the door keeps it.
        for (BlockPos q : BlockPos.betweenClosed(p.offset(-2, 0, -2), p.offset(2, 1, 2))) {
            BlockState s = level().getBlockState(q);
            if (s.getBlock() instanceof DoorBlock door && !s.getValue(DoorBlock.OPEN)) {
                door.setOpen(this, level(), s, q.immutable(), true);
            }
        }
    }

    /** True if any nearby non-spectator player can see this folk or the given point. */
    boolean watched(Vec3 feet) {
        for (Player p : level().players()) {
            // Players beyond 48 blocks are skipped. A player counts if they can see this folk, or
            // if a block-collision ray from their eyes to one block above the point hits nothing
            // and they are within 40 blocks of that point.
            if (p.isSpectator() || p.distanceToSqr(this) > 48 * 48) continue;
            if (p.hasLineOfSight(this)) return true;
            if (level().clip(new ClipContext(p.getEyePosition(),
                            feet.add(0, 1, 0), ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, p)).getType() == HitResult.Type.MISS
                    && p.distanceToSqr(feet) < 40 * 40) return true;
        }
        return false;
    }

    /** Follows the player set by {@link #follow}, only when idle and not fighting. */
    final class FollowGoal extends Goal {
        FollowGoal() {
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Nullable
        private Player who() {
            // Resolved from the UUID on each call, so a player who left the level yields null and
            // the goal stops.
            return follow == null ? null : level().getPlayerByUUID(follow);
        }

        @Override
        public boolean canUse() {
            Player p = who();
            // Starts only beyond 5 blocks (25 squared) and stops within about 2.45 blocks (6
            // squared), so the folk does not stop and start at one boundary. A target wins over
            // following.
            return p != null && goal == null && pose() == STAND && getTarget() == null
                    && distanceToSqr(p) > 25;
        }

        @Override
        public boolean canContinueToUse() {
            Player p = who();
            return p != null && getTarget() == null && distanceToSqr(p) > 6;
        }

        @Override
        public void tick() {
            Player p = who();
            if (p == null) return;
            // Beyond 40 blocks it teleports to 1.5 blocks off the player on x and z instead of
            // pathing.
            if (distanceToSqr(p) > 40 * 40) {
                teleportTo(p.getX() + 1.5, p.getY(), p.getZ() + 1.5);
                return;
            }
            // Repaths every tick, since the player keeps moving.
            getNavigation().moveTo(p, 1.0);
        }
    }

    // ---- Doctor ------------------------------------------------------------------------------------------------
    /**
     * Doctor combat: keeps its distance, slashes when cornered, throws splash potions, and
     * drinks once when its health runs low.
     */
    final class DoctorGoal extends Goal {
        /**
         * Per-goal state that lasts as long as the folk: the throw cooldown, the position in the
         * potion cycle and whether the single heal has been used.
         */
        private int cooldown = 20;
        private int throwCount;
        private boolean drank;

        DoctorGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Neither TargetGoal nor the retaliation in hurtServer sets anger or a target for the
            // doctor, since it is not a fighter, so both must already be set for this to run.
            return role() == DOCTOR && angry() && pose() == STAND
                    && getTarget() != null && getTarget().isAlive();
        }

        @Override
        public void tick() {
            LivingEntity target = getTarget();
            if (target == null || !(level() instanceof ServerLevel sl)) return;
            getLookControl().setLookAt(target, 30f, 30f);
            double d = distanceTo(target);
            // Distance bands: under 3.2 it retreats, and under 2.3 it also slashes; over 9 it
            // closes in; in between it halts every 20 ticks and throws.
            if (d < 3.2) {
                // Too close: back off, and slash when very close
                Vec3 away = position().subtract(target.position()).multiply(1, 0, 1).normalize()
                        .scale(4).add(position());
                // away is a point 4 blocks from the folk, directly away from the target on the
                // horizontal plane; the path to it is refreshed every 10 ticks.
                if (tickCount % 10 == 0) getNavigation().moveTo(away.x, away.y, away.z, 1.15);
                if (d < 2.3 && tickCount % 18 == 0) {
                    swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
                    // A direct 7-point hit every 18 ticks stands in for melee, since doctors never
                    // run MeleeAttackGoal.
                    target.hurt(damageSources().mobAttack(SivarosFolk.this), 7f);
                    BossFx.slash(sl, 3, position().add(0, 1.3, 0), getYRot(),
                            0, (float) Math.toRadians(30), 2.4f, 7, random.nextBoolean());
                    sl.playSound(null, getX(), getY(), getZ(), SoundEvents.PLAYER_ATTACK_SWEEP,
                            SoundSource.HOSTILE, 1f, 1.5f);
                }
            } else if (d > 9) {
                if (tickCount % 10 == 0) getNavigation().moveTo(target, 1.0);
            } else if (tickCount % 20 == 0) {
                getNavigation().stop();
            }
            // Once, below 35% health, drink to heal
            if (!drank && getHealth() < getMaxHealth() * 0.35f) {
                // Heals 30% of maximum health once, when health drops below 35%. At a maximum of
                // 20, that is below 7 health, and it restores 6.
                drank = true;
                heal(getMaxHealth() * 0.3f);
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.WITCH_DRINK,
                        SoundSource.HOSTILE, 1.2f, 0.8f);
                BossFx.flare(sl, 5, position().add(0, 1.6, 0), 0.8f);
                say("aoso.sivaros.doctor.drink");
            }
            // The cooldown counts down only on ticks that reach this line. A throw also needs the
            // target within 14 blocks and in sight, and the starting value of 20 delays the first
            // throw by 20 ticks.
            if (--cooldown > 0 || d > 14 || !hasLineOfSight(target)) return;
            // The next throw comes in 34 to 51 ticks.
            cooldown = 34 + random.nextInt(18);
            Holder<net.minecraft.world.item.alchemy.Potion> which =
                    switch (throwCount++ % 4) {
                        case 0 -> Potions.POISON;
                        case 1 -> Potions.SLOWNESS;
                        case 2 -> Potions.HARMING;
                        default -> Potions.WEAKNESS;
                    };
            ThrownPotion egg = new ThrownPotion(sl, SivarosFolk.this);
            egg.setItem(PotionContents.createItemStack(Items.SPLASH_POTION, which));
            // Lead the target and throw in an arc
            Vec3 lead = target.getDeltaMovement();
            // Aims where the target will be one tick later, from its current velocity, and at 1.1
            // below its eyes, measured from the doctor's feet.
            double dx = target.getX() + lead.x - getX();
            double dy = target.getEyeY() - 1.1 - getY();
            double dz = target.getZ() + lead.z - getZ();
            // An extra rise of 20% of the flat distance lobs the potion; at 10 blocks away the aim
            // is raised by 2. It is thrown at speed 0.75 with a spread of 6.
            double flat = Math.sqrt(dx * dx + dz * dz);
            egg.setXRot(egg.getXRot() + 20f);
            egg.shoot(dx, dy + flat * 0.2, dz, 0.75f, 6f);
            swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.WITCH_THROW,
                    SoundSource.HOSTILE, 1f, 0.8f + random.nextFloat() * 0.4f);
            // Added last, after its item and motion are set.
            sl.addFreshEntity(egg);
        }
    }

    /** Picks targets for fighters; runs once per start and never continues. */
    final class TargetGoal extends Goal {
        TargetGoal() {
            setFlags(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            // Searches only when there is no live target, or the target is a folk lying down, and
            // then at most once every 10 ticks.
            if (!fighter() || pose() != STAND) return false;
            LivingEntity t = getTarget();
            // No point searching while the active hostile is already chosen and alive. Dead, lost,
            // or fallen targets re-enter normal scans every half second rather than every tick.
            if (t != null && t.isAlive()
                    && (!(t instanceof SivarosFolk sf) || sf.pose() != LYING)) return false;
            return tickCount % 10 == 0;
        }

        @Override
        public void start() {
            LivingEntity best = null;
            // The search starts at 24 blocks squared; only a closer candidate replaces best.
            double bd = 24 * 24;
            if (getTags().contains("lords")) {
                // Lords allies take their foe from the quest
                best = LordsQuest.nearestFoe(SivarosFolk.this, 20);
            } else if (role() == OZMAK) {
                // Ozmak hunts angry, standing hostile folk and a fighting King Sivaros
                for (LivingEntity c : level().getEntitiesOfClass(LivingEntity.class,
                        getBoundingBox().inflate(16),
                        c -> c != SivarosFolk.this && c.isAlive() && (
                                (c instanceof SivarosFolk sf && sf.angry() && sf.enemy()
                                        && sf.pose() == STAND)
                                        || (c instanceof KingSivaros ks && ks.fighting())))) {
                    // Ozmak's box reaches 16 blocks, inside the 24-block cut-off, so every
                    // candidate in it can win and the nearest is chosen.
                    double d = distanceToSqr(c);
                    if (d < bd) {
                        bd = d;
                        best = c;
                    }
                }
            } else if (angry()) {
                for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class,
                        getBoundingBox().inflate(24), e -> e.isAlive() && (
                                (e instanceof Player pl
                                        && SivarosEvent.isHero(pl)
                                        && !pl.isSpectator() && !pl.getAbilities().instabuild)
                                        || (e instanceof SivarosFolk sf && sf.role() == OZMAK
                                               && sf.pose() == STAND)))) {
                    // A player's squared distance is weighted by 0.7, so heroes are preferred: a
                    // player at 10 blocks scores 70 and beats an Ozmak at 9 blocks, which scores
                    // 81.
                    double d = distanceToSqr(e) * (e instanceof Player ? 0.7 : 1);
                    if (d < bd) {
                        bd = d;
                        best = e;
                    }
                }
            }
            // Runs even when nothing was found, which clears a dead or fallen target.
            setTarget(best);
        }

        @Override
        public boolean canContinueToUse() {
            // Never continues, so start runs again on each successful canUse rather than holding a
            // search open.
            return false;
        }
    }

    // ---- Hit effects ---------------------------------------------------------------------------------------------
    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // Effects play only when the base attack landed, and its result is returned unchanged.
        boolean hit = super.doHurtTarget(level, target);
        if (hit && level() instanceof ServerLevel sl) {
            // The effect point sits just above the target's mid-height.
            Vec3 at = target.position().add(0, target.getBbHeight() * 0.55, 0);
            float by = getYRot();
            switch (role()) {
                case JAILER, GUARD -> BossFx.spurt(sl, 3, at, 0.5f);
                case SHIELD -> BossFx.slash(sl, 2, position().add(0, 1.2, 0), by, 0,
                        (float) Math.toRadians(random.nextBoolean() ? 25 : -25), 3.2f, 8, random.nextBoolean());
                case EXECUTIONER -> {
                    BossFx.slash(sl, 1, position().add(0, 2.2, 0), by,
                            35, (float) Math.toRadians(80), 3.6f, 9, false);
                    BossFx.impact(sl, 1, target.position(), 0.9f);
                    // The crack runs along the folk's facing, from 1 to 4.5 blocks ahead.
                    BossFx.crack(sl, 1, position().add(
                            Vec3.directionFromRotation(0, by)), position().add(
                            Vec3.directionFromRotation(0, by).scale(4.5)), 0.4f, 40);
                    BossFx.shake(sl, position(), 24, 0.45f);
                    sl.playSound(null, getX(), getY(), getZ(), SoundEvents.ANVIL_LAND,
                            SoundSource.HOSTILE, 1.2f, 0.5f);
                }
                case OZMAK -> {
                    BossFx.impact(sl, 5, at, 0.55f);
                    if (target instanceof LivingEntity le) {
                        // Extra knockback on top of the base attack, passed the sine and the
                        // negated cosine of the folk's yaw.
                        Dmg.knockback(le, 0.9, Mth.sin(by * Mth.DEG_TO_RAD),
                                -Mth.cos(by * Mth.DEG_TO_RAD));
                    }
                    sl.playSound(null, target.getX(), target.getY(), target.getZ(),
                            SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.NEUTRAL, 1.2f, 0.7f);
                }
                default -> {
                }
            }
        }
        return hit;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return role() == SHIELD ? SoundEvents.IRON_GOLEM_HURT : SoundEvents.VILLAGER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return role() == SHIELD ? SoundEvents.IRON_GOLEM_DEATH : SoundEvents.VILLAGER_DEATH;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return null; // folk only make sound when they speak
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Distance never despawns a folk.
        return false;
    }

    /** Folk are never written to the save. */
    @Override
    public boolean shouldBeSaved() {
        // Together with persistence, a folk stays while its chunk is loaded but is not restored
        // once the chunk or world is saved and reloaded.
        return false;
    }

    @Override
    public boolean isPushable() {
        // Only standing folk can be pushed, and never the shield
        return pose() == STAND && role() != SHIELD && super.isPushable();
    }

    @Override
    public boolean isPersistenceRequired() {
        // Always true, whatever setPersistenceRequired recorded, so despawn checks that ask for
        // persistence leave every folk alone.
        return true;
    }
}
