/*
 * Runs a large boss whose whole behaviour is keyed off one synced pose byte. He sits and offers
 * deals, rises when provoked, and cycles through timed attack moves. He then sinks while a
 * separate serpent entity fights, yields, and walks back to his seat. On each server step,
 * customServerAiStep bumps stateTicks and ticks the shared effects (rifts, ground ring, meteor
 * queue, ruin, seismic blast), then hands off to one tick method per pose; each of these fires its
 * actions on exact tick numbers. setPose zeroes stateTicks and the per-move hit set, so every
 * move's timeline restarts with it. Damage passes through poise before health, and actuallyHurt
 * clamps health so ordinary hits hold him at 49% until unbound and make him yield at 1 instead of
 * dying.
 */
package com.torrolor.saga.underworld.lords;

import com.torrolor.saga.anim.StateClock;
import com.torrolor.saga.cutscene.Cutscenes;
import com.torrolor.saga.entity.AosoBossBar;
import com.torrolor.saga.entity.boss.Poise;
import com.torrolor.saga.entity.boss.PoiseHolder;
import com.torrolor.saga.fx.BossFx;
import com.torrolor.saga.steam.SteamCaldera;
import com.torrolor.saga.underworld.Underworld;
import com.torrolor.saga.underworld.life.Legionnaire;
import com.torrolor.saga.underworld.life.UnderworldLife;
import com.mojang.logging.LogUtils;
import com.torrolor.saga.compat.Nbt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <p>Hades, Lord of Wrath. Seated on his throne he offers deals; provoked, he rises
 * and fights. He cannot be killed: at half health he unbinds and a serpent fights in
 * his place, and at the end he yields.
 */
public class Hades extends PathfinderMob implements PoiseHolder {

    /**
     * Base max-health attribute. Every phase threshold below is a fraction of getMaxHealth:
     * enraged under 75% (750 of 1000), cataclysm under 62% (620), unbind under 50% (500), and a
     * floor of 49% (490) until unbound.
     */
    public static final double MAX_HEALTH = 1000.0;
    public static final float TRUE_HEALTH = 12000.0F;
    public static final float DAMAGE_SCALE = 0.083333336F;
    public static final float SCALE = 2.6F;
    /**
     * Read once from a JVM system property when the class loads; within these methods it only
     * gates the pose-change log line.
     */
    static final boolean DEBUG = Boolean.getBoolean("aoso.debugboss");

    /**
     * Entity event id sent by speak(); handleEntityEvent starts the client mouth animation when it
     * arrives. Ids 70 to 72 and 80 are handled here; any other id falls through to the superclass.
     */
    private static final byte EVENT_SPEAK = 80;

    /**
     * Pose values stored in DATA_POSE. SIT is the synced default. customServerAiStep routes SIT,
     * YIELD, RETURN, SUNK and UNBIND to their own ticks and every other value to tickWrath, whose
     * default branch turns any value it does not list into STANCE.
     */
    public static final byte SIT = 0;
    public static final byte RISE = 1;    // he stands
    public static final byte STANCE = 2;  // the cycle
    public static final byte COMBO = 3;
    public static final byte HAMMER = 4;
    public static final byte SPLIT = 5;
    public static final byte VOLCANO = 6;
    public static final byte METEORS = 7;
    public static final byte CHARGE = 8;
    public static final byte STUN = 9;
    public static final byte GRAB = 10;
    public static final byte GAZE = 11;
    public static final byte SUMMON = 12;
    public static final byte YIELD = 13;
    /** Fired once, below 62% health. */
    public static final byte CATACLYSM = 14;
    /** Fired once, below half health. */
    public static final byte UNBIND = 15;
    /** Hidden below while the serpent fights. */
    public static final byte SUNK = 16;
    /** Walking back to his seat or stand point. */
    public static final byte RETURN = 17;

    /** Move lengths in ticks. */
    public static final int RISE_TICKS = 84;
    /**
     * Each move ends once stateTicks reaches its length. CHARGE_GO is the tick the charge run
     * starts, and GAZE_FIRE the tick the beam starts; SPEAK_TICKS is the client mouth-animation
     * length.
     */
    public static final int COMBO_TICKS = 58;
    public static final int HAMMER_TICKS = 54;
    public static final int SPLIT_TICKS = 74;
    public static final int VOLCANO_TICKS = 78;
    public static final int METEOR_TICKS = 72;
    public static final int CHARGE_TICKS = 50;
    public static final int CHARGE_GO = 13;
    public static final int STUN_TICKS = 44;
    public static final int GRAB_TICKS = 90;
    public static final int GAZE_TICKS = 56;
    public static final int GAZE_FIRE = 16;
    public static final int SUMMON_TICKS = 36;
    public static final int YIELD_TICKS = 170;
    public static final int CATACLYSM_TICKS = 124;
    public static final int SPEAK_TICKS = 50;
    public static final int UNBIND_TICKS = 104;

    /**
     * Synced so the client StateClock, the glow and the particles follow the server's pose.
     */
    private static final EntityDataAccessor<Byte> DATA_POSE =
            SynchedEntityData.defineId(Hades.class, EntityDataSerializers.BYTE);
    /** The yaw he is <i>seated</i> at. Saved with the entity. */
    private static final EntityDataAccessor<Float> DATA_SEAT_YAW =
            SynchedEntityData.defineId(Hades.class, EntityDataSerializers.FLOAT);
    /**
     * Registered through Poise.define and handed to the Poise instance, which keeps its state in
     * it.
     */
    private static final EntityDataAccessor<Integer> DATA_POISE =
            SynchedEntityData.defineId(Hades.class, EntityDataSerializers.INT);

    /**
     * Built lazily on the first poise() call and cached, so code must reach it through poise()
     * rather than this field.
     */
    @Nullable private Poise poise;
    /**
     * bossBar.update is called on each non-apparition AI step with whether the bar should show; it
     * is cleared on calm, yield, unbind, return and removal.
     */
    private final AosoBossBar bossBar = new AosoBossBar(this, BossEvent.BossBarColor.WHITE,
            BossEvent.BossBarOverlay.NOTCHED_10, true, true, 64);
    /**
     * Players who already got the intro. The set is not saved, so after a reload each player can
     * get the intro again.
     */
    private final Set<UUID> greeted = new HashSet<>();
    /** Client animation clock. */
    public final StateClock clock = new StateClock();

    /**
     * The seat block. It is set by seat(), and by provoke, questProvoke and questYield when still
     * null, and it is saved as "Home". While it is null the leash is skipped and a return calms
     * him where he stands.
     */
    @Nullable private BlockPos home;
    /**
     * Incremented once per AI step before dispatch and zeroed by setPose. A move begun during a
     * tick therefore sees 1 on its first own tick, and checks for tick 0 are not reached.
     */
    private int stateTicks;
    /**
     * Consecutive wrath ticks with no valid target and no usable player within 40 blocks. Past 200
     * (ten seconds) he calms down.
     */
    private int lostTarget;
    /** Ticks of pause between moves. */
    private int rest;
    /**
     * Starting cooldowns for a fresh entity. They count down only in tickWrath and are set again
     * by begin(); none are saved.
     */
    private int comboCd = 10, hammerCd = 60, splitCd = 140;
    private int volcanoCd = 120, meteorCd = 220, chargeCd = 100;
    private int grabCd = 240, gazeCd = 80;
    /** Who the current move has already hit. */
    private final Set<UUID> struck = new HashSet<>();

    /**
     * Ticked every AI step; a rift is dropped once its tick returns false.
     */
    private final List<TitanFx.Rift> rifts = new ArrayList<>();
    /** Expanding ground ring, and who it has already hit. */
    private int ringT = -1;
    private Vec3 ringAt = Vec3.ZERO;
    private final Set<UUID> ringHit = new HashSet<>();
    /** Where the gaze beam is aimed. */
    private Vec3 gazeAt = Vec3.ZERO;

    /** Charge direction, locked when the run starts. */
    private Vec3 chargeDir = Vec3.ZERO;

    // ---- Cataclysm leap + summon ----
    private Vec3 leapFrom = Vec3.ZERO, leapTo = Vec3.ZERO;
    /**
     * Height added at the top of the cataclysm arc, measured from open air above his head when the
     * leap starts.
     */
    private double leapApex;
    /** Each phase move fires once per fight. */
    private boolean summoned, cataclysmDone, unbound;

    /** The serpent spawned at unbind. */
    @Nullable private UUID serpent;
    /** Consecutive checks with the serpent gone. */
    private int serpentMissing;
    /**
     * Where the unbind began. Sinking, cracks and pillars centre on it, and questYield teleports
     * him back to it.
     */
    private Vec3 sinkFrom = Vec3.ZERO;

    /** The broken palace. See {@link FurnaceRuin}. */
    private final FurnaceRuin ruin = new FurnaceRuin();
    /** Mend saved wreckage on the first tick after loading. */
    private boolean mendOnLoad;
    /** Seismic wave: a ring walking outward over the floor. */
    private int blastT = -1;
    private Vec3 blastAt = Vec3.ZERO;
    private final Set<UUID> blastHit = new HashSet<>();

    // ---- Meteors ----
    private int meteorsLeft, meteorGap;

    /** Who he is holding. */
    @Nullable private UUID grabbed;

    /** A scripted, unsaved appearance that never fights. */
    private boolean apparition;
    /** Start and end heights of the apparition's rise or sink. */
    private double appFrom = Double.NaN, appTop;
    private int appT;

    // ---- Won to word ----
    /** Where he stands once the oath is spoken. Null: the seat. */
    @Nullable private Vec3 standAt;
    private float standYaw;
    /** Extra ticks added to the rise. */
    private int riseHold;

    public Hades(EntityType<? extends Hades> type, Level level) {
        super(type, level);
        // He starts seated, which is the one pose setPose leaves gravity off for. A zero malus
        // lets paths cross lava and fire, which he is immune to.
        setNoGravity(true);
        setPersistenceRequired();
        xpReward = 0;
        setPathfindingMalus(PathType.LAVA, 0.0F);
        setPathfindingMalus(PathType.DANGER_FIRE, 0.0F);
        setPathfindingMalus(PathType.DAMAGE_FIRE, 0.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Also rebuilt in readAdditionalSaveData to reset the saved base values of every attribute
        // except max health.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HEALTH)
                .add(Attributes.MOVEMENT_SPEED, 0.38)
                .add(Attributes.ATTACK_DAMAGE, 40.0)
                .add(Attributes.ARMOR, 12.0)
                .add(Attributes.ARMOR_TOUGHNESS, 6.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 72.0)
                .add(Attributes.STEP_HEIGHT, 2.1)
                .add(Attributes.SAFE_FALL_DISTANCE, 60.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults: seated, seat yaw 0, and whatever initial poise value Poise.define registers.
        super.defineSynchedData(builder);
        builder.define(DATA_POSE, SIT);
        builder.define(DATA_SEAT_YAW, 0.0F);
        Poise.define(builder, DATA_POISE);
    }

    @Override
    public Poise poise() {
        if (poise == null) {
            // The config is built once and cached with the Poise; Poise interprets these numbers.
            Poise.Config config = new Poise.Config()
                    .parries(4.0F).stagger(24).broken(90).enrage(0.0F);
            config.brokenHarm = 1.7F;
            config.staggerScale = 0.9F;
            poise = new Poise(this, DATA_POISE, config);
        }
        return poise;
    }

    public boolean reeling() {
        // True while poise reports busy. tickWrath stops all movement and moves for as long as it
        // holds.
        return poise().busy();
    }

    @Override
    public void onReel(int groundIn) {
        // Runs on the server only. The hold is dropped without a throw, and the current move is
        // replaced by STANCE unless the pose is SIT, RISE, YIELD, UNBIND, SUNK or SUMMON. A reel
        // during CATACLYSM or RETURN therefore cuts that pose short, and setPose turns gravity
        // back on.
        if (level().isClientSide()) {
            return;
        }
        // A reel drops any hold and cancels the current move.
        if (level() instanceof ServerLevel level) {
            release(level, false);
        }
        byte pose = pose();
        if (pose != SIT && pose != RISE && pose != YIELD && pose != UNBIND && pose != SUNK && pose != SUMMON) {
            setPose(STANCE);
        }
        getNavigation().stop();
    }

    @Override
    public boolean mayRage() {
        // Both poise hooks answer no for this boss.
        return false;
    }

    @Override
    public boolean freeToEvade() {
        return false;
    }

    @Override
    protected void registerGoals() {
        // The only goal he has; walking and turning are driven directly by the pose tick methods.
        goalSelector.addGoal(5, new LookAtPlayerGoal(
                this, Player.class, 24.0F, 1.0F));
    }

    /* ------------------------------------------------------------------ *
     * The whole act, in one byte.
     * ------------------------------------------------------------------ */
    public byte pose() {
        // Read on both sides. The client uses it for the clock, glow and particles, and the server
        // for every branch in the AI.
        return entityData.get(DATA_POSE);
    }

    public boolean calm() {
        return pose() == SIT;
    }

    public boolean beaten() {
        return pose() == YIELD;
    }

    /** Glow strength for the renderer, by pose. */
    public float flare(float time) {
        // The later checks override the first. Seated, the glow pulses slowly between 0.7 and 0.9,
        // and in any other pose quickly between 0.9 and 1.0. YIELD gives 0.45 to 0.65, STUN a
        // rectified flicker of 0.5 to 0.9, and GAZE a steady 1.0. At time 0 a seated Hades reads
        // 0.8.
        byte pose = pose();
        // Slow pulse while seated, a faster one in combat.
        float glow = pose == SIT ? 0.8F + 0.1F * Mth.sin(time * 0.05F) : 0.95F + 0.05F * Mth.sin(time * 0.3F);
        if (pose == YIELD) {
            glow = 0.55F + 0.1F * Mth.sin(time * 0.08F);
        }
        if (pose == STUN) {
            glow = 0.5F + 0.4F * Mth.abs(Mth.sin(time * 0.6F));
        }
        if (pose == GAZE) {
            glow = 1.0F;
        }
        return glow;
    }

    private void setPose(byte pose) {
        // Logs only on the server and only when the pose really changes.
        if (DEBUG && !level().isClientSide() && pose != pose()) {
            LogUtils.getLogger().info(
                    "[hades] pose {} -> {}", pose(), pose);
        }
        entityData.set(DATA_POSE, pose);
        // Zeroing the tick count restarts the new pose's timeline, and clearing struck lets the
        // new move hit everyone again.
        stateTicks = 0;
        struck.clear();
        // Gravity is off only when seated. The leap, the unbind, the apparition and spawnSerpent
        // turn it off again themselves after setPose.
        setNoGravity(pose == SIT);
    }

    /** Seats him facing {@code yaw} and makes the current position his home. */
    public void seat(float yaw) {
        // Sets both the synced yaw and home, so the seat and the return point stay together.
        entityData.set(DATA_SEAT_YAW, yaw);
        home = blockPosition();
        holdSeat();
    }

    /** Settle him into the seat: the yaw is synced data, re-applied every tick he
     *  is sitting. */
    private void holdSeat() {
        // Overwrites the previous-tick yaw fields as well, so the renderer has nothing to
        // interpolate and the seated body does not swing.
        float yaw = entityData.get(DATA_SEAT_YAW);
        setYRot(yaw);
        yRotO = yaw;
        yBodyRotO = yaw;
        yBodyRot = yaw;
    }

    private void shake(int magnitude) {
        // Magnitude 0 sends the light shake, 1 the big one, and 2 or more the huge one; the client
        // turns each into a shakeHook strength.
        level().broadcastEntityEvent(this, magnitude >= 2 ? EVENT_SHAKE_HUGE
                : magnitude == 1 ? EVENT_SHAKE_BIG : EVENT_SHAKE);
    }

    private Vec3 eyes() {
        // A point 8.6 blocks above his feet and 0.9 forward along his facing; the gaze beam and
        // its glint start from here.
        return position().add(0.0, 8.6, 0.0).add(TitanFx.facing(this).scale(0.9));
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Widens the culling box 9 blocks each way horizontally and 3 vertically beyond the
        // hitbox.
        return getBoundingBox().inflate(9.0, 3.0, 9.0);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distanceSq) {
        // Compares squared distances, so the limit is 256 blocks.
        return distanceSq < 256.0 * 256.0;
    }

    /** The body always follows the yaw. */
    @Override
    protected void tickHeadTurn(float yHeadRot) {
        // Pins the body to the yaw every tick instead of letting it lag behind the head.
        this.yBodyRot = getYRot();
    }

    @Override
    public void tick() {
        super.tick();
        if (pose() != SIT && pose() != YIELD && pose() != SUNK) {
            // Poise ticks only in active poses; while seated, yielded or sunk it stays frozen.
            poise().tick();
        }
        if (calm()) {
            // Pin the seated body to the seat yaw.
            holdSeat();
            // The head may roam up to 40 degrees from the seat yaw. For example, with a seat yaw
            // of 90 and a head yaw of 150 the 60-degree offset clamps to 40, giving 130.
            float settled = entityData.get(DATA_SEAT_YAW);
            // The head may turn up to 40 degrees off the seat.
            yHeadRot = settled + Mth.clamp(Mth.wrapDegrees(yHeadRot - settled), -40.0F, 40.0F);
            // Seated he is held fully still; movement set elsewhere is wiped here each tick.
            setDeltaMovement(Vec3.ZERO);
        }
        // Client-only effects. The clock follows the synced pose every tick, even while sunk,
        // before the early return.
        if (level().isClientSide()) {
            clock.tick(pose());
            if (pose() == SUNK) {
                return;
            }
            // speakAnim counts down only on the client, where handleEntityEvent set it; speaking()
            // reads it for the mouth.
            if (speakAnim > 0) {
                speakAnim--;
            }
            if (random.nextInt(2) == 0) {
                // Ordinary flame while seated and soul flame otherwise, each spawned on about half
                // of the ticks.
                level().addParticle(calm() ? ParticleTypes.FLAME : ParticleTypes.SOUL_FIRE_FLAME,
                        getRandomX(2.0), getY() + 0.1, getRandomZ(2.0), 0.0, 0.03, 0.0);
            }
            if (random.nextInt(2) == 0) {
                level().addParticle(Underworld.EMBER.get(),
                        getRandomX(1.6), getY() + random.nextDouble() * 9.0, getRandomZ(1.6),
                        0.0, 0.04, 0.0);
            }
            // Eye glints while the gaze winds up.
            if (pose() == GAZE && clock.time(0.0F) * 20.0F < GAZE_FIRE) {
                Vec3 eye = eyes();
                level().addParticle(ParticleTypes.END_ROD, eye.x, eye.y, eye.z,
                        (random.nextDouble() - 0.5) * 0.1, 0.02, (random.nextDouble() - 0.5) * 0.1);
            }
        }
    }

    private static final byte EVENT_SHAKE = 70;
    private static final byte EVENT_SHAKE_BIG = 71;
    private static final byte EVENT_SHAKE_HUGE = 72;

    @Override
    public void handleEntityEvent(byte id) {
        switch (id) {
            // Client side: each shake id is mapped to a strength and passed with his position to
            // shakeHook.
            case EVENT_SHAKE -> TitanFx.shakeHook.accept(0.6F, position());
            case EVENT_SHAKE_BIG -> TitanFx.shakeHook.accept(1.3F, position());
            case EVENT_SHAKE_HUGE -> TitanFx.shakeHook.accept(2.4F, position());
            case EVENT_SPEAK -> speakAnim = SPEAK_TICKS;
            default -> super.handleEntityEvent(id);
        }
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        // stateTicks is bumped before the apparition check, so it advances in every mode.
        super.customServerAiStep(level);
        stateTicks++;

        if (apparition) {
            tickApparition(level);
            return;
        }

        // The bar shows only in fighting poses, not during the rise, and only while a target
        // exists.
        boolean battle = pose() != SIT && pose() != YIELD && pose() != SUNK
                && pose() != UNBIND && pose() != RETURN;
        bossBar.update(battle && pose() != RISE && getTarget() != null);

        // Shared effects are ticked before the pose dispatch, so rifts and rings started by a move
        // run on past that move. calmDown and beginReturn stop the ring, meteors and blast but
        // leave live rifts to finish.
        rifts.removeIf(rift -> !rift.tick(level));
        tickRing(level);
        tickMeteors(level);
        // Saved wreckage mends before the ruin ticks.
        if (mendOnLoad) {
            mendOnLoad = false;
            ruin.mendNow(level);
        }
        ruin.tick(level);
        tickBlast(level);

        // Non-combat poses have their own ticks; everything else goes through tickWrath, which
        // counts cooldowns and checks the target first.
        switch (pose()) {
            case SIT -> tickCalm(level);
            case YIELD -> tickYield(level);
            case RETURN -> returnTick(level);
            case SUNK -> sunkTick(level);
            case UNBIND -> unbindTick(level);
            default -> tickWrath(level);
        }
    }

    /* ------------------------------------------------------------------ *
     * Calm
     * ------------------------------------------------------------------ */
    private void tickCalm(ServerLevel level) {
        // The target is cleared every tick, but the greeting scan runs only every tenth tick.
        // LordsQuest.onCalm can take over the scan by returning true.
        setTarget(null);
        if (tickCount % 10 != 0) {
            return;
        }
        if (LordsQuest.onCalm(this, level)) {
            return;
        }
        // Greet each player in sight once.
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                getBoundingBox().inflate(18.0, 8.0, 18.0))) {
            // Spectators, players already greeted, and players out of line of sight are skipped.
            if (player.isSpectator() || greeted.contains(player.getUUID()) || !hasLineOfSight(player)) {
                continue;
            }
            // Players watching a cutscene are skipped without being marked, so they are greeted on
            // a later scan.
            if (Cutscenes.isWatching(player)) {
                continue;
            }
            // The player is marked before the intro plays, so one player never gets two intros
            // from the same scan.
            greeted.add(player.getUUID());
            Cutscenes.intro(this, "hades_intro", 260, player);
            player.sendSystemMessage(Component.translatable("aoso.hades.hint")
                    .withStyle(ChatFormatting.DARK_PURPLE));
        }
    }

    /** Break the seal: challenge him while he sits. */
    void challenge(Player player) {
        // Does nothing unless he is seated, and ignores creative and spectator players.
        if (!calm() || player.isCreative() || player.isSpectator()) {
            return;
        }
        provoke(player);
    }

    private void provoke(Player player) {
        // Shared provoke path. home is fixed at the current block if unset, the once-per-fight
        // flags and poise are reset, and the rise begins against this player.
        if (home == null) {
            home = blockPosition();
        }
        setPose(RISE);
        setTarget(player);
        summoned = false;
        cataclysmDone = false;
        unbound = false;
        poise().calm();
        playSound(UnderworldLords.HADES_WRATH.get(), 5.0F, 0.8F);
        Cutscenes.scene(this, "hades_wrath", 80, 56.0);
        // Every non-spectator player within 56 blocks of his box gets the provoked line.
        for (ServerPlayer watcher : ((ServerLevel) level()).getEntitiesOfClass(
                ServerPlayer.class, getBoundingBox().inflate(56.0))) {
            watcher.sendSystemMessage(Component.translatable("aoso.hades.provoked")
                    .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        }
    }

    private void tickWrath(ServerLevel level) {
        // Cooldowns and rest count down only in wrath poses, so they are frozen while he sits,
        // yields, returns or is sunk.
        if (comboCd > 0) comboCd--;
        if (hammerCd > 0) hammerCd--;
        if (splitCd > 0) splitCd--;
        if (volcanoCd > 0) volcanoCd--;
        if (meteorCd > 0) meteorCd--;
        if (chargeCd > 0) chargeCd--;
        if (grabCd > 0) grabCd--;
        if (gazeCd > 0) gazeCd--;
        if (rest > 0) rest--;

        // Leashed to home: too far away and he returns there at once.
        if (home != null && pose() == STANCE && distanceToSqr(Vec3.atBottomCenterOf(home)) > 50.0 * 50.0) {
            BossFx.pillar(level, 0, position(), 11.0, 2.0F, 22);
            teleportTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
            getNavigation().stop();
            BossFx.pillar(level, 0, position(), 11.0, 2.0F, 22);
            playSound(UnderworldLords.HADES_WRATH.get(), 2.5F, 1.2F);
        }

        LivingEntity target = getTarget();
        // A target counts as lost if it is dead, in another level, over 72 blocks away, or a
        // creative or spectator player.
        if (target == null || !target.isAlive() || target.level() != level()
                || target.distanceToSqr(this) > 72.0 * 72.0
                || (target instanceof Player p && (p.isCreative() || p.isSpectator()))) {
            // Replacement is the nearest player within 40 blocks. If that player is creative or
            // spectator, the search counts as a miss even when a valid player stands farther off.
            Player nearest = level.getNearestPlayer(this, 40.0);
            if (nearest != null && !nearest.isCreative() && !nearest.isSpectator()) {
                setTarget(nearest);
                target = nearest;
                lostTarget = 0;
            } else if (++lostTarget > 200) {
                calmDown(level);
                return;
            } else {
                // With no target, stanceTick idles, and the running move plays on with a null
                // target.
                target = null;
            }
        } else {
            lostTarget = 0;
        }

        // While reeling he stands still.
        if (reeling()) {
            getNavigation().stop();
            setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
            return;
        }

        switch (pose()) {
            case RISE -> riseTick(level, target);
            case STANCE -> stanceTick(level, target);
            case COMBO -> comboTick(level, target);
            case HAMMER -> hammerTick(level, target);
            case SPLIT -> splitTick(level, target);
            case VOLCANO -> volcanoTick(level, target);
            case METEORS -> meteorTick(level, target);
            case CHARGE -> chargeTick(level, target);
            case STUN -> {
                // STUN has no tick method; he stands until STUN_TICKS and then returns to the
                // cycle through done().
                if (stateTicks >= STUN_TICKS) {
                    done();
                }
            }
            case GRAB -> grabTick(level, target);
            case GAZE -> gazeTick(level, target);
            case SUMMON -> summonTick(level, target);
            case CATACLYSM -> cataclysmTick(level, target);
            default -> setPose(STANCE);
        }
    }

    private void riseTick(ServerLevel level, @Nullable LivingEntity target) {
        // Timeline: a step sound at 30; a forward walk over ticks 23 to 44 at 0.08 a tick (1.76
        // blocks, set directly without collision); the roar, pillar and ring at 46; STANCE at
        // RISE_TICKS plus riseHold.
        int t = stateTicks;
        if (t == 30) {
            playSound(UnderworldLords.HEFASTOS_STEP.get(), 3.0F, 0.6F);
        }
        // He steps forward off the throne.
        if (t > 22 && t <= 44) {
            Vec3 step = TitanFx.facing(this).scale(0.08);
            setPos(getX() + step.x, getY(), getZ() + step.z);
        }
        if (t == 46) {
            playSound(UnderworldLords.HADES_WRATH.get(), 6.0F, 0.7F);
            BossFx.pillar(level, 0, position(), 13.0, 2.6F, 26);
            ring(TitanFx.local(this, 0, 0, 2.0));
            shake(1);
        }
        // With no hold the rise ends at tick 84. riseHold is zeroed here, and the short rest gives
        // a beat before the first move.
        if (t >= RISE_TICKS + riseHold) {
            riseHold = 0;
            setPose(STANCE);
            rest = 6;
        }
    }

    private void stanceTick(ServerLevel level, @Nullable LivingEntity target) {
        // With no target he only halts; cooldowns still count in tickWrath.
        if (target == null) {
            getNavigation().stop();
            return;
        }
        getLookControl().setLookAt(target, 30.0F, 30.0F);
        // Gap between the edges of the two boxes, not between centres. For example, centres 10
        // apart with a target 0.6 wide give 10 minus half his width minus 0.3.
        double distance = Math.sqrt(distanceToSqr(target.getX(), getY(), target.getZ()))
                - getBbWidth() * 0.5 - target.getBbWidth() * 0.5;

        // Phase moves by health threshold.
        boolean enraged = getHealth() < getMaxHealth() * 0.75F;
        // Checked before the other phase moves, so a hit that crosses 50% unbinds even if summon
        // and cataclysm never ran. actuallyHurt holds health at 49% until then, so this threshold
        // is always reachable.
        if (!unbound && getHealth() < getMaxHealth() * 0.5F) {
            unbound = true;
            beginUnbind(level);
            return;
        }
        // Summon fires on the first stance tick under 75%. If one hit lands between 62% and 75%,
        // or below 62% without crossing 50%, summon runs first and cataclysm waits for a later
        // stance tick.
        if (enraged && !summoned) {
            summoned = true;
            begin(SUMMON);
            return;
        }
        if (!cataclysmDone && getHealth() < getMaxHealth() * 0.62F) {
            cataclysmDone = true;
            begin(CATACLYSM);
            return;
        }

        // Resting: face the target and close in slowly.
        if (rest > 0) {
            turnTo(target, 6.0F);
            if (distance > 5.0) {
                BigWalk.toward(this, target.getX(), target.getY(), target.getZ(), 0.6);
            } else {
                getNavigation().stop();
            }
            return;
        }

        // The first branch whose range, cooldown and roll all pass wins; a failed roll falls to
        // the next branch. For example, at 5 blocks with grab and combo ready, a failed grab roll
        // still gives the combo, because that branch has no roll of its own.
        int choice = -1;
        if (distance < 5.5 && grabCd <= 0 && random.nextInt(enraged ? 4 : 6) == 0) {
            choice = GRAB;
        } else if (distance < 6.5 && comboCd <= 0) {
            // Within 6.5 blocks the combo needs no roll, and it becomes a hammer one time in three
            // when the hammer is ready.
            choice = hammerCd <= 0 && random.nextInt(3) == 0 ? HAMMER : COMBO;
        } else if (distance < 7.5 && hammerCd <= 0 && random.nextInt(6) == 0) {
            choice = HAMMER;
        } else if (distance > 4.0 && distance < 24.0 && volcanoCd <= 0 && random.nextInt(18) == 0) {
            choice = VOLCANO;
        } else if (distance > 6.0 && distance < 26.0 && splitCd <= 0 && random.nextInt(20) == 0) {
            choice = SPLIT;
        } else if (distance > 8.0 && distance < 24.0 && chargeCd <= 0 && random.nextInt(16) == 0) {
            choice = CHARGE;
        } else if (distance > 5.0 && distance < 28.0 && gazeCd <= 0
                && hasLineOfSight(target) && random.nextInt(22) == 0) {
            choice = GAZE;
        } else if (distance > 8.0 && meteorCd <= 0 && random.nextInt(26) == 0) {
            choice = METEORS;
        }

        if (choice >= 0) {
            getNavigation().stop();
            begin((byte) choice);
            // The beam aim is seeded on the target's centre here, so it starts on target before
            // gazeTick begins trailing it.
            if (choice == GAZE) {
                gazeAt = target.getBoundingBox().getCenter();
            }
            return;
        }

        // He walks in, faster when enraged, and stops and turns in place within 4 blocks.
        if (distance > 4.0) {
            BigWalk.toward(this, target.getX(), target.getY(), target.getZ(), enraged ? 1.2 : 1.0);
        } else {
            getNavigation().stop();
            turnTo(target, 8.0F);
        }
    }

    private void begin(byte pose) {
        // setPose comes first, then the move's cooldown. Shorter cooldowns are used under 75%;
        // SUMMON and CATACLYSM set none because their flags already limit them.
        boolean enraged = getHealth() < getMaxHealth() * 0.75F;
        setPose(pose);
        switch (pose) {
            case COMBO -> comboCd = enraged ? 30 : 42;
            case HAMMER -> hammerCd = enraged ? 64 : 90;
            case SPLIT -> splitCd = enraged ? 140 : 200;
            case VOLCANO -> volcanoCd = enraged ? 150 : 220;
            case METEORS -> meteorCd = enraged ? 220 : 300;
            case CHARGE -> chargeCd = enraged ? 100 : 140;
            case GRAB -> grabCd = enraged ? 180 : 250;
            case GAZE -> gazeCd = enraged ? 110 : 150;
            default -> { }
        }
    }

    private void done() {
        // Rest before the next move is 2 to 6 ticks under 75% health, otherwise 5 to 12.
        boolean enraged = getHealth() < getMaxHealth() * 0.75F;
        setPose(STANCE);
        rest = enraged ? 2 + random.nextInt(5) : 5 + random.nextInt(8);
    }

    private void turnTo(@Nullable LivingEntity target, float maxStep) {
        if (target == null) {
            return;
        }
        // Yaw follows the game's convention, where 0 faces +Z. A target straight along +Z gives
        // atan2 of 90 degrees minus 90, so 0. The turn is capped at maxStep degrees a tick.
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        // A target within 0.01 blocks horizontally has no usable direction, so the yaw is left
        // alone.
        if (dx * dx + dz * dz < 1.0e-4) {
            return;
        }
        float desired = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
        setYaw(Mth.approachDegrees(getYRot(), desired, maxStep));
    }

    private void setYaw(float yaw) {
        setYRot(yaw);
        // Yaw, body and head are set together, so he turns as one piece.
        yBodyRot = yaw;  // he turns whole
        yHeadRot = yaw;
    }

    /** Step forward, unless a wall or a step of more than 2.5 blocks is ahead. */
    private void lunge(ServerLevel level, double speed) {
        // A wall is probed 2 blocks past the step point at waist height, and the ground height at
        // the step point must be within 2.5 blocks of his feet. For example, a 0.45 step probes
        // about 2.45 blocks ahead. The move itself goes through collision.
        Vec3 facing = TitanFx.facing(this);
        Vec3 at = position().add(facing.scale(speed));
        BlockPos wall = BlockPos.containing(at.x + facing.x * 2.0, getY() + 1.0, at.z + facing.z * 2.0);
        if (!level.getBlockState(wall).getCollisionShape(level, wall).isEmpty()) {
            return;
        }
        if (Math.abs(TitanFx.groundY(level, at.x, getY(), at.z) - getY()) > 2.5) {
            return;
        }
        move(MoverType.SELF, new Vec3(facing.x * speed, 0.0, facing.z * speed));
    }

    /** Damage multiplier; higher below three quarters health. */
    private float dmg(float base) {
        // ×1.5 normally and ×1.75 under 75% health, so a base of 14 deals 21 or 24.5.
        return base * (getHealth() < getMaxHealth() * 0.75F ? 1.75F : 1.5F);
    }

    /** One arc, one hit per victim across the whole move. */
    private int swing(ServerLevel level, int tag, double inFront, double reach,
                      double dx, double dz, float damage, double push, double lift) {
        // The struck key pairs the swing tag with the victim's low UUID bits. A victim can be hit
        // once per tag across the two ticks each swing is checked, yet still be hit by the next
        // swing with a new tag. Other Hades and Legionnaires are left out, and each victim strike
        // reports counts toward the result and gets a flare.
        int hit = 0;
        for (LivingEntity target : TitanFx.arc(this, inFront, reach, dx, dz, -1.0, 8.5,
                t -> t instanceof Hades || t instanceof Legionnaire)) {
            if (struck.add(new UUID(tag, target.getUUID().getLeastSignificantBits()))
                    && TitanFx.strike(this, target, dmg(damage), position(), push, lift, 0)) {
                hit++;
                BossFx.flare(level, 0, new Vec3(target.getX(), target.getY(0.6), target.getZ()), 1.4F);
            }
        }
        return hit;
    }

    private void whoosh(float pitch) {
        // Pitch is jittered upward by up to 0.1.
        playSound(UnderworldLords.TITAN_SWING.get(), 3.0F, pitch + random.nextFloat() * 0.1F);
    }

    private void comboTick(ServerLevel level, @Nullable LivingEntity target) {
        // Three beats: lunges on ticks 4 to 6, 12 to 15 and 25 to 28, and swing checks on ticks 7
        // to 8, 16 to 17 and 29 to 30. He re-aims in the windows before each beat, and a poise
        // glint comes one tick before each whoosh.
        int t = stateTicks;
        if (t < 5 || (t >= 9 && t < 13) || (t >= 19 && t < 26)) {
            turnTo(target, 14.0F);
        }
        if (t >= 4 && t < 7) lunge(level, 0.45);
        if (t >= 12 && t < 16) lunge(level, 0.55);
        if (t >= 25 && t < 29) lunge(level, 0.4);

        if (t == 4 || t == 13 || t == 25) {
            whoosh(t == 25 ? 0.7F : 1.0F);
        }
        if (t == 3) poise().glint(TitanFx.local(this, -1.6, 6.5, 3.0), false, 0);
        if (t == 12) poise().glint(TitanFx.local(this, 1.6, 6.5, 3.0), false, 0);
        if (t == 24) poise().glint(TitanFx.local(this, -1.4, 4.0, 3.0), false, 0);

        // Three swings, each checked on two ticks.
        if (t == 7 || t == 8) {
            if (swing(level, 1, -40.0, 30.0, 0.0, 7.2, 14.0F, 1.0, 0.25) > 0) {
                playSound(UnderworldLords.TITAN_PUNCH.get(), 3.0F, 1.0F);
            }
        }
        if (t == 16 || t == 17) {
            int hit = swing(level, 2, -30.0, 40.0, 0.0, 7.8, 18.0F, 1.6, 0.35);
            if (hit > 0) playSound(UnderworldLords.TITAN_PUNCH.get(), 3.5F, 0.85F);
            shake(0);
        }
        if (t == 29 || t == 30) {
            int hit = swing(level, 3, -45.0, 25.0, 0.0, 6.5, 20.0F, 0.4, 1.35);
            if (hit > 0) playSound(UnderworldLords.TITAN_PUNCH.get(), 4.0F, 0.7F);
            TitanFx.dust(level, TitanFx.local(this, 1.0, 0.0, 3.5), 30, 1.0, 0.2);
            shake(0);
        }
        // Ends at COMBO_TICKS. Under half health, one time in three, and with the hammer within 20
        // ticks of ready, it goes straight into HAMMER without the rest done() would give.
        if (t >= COMBO_TICKS) {
            // Below half health the combo may chain into the hammer.
            if (getHealth() < getMaxHealth() * 0.5F && random.nextInt(3) == 0 && hammerCd <= 20) {
                begin(HAMMER);
            } else {
                done();
            }
        }
    }

    private void hammerTick(ServerLevel level, @Nullable LivingEntity target) {
        // He aims until tick 14 and glints at 12. At 18 the blow lands 4.6 blocks ahead, hitting
        // each valid body within 5.2 blocks of that point once; then comes a ring and eight rifts
        // 45 degrees apart, turned 0.2 radians off his facing.
        int t = stateTicks;
        if (t < 14) turnTo(target, 10.0F);
        if (t == 6) playSound(UnderworldLords.HADES_WRATH.get(), 3.5F, 1.0F);
        if (t == 12) poise().glint(TitanFx.local(this, 0.0, 9.0, 1.5), false, 0);
        if (t == 15) whoosh(0.6F);
        if (t == 18) {
            Vec3 at = TitanFx.local(this, 0.0, 0.0, 4.6);
            for (LivingEntity target2 : level().getEntitiesOfClass(LivingEntity.class,
                    new AABB(at, at).inflate(4.8, 4.0, 4.8))) {
                if (target2 != this && target2.isAlive() && !(target2 instanceof Legionnaire)
                        && !(target2 instanceof Hades)
                        && !(target2 instanceof Player sp && (sp.isCreative() || sp.isSpectator()))
                        && target2.position().distanceTo(at) <= 5.2) {
                    TitanFx.strike(this, target2, dmg(26.0F), at, 1.2, 0.9, 0);
                }
            }
            TitanFx.impact(level, at, 1.6F, true);
            ring(at);
            for (int i = 0; i < 8; i++) {
                Vec3 dir = TitanFx.facing(this).yRot((float) (i * Math.PI / 4.0 + 0.2));
                rifts.add(new TitanFx.Rift(this, at.add(dir.scale(1.5)), dir, 6.0, 1.5, 1.6, 8.0F, true));
            }
            playSound(UnderworldLords.HEFASTOS_QUAKE.get(), 5.0F, 0.6F);
            shake(1);
        }
        if (t >= HAMMER_TICKS) done();
    }

    private void splitTick(ServerLevel level, @Nullable LivingEntity target) {
        // He aims until tick 24 and glints at 22. At 32 comes an impact 4 blocks ahead, a wide
        // swing with tag 4, and radiating rifts that erupt.
        int t = stateTicks;
        if (t < 24) turnTo(target, 8.0F);
        if (t == 8) playSound(UnderworldLords.HADES_WRATH.get(), 6.0F, 0.6F);
        if (t == 22) poise().glint(TitanFx.local(this, 0.0, 8.5, 2.0), true, 14);
        if (t == 30) whoosh(0.5F);
        if (t == 32) {
            Vec3 at = TitanFx.local(this, 0.0, 0.0, 4.0);
            TitanFx.impact(level, at, 2.0F, true);
            swing(level, 4, -50.0, 50.0, 0.0, 7.0, 20.0F, 1.2, 1.0);

            // Six spokes, or eight under half health. The first spoke points at the target and
            // runs 30 blocks; the others are evenly spaced and run 22.
            int spokes = getHealth() < getMaxHealth() * 0.5F ? 8 : 6;
            Vec3 facing;
            if (target != null) {
                facing = target.position().subtract(at).multiply(1, 0, 1).normalize();
            } else {
                facing = TitanFx.facing(this);
            }
            // If the target stands on the impact point the flat offset is near zero and normalizes
            // to zero, which this check replaces with his own facing.
            if (facing.lengthSqr() < 0.5) {
                facing = TitanFx.facing(this);
            }
            for (int i = 0; i < spokes; i++) {
                Vec3 dir = facing.yRot((float) (i * Math.PI * 2.0 / spokes));
                rifts.add(new TitanFx.Rift(this, at, dir, i == 0 ? 30.0 : 22.0, 1.2, 2.6,
                                dmg(15.0F), true).erupting(32));
            }
            playSound(UnderworldLords.HEFASTOS_QUAKE.get(), 7.0F, 0.5F);
            shake(2);
        }
        if (t == 64) shake(1);
        if (t >= SPLIT_TICKS) done();
    }

    private void volcanoTick(ServerLevel level, @Nullable LivingEntity target) {
        // At tick 24 one spire rises under each foe within 40, placed where that foe's current
        // motion carries them in 10 ticks.
        int t = stateTicks;
        if (t < 14) turnTo(target, 8.0F);
        if (t == 22) playSound(UnderworldLords.HADES_WRATH.get(), 6.0F, 0.55F);
        if (t == 16) poise().glint(TitanFx.local(this, 0.0, 9.0, 1.0), true, 12);
        if (t == 24) {
            boolean enraged = getHealth() < getMaxHealth() * 0.5F;
            // One spire under each foe, led by their motion.
            List<Player> foes = TitanFx.foes(this, 40.0);
            for (Player foe : foes) {
                Vec3 ahead = foe.position().add(foe.getDeltaMovement().scale(10.0));
                TitanFx.spire(level, this, ahead, 9.0F + random.nextFloat() * 3.0F,
                                3.4F + random.nextFloat(), 18, 96, dmg(16.0F), true);
            }
            // More spires scattered around the first foe, none within 5 blocks of him.
            int calms = enraged ? 8 : 5;
            Vec3 anchor = foes.isEmpty() ? TitanFx.local(this, 0.0, 0.0, 10.0) : foes.get(0).position();
            for (int i = 0; i < calms; i++) {
                double a = random.nextDouble() * Math.PI * 2.0;
                double r = 5.0 + random.nextDouble() * 10.0;
                Vec3 spot = anchor.add(Math.cos(a) * r, 0.0, Math.sin(a) * r);
                if (spot.distanceToSqr(position()) < 5.0 * 5.0) {
                    continue;
                }
                TitanFx.spire(level, this, spot, 6.0F + random.nextFloat() * 6.0F,
                                2.6F + random.nextFloat() * 1.6F, 22 + random.nextInt(26),
                                80 + random.nextInt(30), dmg(14.0F), random.nextInt(2) == 0);
            }
            shake(1);
        }
        if (t >= VOLCANO_TICKS) done();
    }

    private void meteorTick(ServerLevel level, @Nullable LivingEntity target) {
        // The move itself only aims, roars and glints. At tick 30 it loads 11 meteors, or 16 under
        // half health, and tickMeteors drops them over the following ticks.
        int t = stateTicks;
        if (t < 26) turnTo(target, 8.0F);
        if (t == 12) playSound(UnderworldLords.HADES_WRATH.get(), 6.0F, 0.5F);
        if (t == 20) poise().glint(TitanFx.local(this, 0.0, 10.0, 0.5), true, 12);
        if (t == 30) {
            meteorsLeft = getHealth() < getMaxHealth() * 0.5F ? 16 : 11;
            meteorGap = 0;
            shake(0);
        }
        if (t >= METEOR_TICKS) done();
    }

    /** Drops queued meteors one at a time at a random foe's predicted position. */
    private void tickMeteors(ServerLevel level) {
        // With meteorGap set to 0 the first meteor drops on the next step, since the decrement
        // goes to -1; each later one waits 3 to 7 ticks.
        if (meteorsLeft <= 0 || --meteorGap > 0) {
            return;
        }
        List<Player> foes = TitanFx.foes(this, 56.0);
        // With no foe within 56 blocks the rest of the queue is dropped, not held.
        if (foes.isEmpty()) {
            meteorsLeft = 0;
            return;
        }
        Player foe = foes.get(random.nextInt(foes.size()));
        // Every fourth meteor lands exactly on the predicted spot; the rest scatter around it.
        double spread = meteorsLeft % 4 == 0 ? 0.0 : 2.0 + random.nextDouble() * 8.0;
        double a = random.nextDouble() * Math.PI * 2.0;
        Vec3 mark = foe.position().add(foe.getDeltaMovement().scale(18.0))
                .add(Math.cos(a) * spread, 0.0, Math.sin(a) * spread);
        TitanFx.meteor(level, this, mark, 1.1F + random.nextFloat() * 1.1F, 26, dmg(16.0F), false);
        meteorsLeft--;
        meteorGap = 3 + random.nextInt(5);
    }

    private void chargeTick(ServerLevel level, @Nullable LivingEntity target) {
        int t = stateTicks;
        // Before CHARGE_GO he keeps re-aiming at the target; after that chargeDir is fixed for the
        // run. With no target, the direction from the previous charge is kept.
        if (t < CHARGE_GO) {
            // Wind-up: keep aiming at the target until the run starts.
            if (target != null) {
                Vec3 want = target.position().subtract(position()).multiply(1, 0, 1);
                if (want.lengthSqr() > 1.0e-4) {
                    chargeDir = want.normalize();
                }
            }
            setYaw((float) (Mth.atan2(chargeDir.z, chargeDir.x) * Mth.RAD_TO_DEG) - 90.0F);
            if (t == 4) playSound(UnderworldLords.HADES_WRATH.get(), 4.0F, 1.2F);
            if (t == 6) poise().glint(TitanFx.local(this, 0.0, 7.5, 2.4), true, CHARGE_TICKS);
            if (t % 3 == 0) {
                TitanFx.dust(level, position(), 12, 1.0, 0.1);
            }
            return;
        }
        // Stops short of a drop ahead.
        BlockPos floor = BlockPos.containing(getX() + chargeDir.x * 3.0, getY() - 0.5,
                getZ() + chargeDir.z * 3.0);
        // If both the block 3 ahead below his feet and the one under it are not solid, the run
        // stops early rather than carrying him off an edge.
        if (!level.getBlockState(floor).isSolid() && !level.getBlockState(floor.below()).isSolid()) {
            setDeltaMovement(Vec3.ZERO);
            done();
            return;
        }
        // 0.95 blocks a tick along the locked direction; vertical speed is kept so he still
        // follows the ground.
        setDeltaMovement(chargeDir.x * 0.95, getDeltaMovement().y, chargeDir.z * 0.95);
        setYaw((float) (Mth.atan2(chargeDir.z, chargeDir.x) * Mth.RAD_TO_DEG) - 90.0F);
        if (t % 3 == 0) {
            TitanFx.dust(level, position(), 16, 1.4, 0.2);
            playSound(UnderworldLords.TITAN_STEP.get(), 2.5F, 0.8F);
        }
        // Through whoever is in the way, once each.
        for (LivingEntity target2 : level().getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(1.0))) {
            // Each body touching his box is struck at most once per charge, through struck by
            // plain UUID; Legionnaires pass through.
            if (target2 != this && target2.isAlive() && !(target2 instanceof Legionnaire)
                    && struck.add(target2.getUUID())
                    && !(target2 instanceof Player sp && (sp.isCreative() || sp.isSpectator()))
                    && TitanFx.strike(this, target2, dmg(22.0F), position(), 1.6, 0.7, 0)) {
                playSound(UnderworldLords.TITAN_PUNCH.get(), 3.0F, 0.6F);
            }
        }
        // A wall hit after tick 15 stuns him. The two-tick grace stops a collision at the very
        // start of the run from stunning him at once.
        if (horizontalCollision && t > CHARGE_GO + 2) {
            TitanFx.impact(level, TitanFx.local(this, 0.0, 1.0, 2.4), 1.2F, true);
            setDeltaMovement(Vec3.ZERO);
            shake(1);
            setPose(STUN);
            return;
        }
        if (t >= CHARGE_TICKS) {
            setDeltaMovement(Vec3.ZERO);
            done();
        }
    }

    /**
     * The aim moves 15% of the way to the target's centre each tick. A target that has stepped 4
     * blocks away drags the aim 0.6 blocks this tick, so a moving target can outrun the beam.
     */
    private void gazeTick(ServerLevel level, @Nullable LivingEntity target) {
        int t = stateTicks;
        if (target != null) {
            // The aim follows the target slowly.
            gazeAt = gazeAt.lerp(target.getBoundingBox().getCenter(), 0.15);
            turnTo(target, 3.0F);
        }
        if (t == 2) playSound(UnderworldLords.HADES_SPEAK.get(), 4.0F, 0.5F);
        if (t == 6) poise().glint(eyes(), true, GAZE_TICKS);
        // The beam is cast on ticks 16 to 47, but it hurts only on ticks divisible by 4, which is
        // eight hits at most. The darkness, slowness and fire are added only when the hit lands.
        if (t >= GAZE_FIRE && t < GAZE_FIRE + 32) {
            Vec3 eyes = eyes();
            LivingEntity seen = HadesBeam.cast(level, this, eyes,
                    gazeAt.subtract(eyes).normalize(), 40.0, 1.2,
                    a -> a instanceof Legionnaire, 0, 0.7F, 0);
            if (seen != null && t % 4 == 0
                    && seen.hurt(damageSources().indirectMagic(this, this), dmg(5.0F))) {
                seen.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0), this);
                seen.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1), this);
                seen.igniteForSeconds(3.0F);
            }
        }
        if (t >= GAZE_TICKS) done();
    }

    private void grabTick(ServerLevel level, @Nullable LivingEntity target) {
        // Aim until 9, lunge on ticks 8 to 11, then try to catch on ticks 11 to 14. The first body
        // in the arc that is a player or under 3 blocks tall is taken and lightly hurt.
        int t = stateTicks;
        if (t < 9) turnTo(target, 15.0F);
        if (t == 3) poise().glint(TitanFx.local(this, 1.6, 5.0, 3.5), true, 14);
        if (t == 7) whoosh(0.8F);
        if (t >= 8 && t < 12) lunge(level, 0.6);

        if (t >= 11 && t <= 14 && grabbed == null) {
            for (LivingEntity target2 : TitanFx.arc(this, -10.0, 60.0, 0.0, 6.2, -1.0, 6.5,
                    a -> a instanceof Hades || a instanceof Legionnaire)) {
                // Only players and anything shorter than three blocks can be held.
                if (target2 instanceof Player || target2.getBbHeight() < 3.0F) {
                    grabbed = target2.getUUID();
                    target2.hurt(damageSources().mobAttack(this), dmg(6.0F));
                    playSound(UnderworldLords.TITAN_GRAB.get(), 3.0F, 0.8F);
                    break;
                }
            }
        }

        // The held entity is looked up again each tick; if it is gone or dead the hold is cleared.
        LivingEntity held = grabbed != null && level.getEntity(grabbed) instanceof LivingEntity he
                && he.isAlive() ? he : null;
        if (grabbed != null && held == null) {
            grabbed = null;
        }
        // If nothing is held by tick 30 the move ends early instead of playing the empty slams.
        if (t == 30 && held == null) {
            done();
            return;
        }

        // Up to tick 68 the held body follows the hand path. Its invulnerable time is zeroed
        // before each slam at 37 and 54, so the slam lands despite the recent grab damage.
        if (held != null && t < 69) {
            Vec3 at = grabPoint(t);
            TitanFx.hold(held, at);

            // Two smashes while held.
            if (t == 37 || t == 54) {
                held.invulnerableTime = 0;
                held.hurt(damageSources().mobAttack(this), dmg(16.0F));
                TitanFx.impact(level, at.add(0, -0.5, 0), 1.2F, true);
                ring(at);
                shake(1);
            }
            if (t == 32 || t == 50) {
                playSound(UnderworldLords.HADES_WRATH.get(), 3.0F, 1.1F);
            }
        }
        // At tick 69 the hold ends with a throw; the move then idles until GRAB_TICKS.
        if (t == 69 && held != null) {
            release(level, true);
        }
        if (t >= GRAB_TICKS) done();
    }

    /** Hand position along the keyed path at {@code tick}, eased between keys. */
    private Vec3 grabPoint(int tick) {
        // {tick, local x, local y, local z}
        double[][] path = {
                {14, 1.6, 4.5, 4.6},
                {32, 1.2, 10.8, 1.4},
                {36, 1.0, 1.2, 4.8},
                {38, 1.0, 1.0, 4.8},
                {50, 1.2, 10.8, 1.4},
                {54, 1.0, 1.0, 4.8},
                {56, 1.0, 1.2, 4.6},
                {66, 3.0, 7.5, -1.2},
                {69, 1.6, 6.5, 4.0},
        };
        // The first key at or after the tick ends the segment. Before 14, the 14-to-32 segment is
        // used with progress clamped to 0; past 69, no key matches and the span runs from the
        // first key to the last.
        double[] from = path[0];
        double[] to = path[path.length - 1];
        for (int i = 1; i < path.length; i++) {
            if (tick <= path[i][0]) {
                from = path[i - 1];
                to = path[i];
                break;
            }
        }
        // Example: tick 34 lies in the 32-to-36 segment with progress 0.5. Column two drops from
        // 10.8 to 1.2, so the falling ease gives 0.25 and values of 1.15, 8.4 and 2.25 for the
        // three columns.
        double span = to[0] == from[0] ? 1.0 : Mth.clamp((tick - from[0]) / (to[0] - from[0]), 0.0, 1.0);
        // Falling segments accelerate; the others use smoothstep.
        double ease = to[2] < from[2] ? span * span : span * span * (3.0 - 2.0 * span);
        double height = Mth.lerp(ease, from[1], to[1]);
        double depth = Mth.lerp(ease, from[2], to[2]);
        double up = Mth.lerp(ease, from[3], to[3]);
        return TitanFx.local(this, height, depth, up);
    }

    /** Let go of whoever is held, optionally hurling them forward. */
    private void release(ServerLevel level, boolean hurl) {
        // A no-op when nothing is held, so every reset path can call it freely.
        if (grabbed == null) {
            return;
        }
        if (level.getEntity(grabbed) instanceof LivingEntity who && who.isAlive()) {
            Vec3 facing = TitanFx.facing(this);
            if (hurl) {
                // For a throw, invulnerable time is zeroed so the damage lands, then he is
                // launched 2.3 along Hades's facing and 0.8 upward.
                who.invulnerableTime = 0;
                who.hurt(damageSources().mobAttack(this), dmg(8.0F));
                who.setDeltaMovement(facing.x * 2.3, 0.8, facing.z * 2.3);
                whoosh(0.7F);
            }
            // syncVelocity sends the new velocity to the client. The reset fall distance keeps the
            // drop from his hand out of any fall damage.
            who.syncVelocity = true;
            who.fallDistance = 0.0F;
        }
        grabbed = null;
    }

    private void summonTick(ServerLevel level, @Nullable LivingEntity target) {
        // At tick 20 three Legionnaires appear around each foe within 40: 120 degrees apart with
        // up to 0.6 radians of jitter, 4 to 6 blocks out, each set on that foe.
        int t = stateTicks;
        if (t == 4) playSound(UnderworldLords.HADES_WRATH.get(), 5.0F, 0.7F);
        if (t == 20) {
            for (Player foe : TitanFx.foes(this, 40.0)) {
                // Three soldiers around each foe.
                for (int i = 0; i < 3; i++) {
                    double a = i * Math.PI * 2.0 / 3.0 + random.nextDouble() * 0.6;
                    double r = 4.0 + random.nextDouble() * 2.0;
                    BlockPos spot = BlockPos.containing(foe.getX() + Math.cos(a) * r,
                            foe.getY() + 1.0, foe.getZ() + Math.sin(a) * r);
                    // The spawn starts one block above the foe's feet and steps down at most four
                    // blocks while the block below is not solid.
                    int guard = 0;
                    while (guard++ < 4 && !level.getBlockState(spot.below()).isSolid()) {
                        spot = spot.below();
                    }
                    Legionnaire soldier = UnderworldLife.LEGIONNAIRE.get().create(level, EntitySpawnReason.MOB_SUMMONED);
                    if (soldier != null) {
                        soldier.snapTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5,
                                random.nextFloat() * 360.0F, 0.0F);
                        soldier.finalizeSpawn(level, level.getCurrentDifficultyAt(spot),
                                EntitySpawnReason.MOB_SUMMONED, null);
                        soldier.setTarget(foe);
                        level.addFreshEntity(soldier);
                        BossFx.pillar(level, 0, soldier.position(), 3.5, 0.7F, 16);
                    }
                }
            }
            TitanFx.impact(level, TitanFx.local(this, 1.0, 0.0, 3.6), 1.2F, true);
            shake(1);
        }
        if (t >= SUMMON_TICKS) done();
    }

    /* ------------------------------------------------------------------ *
     * Cataclysm: the leap, and the landing
     * ------------------------------------------------------------------ */
    private void cataclysmTick(ServerLevel level, @Nullable LivingEntity target) {
        // At tick 18 the leap is planned and gravity switched off. Ticks 19 to 50 fly the arc by
        // setting position directly, 50 is the landing, and the move ends at CATACLYSM_TICKS.
        int t = stateTicks;
        if (t < 18) turnTo(target, 10.0F);
        if (t == 4) playSound(UnderworldLords.HADES_WRATH.get(), 8.0F, 0.45F);
        if (t == 12) poise().glint(TitanFx.local(this, 0.0, 9.0, 1.0), true, 50);

        if (t == 18) {
            Vec3 goal = (target != null ? target.position() : TitanFx.local(this, 0.0, 0.0, 12.0))
                    .subtract(position()).multiply(1, 0, 1);
            // The reach is capped at 26 and he lands 3 short of it. A target 20 blocks away gives
            // a landing 17 ahead, and one 2 away gives 0, so he leaps straight up.
            double reach = Mth.clamp(goal.length(), 0.0, 26.0);
            Vec3 facing = goal.lengthSqr() < 1.0e-4 ? TitanFx.facing(this)
                    : goal.normalize();
            Vec3 land = position().add(facing.scale(Math.max(0.0, reach - 3.0)));
            leapFrom = position();
            leapTo = new Vec3(land.x, TitanFx.groundY(level, land.x, getY() + 3.0, land.z), land.z);

            // Leap height: open air above his head, up to 18 blocks.
            int ceiling = 0;
            BlockPos head = BlockPos.containing(getX(), getY() + 10.0, getZ());
            while (ceiling < 18 && level.getBlockState(head.above(ceiling)).getCollisionShape(
                    level, head.above(ceiling)).isEmpty()) {
                ceiling++;
            }
            leapApex = Math.max(2.0, ceiling - 1.0);
            TitanFx.impact(level, position(), 1.2F, true);
            playSound(UnderworldLords.TITAN_SWING.get(), 4.0F, 0.4F);
            // The arc is flown by position.
            setNoGravity(true);
        }
        if (t > 18 && t <= 50) {
            // Progress runs 0 to 1 over 32 ticks. Height follows a quarter sine up to the full
            // apex at 0.55 and a quarter cosine back down to 0 at 1. At tick 35, progress is about
            // 0.53, just short of the apex.
            double f = (t - 18) / 32.0;
            double rise = f < 0.55 ? Math.sin(f / 0.55 * Math.PI / 2.0)
                    : Math.cos((f - 0.55) / 0.45 * Math.PI / 2.0);
            Vec3 spot = leapFrom.lerp(leapTo, f).add(0.0, leapApex * rise, 0.0);
            setPos(spot.x, spot.y, spot.z);
            setDeltaMovement(Vec3.ZERO);
            if (t % 3 == 0) {
                BossFx.spurt(level, 0, position(), 2.0F);
            }
        }
        // Gravity comes back as he lands. Damage falls off with distance as dmg(30) times max(0.4,
        // 1 − d/11): at 5.5 blocks that is half, and from about 6.6 blocks outward it stays at the
        // 0.4 floor.
        if (t == 50) {
            setNoGravity(false);
            // Landing: damage falls off with distance.
            Vec3 land = TitanFx.local(this, 0.0, 0.0, 3.0);
            for (LivingEntity target2 : level().getEntitiesOfClass(LivingEntity.class,
                    new AABB(land, land).inflate(10.0, 5.0, 10.0))) {
                if (target2 != this && target2.isAlive() && !(target2 instanceof Legionnaire)
                        && !(target2 instanceof Hades)
                        && !(target2 instanceof Player sp && (sp.isCreative() || sp.isSpectator()))) {
                    double range = target2.position().distanceTo(land);
                    if (range <= 10.5) {
                        TitanFx.strike(this, target2, dmg(30.0F) * (float) Math.max(0.4, 1.0 - range / 11.0),
                                land, 1.6, 1.0, 4);
                    }
                }
            }
            TitanFx.impact(level, land, 2.6F, true);
            BossFx.flare(level, 0, land.add(0, 2.0, 0), 4.0F);
            ring(land);
            // Ten erupting rifts radiate 36 degrees apart. Then seven spires ring the landing 11
            // blocks out, rising 6 to 24 ticks after it, 3 ticks apart.
            for (int i = 0; i < 10; i++) {
                Vec3 dir = TitanFx.facing(this).yRot((float) (i * Math.PI / 5.0));
                rifts.add(new TitanFx.Rift(this, land.add(dir.scale(2.0)), dir,
                                30.0, 1.5, 2.8, dmg(15.0F), true).erupting(26));
            }
            // A ring of spires around the landing, rising one after another.
            for (int i = 0; i < 7; i++) {
                double a = i * Math.PI * 2.0 / 7.0 + 0.3;
                Vec3 at = land.add(Math.cos(a) * 11.0, 0.0, Math.sin(a) * 11.0);
                TitanFx.spire(level, this, at, 8.0F + random.nextFloat() * 4.0F,
                                3.4F, 6 + i * 3, 110, dmg(14.0F), true);
            }
            // Eight more meteors are queued with an 18-tick delay before the first.
            meteorsLeft = 8;
            meteorGap = 18;
            playSound(UnderworldLords.HEFASTOS_QUAKE.get(), 8.0F, 0.45F);
            playSound(UnderworldLords.TITAN_METEOR_LAND.get(), 8.0F, 0.5F);
            shake(2);
        }
        if (t == 92) playSound(UnderworldLords.HADES_WRATH.get(), 7.0F, 0.6F);
        if (t >= CATACLYSM_TICKS) done();
    }

    /* ------------------------------------------------------------------ *
     * Ground ring
     * ------------------------------------------------------------------ */
    private void ring(Vec3 at) {
        // Restarting replaces any ring in flight and forgets who it already hit. The server visual
        // uses the same start radius and growth as tickRing.
        ringT = 0;
        ringAt = at;
        ringHit.clear();
        if (level() instanceof ServerLevel level) {
            BossFx.ring(level, 0, at, 2.0, 1.1, 20, 2.4F);
        }
    }

    private void tickRing(ServerLevel level) {
        if (ringT < 0) {
            return;
        }
        // The radius grows 1.1 a tick from 2.0, and only bodies within 1.1 of the edge and no more
        // than 1.2 above its height are hit. At ringT 5 the edge sits at 7.5, so a body 7.0 out is
        // hit and one 9.0 out is not.
        double reach = 2.0 + ringT * 1.1;
        Vec3 at = ringAt;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(reach + 1.0, 2.0, reach + 1.0))) {
            if (target == this || !target.isAlive() || target instanceof Legionnaire
                    || ringHit.contains(target.getUUID())
                    || (target instanceof Player p && (p.isCreative() || p.isSpectator()))) {
                continue;
            }
            if (Math.abs(Math.hypot(target.getX() - at.x, target.getZ() - at.z) - reach) > 1.1
                    || target.getY() > at.y + 1.2) {
                continue;
            }
            // Marked before the damage, so a hit that is blocked still uses up that body's one
            // chance against this ring.
            ringHit.add(target.getUUID());
            if (target.hurt(damageSources().mobAttack(this), dmg(12.0F))) {
                target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0), this);
                target.push(0.0, 0.7, 0.0);
                target.syncVelocity = true;
            }
        }
        ringT++;
        // The ring lives for ringT 0 to 18, reaching about 21.8 blocks.
        if (ringT > 18) {
            ringT = -1;
        }
    }

    /* ------------------------------------------------------------------ *
     * Beaten
     * ------------------------------------------------------------------ */
    private void tickYield(ServerLevel level) {
        // Held in place. At tick 60 he drops loot once, credited to the last player who hurt him
        // if any, plus 600 experience split into orb sizes by ExperienceOrb.getExperienceValue.
        getNavigation().stop();
        setDeltaMovement(Vec3.ZERO);
        if (stateTicks == 60) {
            Player killer = getLastHurtByPlayer();
            dropFromLootTable(level, killer != null ? damageSources().playerAttack(killer) : damageSources().generic(), killer != null);
            int xp = 600;
            while (xp > 0) {
                int part = ExperienceOrb.getExperienceValue(xp);
                xp -= part;
                level.addFreshEntity(new ExperienceOrb(level, getX(), getY() + 1.0, getZ(), part));
            }
            level.playSound(null, getX(), getY(), getZ(), UnderworldLords.HADES_DEAL.get(), SoundSource.HOSTILE, 3.0F, 0.8F);
        }
        // After the yield beat he returns, unless a quest holds him.
        if (stateTicks >= YIELD_TICKS && !LordsQuest.holds(this)) {
            beginReturn(level);
        }
    }

    /** Back to the throne, whole, with the wreckage set to mend. */
    private void calmDown(ServerLevel level) {
        // Hard reset: drops any hold and the serpent, starts mending the ruin, stops the blast,
        // ring and meteors, and calms poise. He is teleported home if home is set, otherwise
        // reseated where he stands, at full health.
        release(level, false);
        dropSerpent(level);
        ruin.beginMending();
        blastT = -1;
        setInvisible(false);
        noPhysics = false;
        poise().calm();
        BossFx.pillar(level, 0, position(), 11.0, 2.0F, 22);
        if (home != null) {
            teleportTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
            BossFx.pillar(level, 0, Vec3.atBottomCenterOf(home), 11.0, 2.0F, 22);
        }
        setHealth(getMaxHealth());
        setTarget(null);
        ringT = -1;
        meteorsLeft = 0;
        setPose(SIT);
        holdSeat();
        bossBar.clear();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage tagged to bypass invulnerability skips poise and every gate below.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return super.hurtServer(level, source, amount);
        }
        if (level().isClientSide()) {
            return false;
        }
        // The gates run in this order, refusing damage each time: apparition, yielded, seated,
        // rising, fire/fall/explosion, then unbinding, sunk or returning.
        if (apparition) {
            // An apparition takes no damage.
            return false;
        }
        byte pose = pose();
        if (pose == YIELD) {
            return false;
        }
        // A player's hit while he sits provokes him even if the damage is fire or explosion,
        // because this check comes before the type filter.
        if (pose == SIT) {
            // Striking him while seated provokes him.
            if (source.getEntity() instanceof Player foe) {
                if (!foe.isCreative() && !foe.isSpectator()) {
                    provoke(foe);
                }
            }
            return false;
        }
        if (pose == RISE) {
            return false;
        }
        if (source.is(DamageTypeTags.IS_FIRE)
                || source.is(DamageTypeTags.IS_FALL)
                || source.is(DamageTypeTags.IS_EXPLOSION)) {
            return false;
        }
        if (pose == UNBIND || pose == SUNK || pose == RETURN) {
            return false;
        }

        // A player's hit may draw his attention.
        if (source.getEntity() instanceof Player foe
                && (getTarget() == null || random.nextInt(4) == 0)) {
            setTarget(foe);
        }
        // A stunned Hades takes 1.6 times the raw amount before poise, so 10 becomes 16. Poise
        // then returns how much it lets through, and only that reaches health.
        float dealt = poise().harm(source, pose == STUN ? amount * 1.6F : amount);
        if (dealt <= 0.0F) {
            // Poise absorbed the hit.
            return false;
        }
        boolean hurt = super.hurtServer(level, source, dealt);
        if (hurt) {
            poise().hurt(source, dealt);
        }
        return hurt;
    }

    /** He cannot be killed: held just under half health until unbound, and he yields
     *  at 1 health. */
    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        // Runs after health is reduced. Before unbinding, health cannot end below 49%: at 1000
        // max, a 200 hit from 600 leaves 490, and the next stance tick sees it under 50% and
        // unbinds.
        super.actuallyHurt(level, source, amount);
        if (!unbound && pose() != SIT && pose() != YIELD && getHealth() < getMaxHealth() * 0.49F) {
            setHealth(getMaxHealth() * 0.49F);
        }
        if (pose() == SIT || pose() == YIELD || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }
        // Any non-bypass damage that would leave 1 or less sets health to 1 and yields instead of
        // killing.
        if (getHealth() <= 1.0F) {
            setHealth(1.0F);
            yieldNow();
        }
    }

    private void yieldNow() {
        // Server only. It drops the hold, restores gravity, clears the ring, meteors and bar,
        // plays the quest's yield scene, and tells LordsQuest before deciding whether to announce.
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        release(level, false);
        setNoGravity(false);
        setPose(YIELD);
        ringT = -1;
        meteorsLeft = 0;
        bossBar.clear();
        Cutscenes.scene(this, LordsQuest.yieldScene(this), 160, 64.0);
        LordsQuest.hadesYielded(this);
        // Without a quest holding him, the yield is announced.
        if (!LordsQuest.holds(this)) {
            for (ServerPlayer watcher : level.getEntitiesOfClass(ServerPlayer.class,
                    getBoundingBox().inflate(64.0))) {
                watcher.sendSystemMessage(Component.translatable("aoso.hades.yields")
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
            }
        }
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Seated and main hand only. The server speaks and offers deals, while the client also
        // returns success so the hand swings.
        if (hand == InteractionHand.MAIN_HAND && calm()) {
            if (player instanceof ServerPlayer online) {
                speak();
                HadesDeals.offer(online, this);
            }
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    /* ------------------------------------------------------------------ *
     * Speech (broadcast)
     * ------------------------------------------------------------------ */
    private int speakAnim;

    void speak() {
        // The event reaches clients to start the mouth, and the sound plays from the server side.
        level().broadcastEntityEvent(this, EVENT_SPEAK);
        playSound(UnderworldLords.HADES_SPEAK.get(), 2.2F, 0.85F + random.nextFloat() * 0.1F);
    }

    /** Mouth-open amount for the speaking animation. */
    public float speaking(float partialTick) {
        // Mouth opening follows half a sine over the animation. With speakAnim at 25 and
        // partialTick 0, progress is 0.5 and the mouth is fully open; at 50 it is shut.
        float k = speakAnim <= 0 ? 0.0F : (SPEAK_TICKS - speakAnim + partialTick) / (float) SPEAK_TICKS;
        return k <= 0.0F ? 0.0F : Mth.sin(Mth.clamp(k, 0.0F, 1.0F) * (float) Math.PI);
    }

    /* ------------------------------------------------------------------ *
     * Immovable.
     * ------------------------------------------------------------------ */
    @Override
    public boolean isPushable() {
        // None of these take effect on him. Pushes he applies to others still work.
        return false;
    }

    @Override
    protected void doPush(Entity other) {
    }

    @Override
    public void push(double dx, double dy, double dz) {
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // He never despawns with distance and keeps custom persistence, so he stays in his arena.
        return false;
    }

    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }

    @Override
    public boolean canTeleport(Level from, Level to) {
        // Refuses every dimension change.
        return false;
    }

    @Override
    public boolean fireImmune() {
        // Fire immunity matches the zero lava and fire path malus set in the constructor.
        return true;
    }

    @Override
    public boolean isInWall() {
        // Suffocation checks are skipped while seated, sinking or sunk, when he is set into or
        // under blocks on purpose.
        return !calm() && pose() != SUNK && pose() != UNBIND && super.isInWall();
    }

    /** Not targetable while sunk. */
    @Override
    public boolean isPickable() {
        // Not pickable while sunk.
        return pose() != SUNK && super.isPickable();
    }

    /* ------------------------------------------------------------------ *
     * Aura dust particles
     * ------------------------------------------------------------------ */
    static final DustParticleOptions AURA =
            new DustParticleOptions(
                    Nbt.rgb(new Vector3f(0.75F, 0.06F, 0.04F)), 1.8F);
    static final DustParticleOptions AURA_DARK =
            new DustParticleOptions(
                    Nbt.rgb(new Vector3f(0.12F, 0.02F, 0.03F)), 2.2F);

    /* ------------------------------------------------------------------ *
     * The palace.
     * ------------------------------------------------------------------ */
    /** See {@link FurnaceRuin}. */
    FurnaceRuin ruin() {
        // Gives same-package code the ruin instance this entity ticks and saves.
        return ruin;
    }

    /** Whether a column belongs to the arena floor the blast may break. */
    boolean onFloor(int x, int z) {
        // In the steam_city caldera only columns whose SteamCaldera.ring is 0 break. Elsewhere the
        // floor is every column within 30 blocks of home, or of the blast centre if home is unset.
        if (level().dimension().identifier().getPath().equals("steam_city")
                && SteamCaldera.inCaldera(x, z)) {
            return SteamCaldera.ring(x, z) == 0;
        }
        // Elsewhere, anything within 30 blocks of home.
        Vec3 centre = home != null ? Vec3.atBottomCenterOf(home) : blastAt;
        return Math.hypot(x + 0.5 - centre.x, z + 0.5 - centre.z) < 30.0;
    }

    /* ------------------------------------------------------------------ *
     * Seismic wave: a ring expanding over the floor, breaking it as it passes
     * ------------------------------------------------------------------ */
    private void tickBlast(ServerLevel level) {
        if (blastT < 0) {
            return;
        }
        // Reads then advances the counter. The band's inner edge grows 0.95 a tick from 2.5 and it
        // is 0.95 wide, so at t = 10 it spans 12.0 to 12.95.
        int t = blastT++;
        double gap = 2.5 + t * 0.95;
        double range = gap + 0.95;
        Vec3 at = blastAt;
        int floor = Mth.floor(at.y);

        // Two visual rings start once. The first starts at 3.45, the outer edge of the first band,
        // and both use the same growth and a 47-tick life.
        if (t == 0) {
            BossFx.ring(level, 0, new Vec3(at.x, floor, at.z), 3.45,
                    0.95, 47, 5.0F);
            BossFx.ring(level, 1, new Vec3(at.x, floor, at.z), 2.6,
                    0.95, 47, 2.6F);
        }

        // Break the floor in this tick's band of the ring.
        int ring = Mth.ceil(range);
        // Each column whose centre lies in this tick's band and on the arena floor is handled
        // once, as the ring passes it.
        for (int dx = -ring; dx <= ring; dx++) {
            for (int dz = -ring; dz <= ring; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d < gap || d >= range) {
                    continue;
                }
                int fx = Mth.floor(at.x) + dx;
                int fz = Mth.floor(at.z) + dz;
                if (!onFloor(fx, fz)) {
                    continue;
                }
                BlockPos surface = new BlockPos(fx, floor - 1, fz);
                // About a third of floor blocks are removed, a third of those leaving magma
                // underneath; another third become magma or cracked brick; the rest are left.
                double roll = random.nextDouble();
                if (roll < 0.34) {
                    ruin.ruin(level, surface, Blocks.AIR.defaultBlockState(),
                            1.3 + random.nextDouble() * 0.8, at);
                    if (random.nextInt(3) == 0) {
                        ruin.ruin(level, surface.below(), Blocks.MAGMA_BLOCK.defaultBlockState(),
                                0, at);
                    }
                } else if (roll < 0.66) {
                    ruin.ruin(level, surface,
                            random.nextBoolean() ? Blocks.MAGMA_BLOCK.defaultBlockState()
                                    : Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),
                            0, at);
                }
                // Tall walls crack; anything lower is knocked down.
                BlockPos foot = surface.above();
                // If the block above the floor is not air, it counts as a wall when the block five
                // above the floor is also solid. Walls get cracked from the floor up to 22 above;
                // lower clutter is cleared up to four blocks high.
                if (level.getBlockState(foot).isAir()) {
                    continue;
                }
                boolean standing = !level.getBlockState(surface.above(5)).isAir();
                if (standing) {
                    ruin.crack(level, foot, floor, floor + 22, 0.14, at);
                } else {
                    for (int h = 0; h < 4; h++) {
                        BlockPos slice = foot.above(h);
                        if (!level.getBlockState(slice).isAir()) {
                            ruin.ruin(level, slice, Blocks.AIR.defaultBlockState(),
                                    1.2, at);
                        }
                    }
                }
            }
        }

        // Bodies are hit in a band a little wider than the broken one, from one block inside to
        // 0.8 outside, once per wave through blastHit. The serpent and Legionnaires are spared.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(range + 1.0, 6.0, range + 1.0))) {
            if (target == this || target instanceof HadesSerpent
                    || target instanceof Legionnaire || !target.isAlive()
                    || blastHit.contains(target.getUUID())
                    || (target instanceof Player p
                            && (p.isCreative() || p.isSpectator()))) {
                continue;
            }
            double d = Math.hypot(target.getX() - at.x, target.getZ() - at.z);
            if (d < gap - 1.0 || d > range + 0.8) {
                continue;
            }
            blastHit.add(target.getUUID());
            // Each hit tells poise to forbid guarding for 2; Poise decides what that count means.
            poise().forbidGuard(2);
            if (target.hurt(damageSources().indirectMagic(this, this), dmg(14.0F))) {
                Vec3 away = target.position().subtract(at).multiply(1, 0, 1);
                // A body at the very centre has no outward direction, so it is thrown along +X.
                if (away.lengthSqr() < 1.0e-3) {
                    away = new Vec3(1, 0, 0);
                } else {
                    away = away.normalize();
                }
                // A landed hit throws 2.2 outward and 1.0 up, sets fire for 5 seconds, and gives
                // darkness for 120 ticks and wither II for 60.
                target.setDeltaMovement(away.x * 2.2, 1.0, away.z * 2.2);
                target.syncVelocity = true;
                target.igniteForSeconds(5.0F);
                target.addEffect(new MobEffectInstance(
                        MobEffects.DARKNESS, 120, 0), this);
                target.addEffect(new MobEffectInstance(
                        MobEffects.WITHER, 60, 1), this);
            }
        }

        if (t % 6 == 0) {
            // Huge shakes for the first 12 ticks, then big ones, every sixth tick.
            shake(t < 12 ? 2 : 1);
        }
        if (t % 5 == 0) {
            playSound(UnderworldLords.TITAN_RIFT.get(), 6.0F, 0.5F + random.nextFloat() * 0.2F);
        }
        // At t = 46 the inner edge reaches 46.2, so the wave runs 47 ticks, matching the visual
        // rings' life.
        if (gap > 46.0) {
            blastT = -1;
        }
    }

    /* ------------------------------------------------------------------ *
     * Won to word
     * ------------------------------------------------------------------ */
    /** End the fight and start walking back; without a home he resets at once. */
    private void beginReturn(ServerLevel level) {
        // Same cleanup as calmDown without the teleport or heal. Without a home it falls through
        // to calmDown, which seats him at once.
        release(level, false);
        dropSerpent(level);
        ruin.beginMending();
        blastT = -1;
        setInvisible(false);
        noPhysics = false;
        poise().calm();
        setTarget(null);
        ringT = -1;
        meteorsLeft = 0;
        bossBar.clear();
        setPose(RETURN);
        if (home == null) {
            calmDown(level);
        }
    }

    private void returnTick(ServerLevel level) {
        // Two modes. With a stand point, he walks there for up to 300 ticks, is snapped there if
        // still short, and then waits facing standYaw. He stays in RETURN and heals 5% every 20
        // ticks.
        setTarget(null);

        // Walk to the stand point, healing on the way.
        if (standAt != null) {
            // Within 1.2 blocks of the stand point counts as arrived.
            double gap = Math.hypot(standAt.x - getX(), standAt.z - getZ());
            if (gap > 1.2 && stateTicks < 300) {
                BigWalk.toward(this, standAt.x, standAt.y, standAt.z, 0.6);
            } else {
                getNavigation().stop();
                setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
                if (gap > 1.2) {
                    // The walk ran out of time.
                    teleportTo(standAt.x, standAt.y, standAt.z);
                }
                setYaw(standYaw);
            }
            if (stateTicks % 20 == 0 && getHealth() < getMaxHealth()) {
                heal(getMaxHealth() * 0.05F);
            }
            return;
        }

        // Without a stand point or a home there is nowhere to walk, so he resets where he is.
        if (home == null) {
            calmDown(level);
            return;
        }
        Vec3 seat = Vec3.atBottomCenterOf(home);
        double gap = Math.hypot(seat.x - getX(), seat.z - getZ());
        // While more than 2 blocks from the seat he walks at 0.75 and heals 5% every 20 ticks: 50
        // a step at 1000 max health.
        if (gap > 2.0) {
            BigWalk.toward(this, seat.x, seat.y, seat.z, 0.75);
            if (stateTicks % 20 == 0 && getHealth() < getMaxHealth()) {
                heal(getMaxHealth() * 0.05F);
            }
        } else {
            getNavigation().stop();
        }

        // He keeps walking until within 2 blocks or past 400 ticks. Either way he is then placed
        // on the seat at full health and seated.
        if (gap > 2.0 && stateTicks <= 400) {
            return;
        }
        // Arrived, or out of time: a pillar marks the jump if he was still far off.
        if (gap > 2.0) {
            BossFx.pillar(level, 0, position(), 11.0, 2.0F, 22);
        }
        teleportTo(seat.x, seat.y, seat.z);
        setHealth(getMaxHealth());
        setPose(SIT);
        holdSeat();
        playSound(UnderworldLords.HADES_DEAL.get(), 2.5F, 0.7F);
    }

    /* ------------------------------------------------------------------ *
     * Apparition
     * ------------------------------------------------------------------ */
    /** Rise from {@code fromY} to {@code to} for a scripted appearance. */
    public void apparition(Vec3 to, double fromY, float yRot) {
        // Clearing home removes the leash and the seat. The pose is STANCE only for the renderer,
        // because customServerAiStep sends apparitions to tickApparition alone.
        apparition = true;
        home = null;
        setPose(STANCE);
        appFrom = fromY;
        appTop = to.y;
        appT = 0;
        noPhysics = true;
        setNoGravity(true);
        setPos(to.x, fromY, to.z);
        setYaw(yRot);
    }

    public boolean isApparition() {
        return apparition;
    }

    /** Turn to face a point. */
    public void faceToward(Vec3 to) {
        // Same yaw convention as turnTo, applied at once with no step limit.
        setYaw((float) (Mth.atan2(to.z - getZ(), to.x - getX()) * Mth.RAD_TO_DEG) - 90.0F);
    }

    /** Sink twelve blocks, then vanish. */
    public void sinkAway() {
        // Moves from the current height to 12 lower. Because the end is below the start,
        // tickApparition discards him when the sink completes.
        appFrom = getY();
        appTop = getY() - 12.0;
        appT = 0;
    }

    private void tickApparition(ServerLevel level) {
        setTarget(null);
        getNavigation().stop();
        setDeltaMovement(Vec3.ZERO);
        appT++;
        if (!Double.isNaN(appFrom)) {
            // Smoothstep over 90 ticks: at appT 45 progress is 0.5 and he is halfway. A rising
            // apparition stops at the top and stays there, since only a downward trip is
            // discarded.
            double f = Mth.clamp(appT / 90.0, 0.0, 1.0);
            f = f * f * (3.0 - 2.0 * f);
            double y = Mth.lerp(f, appFrom, appTop);
            setPos(getX(), y, getZ());
            // Fire and smoke while moving.
            if (appT % 3 == 0 && f < 1.0) {
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                        getX(), Math.max(y, appTop - 0.5) + 0.3, getZ(), 12, 2.2, 0.3, 2.2, 0.03);
                level.sendParticles(ParticleTypes.LARGE_SMOKE,
                        getX(), appTop + 0.5, getZ(), 6, 2.4, 0.6, 2.4, 0.02);
            }
            if (appT % 20 == 0 && f < 1.0) {
                shake(0);
            }
            if (appTop < appFrom && f >= 1.0) {
                discard();
            }
        }
        holdYawStill();
    }

    /** Zero the yaw deltas so the model does not swing. */
    private void holdYawStill() {
        // Copies the yaw into every previous and current rotation field, so nothing is
        // interpolated between ticks.
        float still = getYRot();
        yRotO = still;
        yBodyRotO = still;
        yBodyRot = still;
        yHeadRotO = still;
        yHeadRot = still;
    }

    /** Speak on the quest's behalf. */
    public void say() {
        speak();
    }

    /* ------------------------------------------------------------------ *
     * Quest hooks
     * ------------------------------------------------------------------ */
    /** Provoke him from a quest, with the quest's cutscene and an extended rise.
     *  Does nothing unless he is seated. */
    public void questProvoke(ServerPlayer player, String playId, int curtainTicks, int holdTicks) {
        // Same as provoke, except it uses the quest's scene and curtain length, holds the rise for
        // holdTicks extra, and sends no chat line.
        if (!calm()) {
            return;
        }
        if (home == null) {
            home = blockPosition();
        }
        setPose(RISE);
        riseHold = holdTicks;
        setTarget(player);
        summoned = false;
        cataclysmDone = false;
        unbound = false;
        poise().calm();
        playSound(UnderworldLords.HADES_WRATH.get(), 5.0F, 0.8F);
        Cutscenes.scene(this, playId, curtainTicks, 64.0);
    }

    /** After a yield, walk to a quest stand point instead of the seat. */
    public void questStand(Vec3 at, float yRot) {
        // Only a yielded Hades is sent. beginReturn runs before the stand point is set, so with no
        // home he is already seated by calmDown when standAt is written.
        if (level() instanceof ServerLevel level && pose() == YIELD) {
            beginReturn(level);
            standAt = at;
            standYaw = yRot;
        }
    }

    /** Force a yield at once. */
    public void questYield() {
        // From UNBIND or SUNK, the serpent is removed and he is made visible and solid again at
        // sinkFrom before yielding.
        if (pose() == YIELD) {
            return;
        }
        if ((pose() == SUNK || pose() == UNBIND) && level() instanceof ServerLevel level) {
            dropSerpent(level);
            setInvisible(false);
            noPhysics = false;
            teleportTo(sinkFrom.x, sinkFrom.y, sinkFrom.z);
        }
        if (home == null) {
            home = blockPosition();
        }
        setHealth(1.0F);
        yieldNow();
    }

    /** Drop the stand point and send a yielded Hades home. */
    public void questRelease() {
        // Clearing the stand point also sends a Hades already waiting there home, because
        // returnTick then takes the seat path.
        standAt = null;
        if (level() instanceof ServerLevel level && pose() == YIELD) {
            beginReturn(level);
        }
    }

    /** Apparitions are never saved. */
    @Override
    public boolean shouldBeSaved() {
        // Apparitions are left out of saving.
        return !apparition && super.shouldBeSaved();
    }

    private void beginUnbind(ServerLevel level) {
        // Let go before sinking.
        release(level, false);
        getNavigation().stop();
        ringT = -1;
        meteorsLeft = 0;
        poise().calm();
        setPose(UNBIND);
        sinkFrom = position();
        bossBar.clear();
        Cutscenes.scene(this, "hades_unbound", UNBIND_TICKS + 96, 80.0);
        playSound(UnderworldLords.HADES_UNBIND.get(), 7.0F, 0.8F);
        for (ServerPlayer watcher : level.getEntitiesOfClass(ServerPlayer.class,
                getBoundingBox().inflate(80.0))) {
            watcher.sendSystemMessage(Component.translatable("aoso.hades.unbound")
                    .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        }
    }

    /** The bonds break, a blast goes out over the floor, and he sinks; the serpent
     *  rises at the end. */
    private void unbindTick(ServerLevel level) {
        // Timeline: wind-up rings, pillars and shakes on ticks 5 to 35; the strike, blast and
        // crater at 36; sinking from 45; SUNK and the serpent at 104.
        int t = stateTicks;
        getNavigation().stop();
        setDeltaMovement(Vec3.ZERO);
        LivingEntity target = getTarget();
        if (t < 30) {
            turnTo(target, 6.0F);
        }
        if (t == 6) {
            playSound(UnderworldLords.HADES_WRATH.get(), 8.0F, 0.5F);
        }
        // Wind-up.
        if (t < 36 && t > 4) {
            if (t == 5) {
                BossFx.ring(level, 0, position(), 9.0, -0.22, 32, 3.0F);
            }
            if (t % 6 == 0) {
                BossFx.pillar(level, 0, position(), 12.0, 2.4F, 8);
            }
            if (t % 8 == 0) {
                shake(0);
            }
        }
        // The strike: starts the seismic wave and digs a crater.
        if (t == 36) {
            Vec3 ring = TitanFx.local(this, 0.0, 0.0, 3.0);
            TitanFx.impact(level, ring, 2.6F, true);
            ring(ring);
            shake(2);
            playSound(UnderworldLords.HEFASTOS_QUAKE.get(), 8.0F, 0.45F);
            playSound(UnderworldLords.HADES_UNBIND.get(), 8.0F, 0.6F);
            blastT = 0;
            blastAt = new Vec3(getX(), Mth.floor(getY()), getZ());
            blastHit.clear();
            // Spare the seat before the crater is dug.
            ruin.spare(home != null ? Vec3.atBottomCenterOf(home) : null, 9.0);
            ruin.crater(level, ring, Mth.floor(getY()), 5.5, 1.4);
            BossFx.flare(level, 0, position().add(0, 4, 0), 5.0F);
        }
        // Pillars and cracks radiating from where he sinks.
        if (t > 36 && t < UNBIND_TICKS && t % 8 == 5) {
            BossFx.pillar(level, 0, sinkFrom, 16.0, 2.2F, 10);
        }
        // Every sixth tick after 36 a crack runs out from 2 blocks to 4 plus half the elapsed
        // ticks, capped at 14. At tick 48 it reaches 10 blocks.
        if (t > 36 && t % 2 == 0 && t % 6 == 0) {
            double a = random.nextDouble() * Math.PI * 2.0;
            Vec3 d = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            Vec3 from = sinkFrom.add(d.scale(2.0 + 0));
            Vec3 to = sinkFrom.add(d.scale(4.0 + Math.min(14.0, (t - 36) * 0.5)));
            BossFx.crack(level, 0, from, to, 0.5F, 26);
        }
        // He sinks into the floor.
        if (t > 44) {
            noPhysics = true;
            setNoGravity(true);
            // He drops 0.22 a tick with physics off, reaching 13.2 below sinkFrom at tick 104.
            setPos(sinkFrom.x, sinkFrom.y - (t - 44) * 0.22, sinkFrom.z);
            if (t % 3 == 0) {
                BossFx.spurt(level, 0, sinkFrom, 1.8F);
                TitanFx.dust(level, sinkFrom, 20, 1.8, 0.2);
            }
            if (t % 10 == 0) {
                shake(1);
            }
        }
        // Made invisible and left without physics for as long as the serpent fights;
        // serpentMissing starts fresh.
        if (t >= UNBIND_TICKS) {
            setInvisible(true);
            setPose(SUNK);
            noPhysics = true;
            setNoGravity(true);
            serpentMissing = 0;
            spawnSerpent(level, target);
        }
    }

    /** Spawn the serpent that fights while he is sunk. */
    private void spawnSerpent(ServerLevel level, @Nullable LivingEntity target) {
        HadesSerpent serpent = UnderworldLords.HADES_SERPENT.get().create(level, EntitySpawnReason.MOB_SUMMONED);
        // If the serpent cannot be created, the fight resets rather than leaving him sunk with
        // nothing to wait for.
        if (serpent == null) {
            calmDown(level);
            return;
        }
        // Arena ellipse: the caldera in the steam city, else a circle around home.
        double cx, cz, floorY, rx, rz, tilt;
        // Inside the steam_city caldera the arena is a fixed ellipse with a tilt. Elsewhere it is
        // a flat 26-block circle around home, or around the sink point.
        if (level.dimension().identifier().getPath().equals("steam_city")
                && SteamCaldera.inCaldera(Mth.floor(sinkFrom.x), Mth.floor(sinkFrom.z))) {
            cx = 0.5;
            cz = -319.5;
            floorY = 65.0;
            rx = 41.400000000000006;
            rz = 30.400000000000002;
            tilt = 47.970000000000006 / rx;
        } else {
            Vec3 ground = home != null ? Vec3.atBottomCenterOf(home) : sinkFrom;
            cx = ground.x;
            cz = ground.z;
            floorY = sinkFrom.y;
            rx = rz = 26.0;
            tilt = 0.0;
        }
        // Rise on the target's side.
        Vec3 forward = TitanFx.facing(this);
        if (target != null) {
            Vec3 toward = target.position().subtract(sinkFrom).multiply(1.0, 0.0, 1.0);
            if (toward.lengthSqr() > 1.0e-3) {
                forward = toward.normalize();
            }
        }
        // Keep the spawn within three quarters of the arena ellipse.
        Vec3 near = sinkFrom.add(forward.scale(14.0));
        double ux = (near.x - cx) / rx, uz = (near.z - cz) / rz;
        double r = Math.sqrt(ux * ux + uz * uz);
        if (r > 0.75) {
            near = new Vec3(cx + (near.x - cx) * 0.75 / r, near.y,
                    cz + (near.z - cz) * 0.75 / r);
        }
        // Placed 16 below the floor and told where to surface, with the arena and his UUID.
        serpent.snapTo(near.x, floorY - 16.0, near.z, getYRot(), 0);
        serpent.setArena(cx, cz, floorY, rx, rz, tilt, getUUID());
        serpent.startBelow(new Vec3(near.x, floorY, near.z));
        if (target != null) {
            serpent.setTarget(target);
        }
        level.addFreshEntity(serpent);
        this.serpent = serpent.getUUID();
        // He waits below his seat.
        if (home != null) {
            // With a home, he waits 14 blocks under the seat rather than at the sink point.
            setPos(home.getX() + 0.5, home.getY() - 14.0, home.getZ() + 0.5);
        }
    }

    /** Waiting the serpent out. If it is missing for three checks in a row, he resets. */
    private void sunkTick(ServerLevel level) {
        setDeltaMovement(Vec3.ZERO);
        setTarget(null);
        // Checked every 20 ticks; the third missed check in a row resets the fight, so the serpent
        // must be gone across at least 40 ticks.
        if (tickCount % 20 != 0) {
            return;
        }
        boolean wearing = serpent != null
                && level.getEntity(serpent) instanceof HadesSerpent still && still.isAlive();
        if (wearing) {
            serpentMissing = 0;
            return;
        }
        if (++serpentMissing >= 3) {
            calmDown(level);
        }
    }

    /** Called when the serpent is gone without being beaten. */
    void serpentGone() {
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        // The serpent reference is cleared before calmDown, so dropSerpent has nothing to discard.
        serpent = null;
        calmDown(level);
    }

    /** Called when the serpent is beaten: he reappears there and yields. */
    void reform(Vec3 at, float yRot, @Nullable Player to) {
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        // He becomes visible and solid where the serpent fell. The player who beat it is recorded
        // as the last attacker for 200 ticks, so tickYield credits them with the loot.
        serpent = null;
        setInvisible(false);
        noPhysics = false;
        setNoGravity(false);
        teleportTo(at.x, at.y, at.z);
        setYaw(yRot);
        // Credit the player who beat the serpent.
        if (to != null) {
            setLastHurtByPlayer(to, 200);
        }
        setHealth(1.0F);
        yieldNow();
    }

    /** Discard the serpent if it still exists. */
    private void dropSerpent(ServerLevel level) {
        // Discards the serpent only if it is still loaded; the UUID is cleared either way.
        if (serpent != null && level.getEntity(serpent) instanceof HadesSerpent hide) {
            hide.discard();
        }
        serpent = null;
    }

    @Override
    public boolean debugMove(String move, Player foe) {
        // Refused while seated, rising, yielded, unbinding or sunk. Other moves go through
        // begin(), so cooldowns are set as if he chose the move himself.
        if (calm() || pose() == YIELD || pose() == UNBIND || pose() == SUNK
                || pose() == RISE || !(level() instanceof ServerLevel level)) {
            return false;
        }
        setTarget(foe);
        int chosen = switch (move) {
            case "combo" -> COMBO;
            case "hammer" -> HAMMER;
            case "split" -> SPLIT;
            case "volcano" -> VOLCANO;
            case "meteors" -> METEORS;
            case "charge" -> CHARGE;
            case "grab" -> GRAB;
            case "gaze" -> GAZE;
            case "summon" -> SUMMON;
            case "cataclysm" -> CATACLYSM;
            case "unbind" -> UNBIND;
            default -> -1;
        };
        if (chosen < 0) {
            return false;
        }
        // Forcing unbind sets the flag first, so the stance check cannot start it a second time.
        if (chosen == UNBIND) {
            // Unbind skips the health threshold.
            unbound = true;
            beginUnbind(level);
            return true;
        }
        begin((byte) chosen);
        if (chosen == GAZE) {
            gazeAt = foe.getBoundingBox().getCenter();
        }
        return true;
    }

    /* ------------------------------------------------------------------ *
     * Lifecycle
     * ------------------------------------------------------------------ */
    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        // The bar is removed from a player once that player stops tracking him.
        bossBar.remove(player);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        if (!level().isClientSide()) {
            bossBar.clear();
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Cleared before the superclass removal.
        bossBar.clear();
        super.remove(reason);
    }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        CompoundTag tag = new CompoundTag();
        // Only the seat yaw, home and ruin state go into the tag written through Nbt. Pose,
        // health, cooldowns and fight flags are not saved.
        super.addAdditionalSaveData(output);
        tag.putFloat("SeatYaw", entityData.get(DATA_SEAT_YAW));
        if (home != null) {
            tag.put("Home", NbtUtils.writeBlockPos(home));
        }
        ruin.save(tag);
        Nbt.write(output, tag);
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        CompoundTag tag = Nbt.read(input);
        super.readAdditionalSaveData(input);
        entityData.set(DATA_SEAT_YAW, tag.getFloatOr("SeatYaw", 0.0f));
        // A missing "Home" leaves home as it was.
        NbtUtils.readBlockPos(tag, "Home").ifPresent(pos -> home = pos);

        ruin.load(tag, BuiltInRegistries.BLOCK.asLookup());
        // Saved wreckage mends on the next server tick.
        mendOnLoad = ruin.any();

        // Reset base attributes to the current defaults.
        AttributeSupplier baked = createAttributes().build();
        // Every listed attribute's base value is reset to the createAttributes default; max health
        // is not in the list.
        for (Holder<Attribute> attribute : List.of(
                Attributes.MOVEMENT_SPEED, Attributes.ATTACK_DAMAGE,
                Attributes.ARMOR, Attributes.ARMOR_TOUGHNESS,
                Attributes.KNOCKBACK_RESISTANCE, Attributes.FOLLOW_RANGE,
                Attributes.STEP_HEIGHT, Attributes.SAFE_FALL_DISTANCE)) {
            AttributeInstance instance = getAttribute(attribute);
            if (instance != null) {
                instance.setBaseValue(baked.getBaseValue(attribute));
            }
        }

        // A loaded Hades is seated at home at full health and visible, whatever state he was saved
        // in.
        if (home != null) {
            setPos(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
        }
        setHealth(getMaxHealth());
        setInvisible(false);
        noPhysics = false;
        setPose(SIT);
    }

    /* ------------------------------------------------------------------ *
     * Sound
     * ------------------------------------------------------------------ */
    @Override
    protected SoundEvent getAmbientSound() {
        // Ambient sound only while seated, tried every 300 ticks; combat poses return no ambient
        // sound.
        return calm() ? UnderworldLords.HADES_AMBIENT.get() : null;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 300;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return UnderworldLords.HEFASTOS_HURT.get();
    }

    @Override
    protected float getSoundVolume() {
        return 3.0F;
    }

    public float getVoicePitch() {
        // Pitch ranges from 0.65 to 0.75.
        return 0.65F + random.nextFloat() * 0.1F;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // Each step also kicks up dust, on the server side only.
        playSound(UnderworldLords.TITAN_STEP.get(), 2.6F, 0.7F + random.nextFloat() * 0.1F);
        if (level() instanceof ServerLevel level) {
            TitanFx.dust(level, position(), 10, 1.2, 0.05);
        }
    }
}
