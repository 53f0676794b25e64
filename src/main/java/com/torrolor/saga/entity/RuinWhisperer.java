/*
 * A boss mob that fights inside a circle around its spawn point and can also be calmed and
 * released by players who touch it. Its server logic is a state machine: a byte stored in synced
 * data picks one tick method per tick, and the begin methods switch state, stop navigation and set
 * cooldowns. aiStep counts down cooldowns, moves the expanding wail rings and sends queued chat
 * lines, in that order, before it dispatches. Empty-hand touches move each player through calm
 * stages, and the last stage starts a release that ends in freed(). On the client, clientTick
 * eases animation values toward targets taken from the synced state, and renderers read them
 * through the interpolating getters.
 */
package com.torrolor.saga.entity;

import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.entity.boss.MoveFade;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.entity.boss.Poise;
import com.torrolor.saga.fx.Slashes;
import com.torrolor.saga.registry.AosoEffects;
import com.torrolor.saga.registry.AosoItems;
import com.torrolor.saga.registry.AosoSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Босс руин: визг, захват, вой, втягивание и мирное освобождение через касания. */
public class RuinWhisperer extends AosoBoss {

   /**
    * State ids kept in DATA_STATE. clientTick passes CLAWS, LUNGE, GRAB and HOLD to the swing
    * animator as their own numbers, and STEP maps to 5, which is CLAWS, so renumbering these
    * changes which swing plays.
    */
   public static final byte WATCH   = 0, RUSH = 1, CHARGE = 2, SCREAM = 3, RELEASE = 4, CLAWS = 5, LUNGE = 6, GRAB = 7, HOLD = 8, WAIL = 9, PULL = 10, STEP = 11;

   // ---- тайминги действий (тики) ----
   public static final int WAIL_TICKS = 72, PULL_TICKS = 70, PULL_SUCK = 40, STEP_TICKS = 22;
   /**
    * Used both as the base health attribute and as the floor that readAdditionalSaveData raises
    * older saved entities to.
    */
   public static final double MAX_HEALTH = 800;
   /**
    * Durations in ticks. CLAWS3_TICKS applies only when enraged. A provoked scream lasts
    * SCREAM_TICKS plus 10. RELEASE_TICKS also sets the release pitch ramp and the tick of the ear
    * message, 120 * 7 / 12 = 70.
    */
   public static final int CLAWS_TICKS = 20, CLAWS3_TICKS = 28, LUNGE_TICKS = 28, GRAB_TICKS = 24, HOLD_TICKS = 42,
         CHARGE_TICKS = 20, SCREAM_TICKS = 50, RELEASE_TICKS = 120;

   /** анимация пробуждения — ~11с, всё это время неуязвим. */
   public static final int INTRO_TICKS = 220;
   /** анимация смерти — ~10с. */
   public static final int DEATH_TICKS = 200;

   /** радиус клетки босса вокруг точки home; дальность обзора. */
   public static final double DOMAIN = 16, SIGHT = 100;

   /**
    * Sent by freed() and read by handleEntityEvent on clients. That handler checks this id before
    * calling super, so a base-class event with the same number would never reach super.
    */
   private static final byte EVENT_DISSOLVE = 92; // рассыпался в дым при освобождении

   // тёмная пыль
   private static final DustParticleOptions SHADOW = new DustParticleOptions(Nbt.rgb(new Vector3f(0.05f, 0.04f, 0.045f)), 2.0f);
   /**
    * Small red dust used for eye sparks and for the embers of the death animation.
    */
   private static final DustParticleOptions EMBER  = new DustParticleOptions(Nbt.rgb(new Vector3f(0.75f, 0.08f, 0.03f)), 1.0f);
   /**
    * Dropped from the eyes of the player being released once the release passes tick 70.
    */
   private static final DustParticleOptions BLOOD  = new DustParticleOptions(Nbt.rgb(new Vector3f(0.6f, 0.02f, 0.02f)), 0.8f);

   /**
    * Synced so clients can animate the current action. onSyncedDataUpdated resets the client tick
    * counter each time the value changes.
    */
   private static final EntityDataAccessor<Byte>    DATA_STATE = SynchedEntityData.defineId(RuinWhisperer.class, EntityDataSerializers.BYTE);
   /**
    * Recomputed at the end of every server aiStep. It is true only when there is no target and at
    * least one player is calm, and it drives the dim eyes and the resting pose.
    */
   private static final EntityDataAccessor<Boolean> DATA_CALM  = SynchedEntityData.defineId(RuinWhisperer.class, EntityDataSerializers.BOOLEAN);

   /** точка появления — центр клетки; за её пределы он не выходит. */
   @Nullable BlockPos home;

   /**
    * These start at zero, so these moves are ready at once. aiStep lowers them by cdStep() per
    * tick rather than by one.
    */
   int screamCooldown, swipeCooldown, lungeCooldown, grabCooldown;
   /**
    * These fall by exactly one per tick. Their start values hold back wail, pull and step for 80,
    * 160 and 60 ticks after spawn, and awakened() sets wail and pull again.
    */
   int wailCooldown = 80, pullCooldown = 160, stepCooldown = 60;
   // расходящиеся кольца воя: {радиус, x, y, z, id волны}
   private final List<double[]> wails = new ArrayList<>();
   /**
    * Keys are the wave id shifted into the high 32 bits OR'd with the entity id in the low 32
    * bits. The set is emptied only once every ring has expired, so a single ring never hits the
    * same entity twice.
    */
   private final java.util.Set<Long> wailHit = new java.util.HashSet<>();
   /**
    * Set by grabTick. It is cleared by the throw at HOLD tick 36, when the victim escapes or dies,
    * or by onReel.
    */
   @Nullable private LivingEntity held; // зацеплённая жертва
   /**
    * Lets a lunge land at most one successful sweep.
    */
   private boolean lungeHit;

   /**
    * Reset to 0 only when setState really changes the state. aiStep increments it before
    * dispatching, so a tick method first runs with 1, and checks such as stateTicks % 4 == 0 do
    * not fire on entry.
    */
   private int stateTicks;        // тики текущего состояния (сервер)
   /**
    * 20 ticks for a normal charge and 10 for a provoked one. It is set in beginCharge and read by
    * the CHARGE case in aiStep.
    */
   private int chargeLength = 20;
   /**
    * When set, the scream has radius 14 instead of 11, power ×1.3, slightly lower pitch and 10
    * more ticks. Scream end and onReel clear it.
    */
   private boolean provoked;      // заряд вызван ударом — короткий и сильнее

   /**
    * Excluded from scream damage through screamHits while the release runs. It is cleared when the
    * release breaks and when the boss dies.
    */
   @Nullable private UUID holder;                       // игрок, с которым идёт освобождение (стадия 3)
   /**
    * Players in this set are dropped as targets in setTarget, skipped by every screamHits filter
    * and by mayStrike, and hidden from the boss bar. The set is saved with the entity.
    */
   private final java.util.Set<UUID> calm = new java.util.HashSet<>();       // успокоенные — не бьёт
   /**
    * Touches store only 1 and 2. A touch at stage 2 starts the release without storing a 3, so a
    * broken release can be restarted by touching again.
    */
   private final java.util.Map<UUID, Integer> stage = new java.util.HashMap<>(); // 1 — обнят, 2 — слышал заключение
   /**
    * Filled by say() with a due game time and drained by deliverLines every server tick, including
    * while reeling.
    */
   private final List<Line> lines = new ArrayList<>(); // очередь отложенных реплик


   /** отложенная реплика игроку. */
   private record Line(long at, UUID player, String key, boolean voice) {}

   /**
    * Shown or hidden by updateBossBar, and cleared on death, removal, release and unloading from
    * the level.
    */
   private final AosoBossBar bossBar = new AosoBossBar(this, BossEvent.BossBarColor.RED,
         BossEvent.BossBarOverlay.NOTCHED_10, false, true, 48);

   // ---- клиент (анимации) ----
   private int clientStateTicks;
   /**
    * Each value has an O partner that holds last tick's value, so the getters can interpolate
    * between ticks by partial tick.
    */
   private float runO, run, chargeO, charge, screamO, scream, mouthO, mouth;
   /**
    * Eyes start fully bright, so a freshly loaded client does not fade them in.
    */
   private float eyesO = 1f, eyes = 1f;             // яркость глаз
   private float calmO, calmPose;                   // поза покоя

   /**
    * Each instance is worth 50 experience when it dies as a normal mob.
    */
   public RuinWhisperer(EntityType<? extends RuinWhisperer> type, Level level) {
      super(type, level);
      this.xpReward = 50;
   }

   @Override protected String cinematic() { return "ruin"; }
   @Override protected int introTicks() { return INTRO_TICKS; }
   @Override protected int deathTicks() { return DEATH_TICKS; }

   /**
    * Follow range 100 matches SIGHT. A knockback resistance of 1.0 cancels vanilla knockback, so
    * only the explicit push and setDeltaMovement calls in this class move it.
    */
   public static AttributeSupplier.Builder createAttributes() {
      return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, MAX_HEALTH)
            .add(Attributes.MOVEMENT_SPEED, 0.3)
            .add(Attributes.ATTACK_DAMAGE, 9.0)
            .add(Attributes.ARMOR, 0.0)
            .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
            .add(Attributes.FOLLOW_RANGE, 100)
            .add(Attributes.STEP_HEIGHT, 1.0)
            .add(Attributes.SAFE_FALL_DISTANCE, 10);
   }

   /**
    * Clients start in WATCH and not calm until the server sends its first update.
    */
   @Override
   protected void defineSynchedData(SynchedEntityData.Builder builder) {
      super.defineSynchedData(builder);
      builder.define(DATA_STATE, (byte) WATCH);
      builder.define(DATA_CALM, false);
   }

   @Override
   protected void registerGoals() {
      // FloatGoal has the highest priority, so it keeps the mob swimming while the movement goal
      // runs.
      this.goalSelector.addGoal(0, new FloatGoal(this));
      this.goalSelector.addGoal(1, new RuinWhispererGoal(this));

      // отвечает ударившему; охотится на неуспокоенных игроков в пределах обзора от клетки
      this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
      // Scans every 10 ticks for players it must see but need not reach. The predicate measures
      // horizontal distance from the home centre, not from the mob, so it hunts within SIGHT of
      // its cage wherever it stands, skips calm players, and accepts no one while home is null.
      this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
            (p, sl) -> !isCalmTo(p) && this.home != null && horizontalDistance(p.position(), homeCenter()) < SIGHT));
   }

   @Override
   public net.minecraft.world.entity.SpawnGroupData finalizeSpawn(net.minecraft.world.level.ServerLevelAccessor level, net.minecraft.world.DifficultyInstance difficulty,
         net.minecraft.world.entity.EntitySpawnReason spawnType, @Nullable net.minecraft.world.entity.SpawnGroupData spawnData) {
      // Fixed before super runs, at the block where it spawns. Entities created another way get
      // home from aiStep on their first server tick.
      this.home = blockPosition();
      return super.finalizeSpawn(level, difficulty, spawnType, spawnData);
   }

   // ====== клетка ======

   /** центр клетки (точка появления). */
   Vec3 homeCenter() { return Vec3.atBottomCenterOf(this.home != null ? this.home : blockPosition()); }

   /**
    * Ignores Y. For example, (0, 0, 0) and (3, 50, 4) are 5 apart.
    */
   static double horizontalDistance(Vec3 a, Vec3 b) {
      return Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.z - b.z) * (a.z - b.z));
   }

   /** точка внутри клетки. */
   boolean inDomain(Vec3 pos) { return horizontalDistance(pos, homeCenter()) <= DOMAIN; }

   /** возвращает точку, если она в клетке, иначе — точку на краю клетки в её сторону. */
   Vec3 clampToDomain(Vec3 pos, double margin) {
      Vec3 home = homeCenter();
      double dx = pos.x - home.x, dz = pos.z - home.z;
      double len = Math.sqrt(dx * dx + dz * dz);
      // Here margin is the allowed radius. With home at x=0, z=0, the point x=30, z=40 is 50 away,
      // so for margin 16 it becomes x=9.6, z=12.8 on the same ray. Y is kept. A point at the
      // centre returns before the division, so len is never zero there.
      if (len <= margin) return pos;
      return new Vec3(home.x + dx / len * margin, pos.y, home.z + dz / len * margin);
   }

   /** пепел на границе клетки в сторону точки {@code who}. */
   void showLine(Vec3 who) {
      // Runs only on the server and only every 8th tick.
      if (!(level() instanceof ServerLevel level) || this.tickCount % 8 != 0) return;
      Vec3 home = homeCenter();
      // Seven columns, from i = -3 to 3, are spaced 0.08 rad apart around the direction to who.
      // This covers about 0.48 rad of the circle of radius DOMAIN, roughly 7.7 blocks of the edge.
      double toward = Math.atan2(who.z - home.z, who.x - home.x);
      for (int i = -3; i <= 3; i++) {
         double a = toward + i * 0.08;
         level.sendParticles(ParticleTypes.ASH, home.x + Math.cos(a) * DOMAIN, getY() + 0.2 + random.nextDouble() * 2.5,
               home.z + Math.sin(a) * DOMAIN, 3, 0.05, 0.6, 0.05, 0.0);
      }
   }

   /** годится ли цель для охоты: жива, не в креативе и не наблюдатель. */
   static boolean huntable(@Nullable LivingEntity target) {
      // Alive and not excluded by the vanilla creative/spectator selector. A null target is
      // rejected.
      return target != null && target.isAlive() && EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(target);
   }

   /**
    * False for null and for anything that is not a player.
    */
   public boolean isCalmTo(@Nullable net.minecraft.world.entity.Entity entity) {
      return entity instanceof Player player && this.calm.contains(player.getUUID());
   }

   @Override
   public void setTarget(@Nullable LivingEntity target) {
      // A calm player is swapped for null before anything else, so the target goal and
      // HurtByTargetGoal can never keep one. wantIntro runs only on the server and only when the
      // player differs from the current target, so setting the same target again does not repeat
      // it.
      if (isCalmTo(target)) target = null;
      if (target instanceof Player player && target != getTarget() && !level().isClientSide()) {
         wantIntro(player);
      }
      super.setTarget(target);
   }

   // ====== интро / смерть ======

   @Override
   protected void introTick(int ticks) {
      // Every intro tick stops the path and forces WATCH, so nothing started before or during the
      // intro carries on.
      getNavigation().stop();
      if (getState() != WATCH) setState(WATCH);
   }

   /**
    * Math.max keeps a longer scream cooldown that is already running, so the pause is at least 60
    * cooldown units after waking.
    */
   @Override
   protected void introEnded() {
      // после пробуждения он не кинется сразу — короткое замешательство
      this.screamCooldown = Math.max(this.screamCooldown, 60);
   }

   // ====== состояния ======

   public byte getState() { return entityData.get(DATA_STATE); }

   void setState(byte state) {
      // Repeated calls with the current state leave stateTicks running. This is why the tick
      // methods can safely call setState(RUSH) on their last ticks.
      if (getState() != state) {
         entityData.set(DATA_STATE, state);
         this.stateTicks = 0;
      }
   }

   // ====== AI ======

   /** начинает заряд визга — вдох. */
   void beginCharge(boolean ult) {
      this.provoked = ult;
      // A provoked charge is half as long. The glint lasts chargeLength + 14 ticks and the inhale
      // effect lasts chargeLength + 2, so both outlast the charge that leads into startScream.
      this.chargeLength = ult ? 10 : 20;
      setState(CHARGE);
      getNavigation().stop();
      poise().glint(mouthPos(), true, this.chargeLength + 14);
      playSound(AosoSounds.RUIN_WHISPERER_CHARGE.get(), 2f, ult ? 1.2f : 1f);
      if (level() instanceof ServerLevel level) Slashes.inhale(level, mouthPos(), 4.5f, this.chargeLength + 2, awake());
   }

   @Override
   public void aiStep() {
      super.aiStep();
      // The client does only animation. Every line below runs on the server.
      if (level().isClientSide()) {
         clientTick();
         return;
      }
      if (this.home == null) this.home = blockPosition();
      // During the intro or while dying only the boss bar updates. Cooldowns and stateTicks stay
      // frozen.
      if (inIntro() || isDeadOrDying()) { updateBossBar(); return; }

      // While reeling() is true, cooldowns, rings, rage checks and the current state all pause,
      // but queued lines still arrive.
      if (reeling()) {
         deliverLines();                 // реплики доходят и во время оглушения
         updateBossBar();
         return;                         // пошатнулся — действия встали
      }
      this.stateTicks++;

      // The four combat cooldowns fall by cdStep() per tick, and Math.max stops them at zero. With
      // 3 left and a step of 5, the cooldown becomes 0, not -2.
      int step = cdStep();
      if (this.screamCooldown > 0) this.screamCooldown = Math.max(0, this.screamCooldown - step);
      if (this.swipeCooldown > 0) this.swipeCooldown = Math.max(0, this.swipeCooldown - step);
      if (this.lungeCooldown > 0) this.lungeCooldown = Math.max(0, this.lungeCooldown - step);
      if (this.grabCooldown > 0) this.grabCooldown = Math.max(0, this.grabCooldown - step);
      if (this.wailCooldown > 0) this.wailCooldown--;
      if (this.pullCooldown > 0) this.pullCooldown--;
      if (this.stepCooldown > 0) this.stepCooldown--;
      // Runs in every state, so rings from a finished wail keep expanding and hitting after the
      // state has changed.
      tickWails();
      rageSpeed();

      switch (getState()) {
         case CHARGE -> {
            // When stateTicks reaches chargeLength (20, or 10 when provoked) the charge turns into
            // the scream. Until then the charge just waits.
            if (this.stateTicks >= this.chargeLength) startScream();
            else suckIn();
         }
         case SCREAM -> screamTick();
         case RELEASE -> releaseTick();
         case CLAWS -> clawsTick();
         case LUNGE -> lungeTick();
         case GRAB -> grabTick();
         case HOLD -> holdTick();
         case WAIL -> wailTick();
         case PULL -> pullTick();
         case STEP -> stepTick();
         default -> {}
      }

      deliverLines();
      updateBossBar();

      // Written after the state logic, so a target picked up this tick clears the calm flag at
      // once.
      entityData.set(DATA_CALM, this.getTarget() == null && !this.calm.isEmpty());
   }

   // ---- позиция его пасти/клешни для вспышек ----

   /** пасть: чуть впереди по повороту головы, на 2.25 выше корня модели. */
   private Vec3 mouthPos() {
      float yaw = this.yHeadRot * Mth.DEG_TO_RAD;
      // Yaw follows the Minecraft convention, forward = (-sin, cos). At head yaw 0 the mouth is
      // 0.45 toward +Z and 2.25 above the feet.
      return new Vec3(getX() - Mth.sin(yaw) * 0.45, getY() + 2.25, getZ() + Mth.cos(yaw) * 0.45);
   }

   private void suckIn() {
      // вдох только визуальный
   }

   private void startScream() {
      setState(SCREAM);
      playSound(AosoSounds.RUIN_WHISPERER_BLAST.get(), 6f, provoked ? 0.85f : 1f);
      playSound(AosoSounds.RUIN_WHISPERER_SCREAM.get(), 6f, provoked ? 0.9f : 1f);

      // With provoked and awake both set, the radius is 14 × 1.45 = 20.3 and the power 1.3 × 1.55
      // = 2.015.
      float radius = provoked ? 14f : 11f;
      float power = provoked ? 1.3f : 1f;
      if (awake()) { radius *= 1.45f; power *= 1.55f; }
      Vec3 mouth = mouthPos();

      if (level() instanceof ServerLevel level) {
         Slashes.scream(level, this, radius, 22, awake());
         Slashes.soundWave(level, mouth, this.yHeadRot, getXRot(), radius, 14, awake());
      }
      // The box search finds candidates and the distance check below trims them to a sphere.
      // Damage is (1.5 + 5 × falloff) × power. For a normal scream with radius 11, a target 5.5
      // away has falloff 0.5 and takes 4 damage.
      for (LivingEntity hit : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(radius), this::screamHits)) {
         double dist = hit.distanceTo(this);
         if (dist > radius) continue;
         float falloff = (float) (1.0 - dist / radius);
         hit.hurt(damageSources().sonicBoom(this), (1.5f + 5.0f * falloff) * power);
         Vec3 dir = new Vec3(hit.getX() - getX(), 0, hit.getZ() - getZ());
         // Directly above or below the boss the horizontal direction is almost zero, so +Z is used
         // and normalize never gets a zero vector.
         Vec3 shove = dir.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : dir.normalize();
         // отбрасывание от него, сильнее вблизи
         hit.push(shove.x * (3.0 + 1.5 * falloff) * power, 0.9 + 0.3 * falloff, shove.z * (3.0 + 1.5 * falloff) * power);
         // Forces the new velocity to be sent, so pushed players actually fly on their own
         // clients.
         hit.syncVelocity = true;
         hit.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 300, 0), this);
         // Amplifiers count from zero: Slowness IV and Weakness III. EXPOSED lasts 20 × 21 = 420
         // ticks.
         hit.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 180, 3), this);
         hit.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 300, 2), this);
         hit.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, 300, 2), this);
         hit.addEffect(new MobEffectInstance(AosoEffects.EXPOSED, 20 * 21, 0), this);
         // после пробуждения визг ещё и слепит
         if (awake()) {
            hit.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 50, 0), this);
            hit.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 160, 0), this);
         }
      }
      // Only the awakened scream adds the ground ring, drawn at the full scream radius.
      if (awake() && level() instanceof ServerLevel level) Slashes.groundRing(level, getX(), getY(), getZ(), radius, 16, true);
   }

   /** визг бьёт по всему живому, кроме него самого, успокоенных и того, с кем идёт освобождение. */
   private boolean screamHits(LivingEntity entity) {
      // The one target filter for the scream, repel, scream-tick damage, wail rings, pull and
      // mayStrike. Calm players and the release holder are therefore safe from all of them.
      return entity != this && entity.isAlive() && !entity.isSpectator()
            && !isCalmTo(entity) && (this.holder == null || !entity.getUUID().equals(this.holder));
   }

   /** расталкивает живых вокруг и разворачивает снаряды. */
   private void repel(double radius, double strength) {
      // Push = strength × (1 - len / (radius + 1)). The +1 keeps entities at the very edge moving:
      // with radius 9.5 and strength 0.3, a target at 9.5 gets 0.3 × 0.095 ≈ 0.029 and one at the
      // centre gets 0.3.
      for (LivingEntity near : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(radius), this::screamHits)) {
         Vec3 dir = new Vec3(near.getX() - getX(), 0, near.getZ() - getZ());
         double len = dir.length();
         if (len > radius) continue;
         Vec3 shove = len < 1.0E-4 ? new Vec3(0, 0, 1) : dir.scale(1.0 / len);
         double push = strength * (1.0 - len / (radius + 1.0));
         near.push(shove.x * push, 0.02, shove.z * push);
         near.syncVelocity = true;
      }
      // снаряды отправляет прочь от себя
      for (Projectile projectile : level().getEntitiesOfClass(Projectile.class, getBoundingBox().inflate(7.0))) {
         Vec3 dir = projectile.position().subtract(position());
         if (dir.lengthSqr() < 1.0E-4) continue;
         projectile.setDeltaMovement(dir.normalize().scale(0.9).add(0, 0.15, 0));
         projectile.syncVelocity = true;
      }
   }

   /** волны визга из пасти и кольца по земле. */
   private void rings(double radius) {
      // Server-only effects keyed to stateTicks: a mouth wave every 4 ticks at 90% of the radius
      // and a ground ring every 15 ticks.
      if (!(level() instanceof ServerLevel level)) return;
      if (this.stateTicks % 4 == 0)
         Slashes.soundWave(level, mouthPos(), this.yHeadRot, getXRot(), (float) (radius * 0.9), 12, awake());
      if (this.stateTicks % 15 == 0)
         Slashes.groundRing(level, getX(), getY(), getZ(), (float) radius, 14, awake());
   }

   private void screamTick() {
      // Awake, it pushes within 13 at 0.42 and draws rings at 16. Otherwise it pushes within 9.5
      // at 0.3, with rings at 12 when provoked and 9 when not.
      repel(awake() ? 13.0 : 9.5, awake() ? 0.42 : 0.3);
      rings(awake() ? 16.0 : provoked ? 12.0 : 9.0);
      // Every 10 ticks, each entity passing screamHits in the box grown by 6.5 takes 1 damage. No
      // further distance check is made past the box.
      if (this.stateTicks % 10 == 0) { // маленький урон, но часто
         for (LivingEntity hit : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(6.5), this::screamHits)) {
            hit.hurt(damageSources().sonicBoom(this), 1f);
         }
      }
      if (this.stateTicks % 40 == 0) playSound(AosoSounds.RUIN_WHISPERER_SCREAM.get(), 6f, 1.08f);

      // Ends after 50 ticks, or 60 when provoked. The next scream waits 55 when awake, 70 when
      // only enraged and 100 otherwise, plus 0–39 at random.
      if (this.stateTicks >= SCREAM_TICKS + (provoked ? 10 : 0)) {
         setState(WATCH);
         this.screamCooldown = (awake() ? 55 : poise().enraged() ? 70 : 100) + this.random.nextInt(40);
         this.provoked = false;
      }
   }

   // ====== устойчивость ======

   @Override
   protected Poise.Config poiseConfig() {
      return new Poise.Config()
            .parries(3.0f).stagger(22).broken(70)
            .evade(0.22f, 0.95f)
            .enrage(0.5f);
   }

   /**
    * Kinds 3, 4 and 5 only switch to RUSH. Any other kind lets go of a held victim, cancels
    * provocation and falls back to WATCH. A running release is never interrupted by either branch.
    */
   @Override
   public void onReel(int kind) {
      // виды 3–5 лишь переводят в погоню; прочие сбрасывают текущее действие
      if (kind != 3 && kind != 4 && kind != 5) {
         this.held = null;
         this.provoked = false;
         if (getState() != RELEASE) setState(WATCH);
         getNavigation().stop();
      } else if (getState() != RELEASE) {
         setState(RUSH);
      }
   }

   @Override
   public boolean freeToEvade() {
      // уклоняться можно только в покое и в погоне
      byte state = getState();
      // Only the idle and chasing states allow evasion, so no attack animation gets cut off by it.
      return state == WATCH || state == RUSH;
   }

   @Override
   public boolean mayRage() {
      // не в ярость при освобождении и во время удержания
      return super.mayRage() && getTarget() != null
            && getState() != RELEASE && getState() != HOLD;
   }

   @Override
   protected boolean mayStrike(LivingEntity target) {
      // бьёт только тех, кого задевает и визг
      return super.mayStrike(target) && screamHits(target);
   }

   /** модификатор скорости в ярости. */
   private static final net.minecraft.resources.Identifier RAGE_SPEED =
         com.torrolor.saga.Aoso.id("ruin_rage_speed");

   /**
    * Once enraged, it adds a permanent +25% of base speed, so 0.3 becomes 0.375. The getModifier
    * check makes later calls do nothing. This method never removes it.
    */
   private void rageSpeed() {
      var speed = getAttribute(Attributes.MOVEMENT_SPEED);
      if (speed == null) return;
      if (!poise().enraged() || speed.getModifier(RAGE_SPEED) != null) return;
      speed.addPermanentModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
            RAGE_SPEED, 0.25, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
   }

   // ====== клешня / вспышки ======

   /** клешня — впереди по yaw-у, выше корня. {@code right} — правая кисть. */
   private Vec3 handPos(boolean right) {
      // 1.1 forward and 0.7 to one side along the perpendicular (fz, -fx), 1.9 up. At yaw 0 the
      // right hand is at x-0.7, z+1.1 from the feet.
      float yaw = getYRot() * Mth.DEG_TO_RAD;
      double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
      double side = right ? -0.7 : 0.7;
      return new Vec3(getX() + fx * 1.1 + fz * side, getY() + 1.9, getZ() + fz * 1.1 - fx * side);
   }

   // ====== удар когтями ======

   void beginClaws() {
      // The cooldown starts when the attack starts, so part of it runs out during the swing.
      setState(CLAWS);
      getNavigation().stop();
      this.swipeCooldown = poise().enraged() ? 16 : 24;
      if (getTarget() != null) faceNow(getTarget());
   }

   /** два резких взмаха с доворотом, в ярости — ещё третий удар. */
   private void clawsTick() {
      // Timeline: it turns toward the target until tick 6, glints at 4 and 11, and swings at 8 and
      // 14. An enraged boss also turns at 16, glints at 18 and strikes a third time at 22. It
      // returns to RUSH at 20, or at 28 when enraged.
      int tick = this.stateTicks;
      boolean enraged = poise().enraged();
      LivingEntity target = getTarget();
      if (target != null && tick < 6) faceNow(target); // доворот к цели только до первого взмаха
      if (tick == 4) poise().glint(handPos(true), false, 0);
      if (tick == 11) poise().glint(handPos(false), false, 0);
      if (tick == 8 || tick == 14) {
         playSound(AosoSounds.RUIN_WHISPERER_CHARGE.get(), 0.6f, 1.8f);
         lunge(0.28);
         sweep(2.5, 150, 1.0f, 0.5f);
      }
      if (enraged) {
         if (tick == 16 && target != null) faceNow(target); // разъярённый — и бьёт вслед
         if (tick == 18) poise().glint(mouthPos().add(0, 0.5, 0), false, 0);
         if (tick == 22) {
            lunge(0.35);
            sweep(2.8, 100, 1.5f, 1.1f);
            dust(1.8);
         }
      }
      if (tick >= (enraged ? CLAWS3_TICKS : CLAWS_TICKS)) setState(RUSH);
   }

   // ====== рывок ======

   void beginLunge() {
      setState(LUNGE);
      getNavigation().stop();
      this.lungeHit = false;
      // Set at the start of the move, 80 ticks when enraged and 120 otherwise.
      this.lungeCooldown = poise().enraged() ? 80 : 120;
   }

   /** прыжок к цели в пределах клетки с одним ударом по пути. */
   private void lungeTick() {
      int tick = this.stateTicks;
      LivingEntity target = getTarget();
      if (target != null && tick <= 10) faceNow(target);
      if (tick == 6) poise().glint(handPos(true).add(0, -0.4, 0), false, 0);
      if (tick == 10 && target != null) {
         // The aim point is pulled onto the cage edge, so the leap stays inside the domain even
         // when the target is outside it.
         Vec3 aim = clampToDomain(target.position(), DOMAIN); // за границу клетки не прыгнет
         // The leap speed grows with distance up to 9 blocks: 4 blocks gives 0.55 + 0.34 = 0.89,
         // and 9 or more gives 1.315.
         leapAt(aim, 0.55 + Math.min(9.0, Math.sqrt(distanceToSqr(aim))) * 0.085, 0.36);
         playSound(AosoSounds.RUIN_WHISPERER_CHARGE.get(), 1f, 1.5f);
      }
      // Sweeps are tried on ticks 11–20 until one reports a hit. After that lungeHit blocks any
      // more for this lunge.
      if (tick > 10 && tick <= 20 && !this.lungeHit && sweep(1.6, 140, 1.4f, 1.3f)) this.lungeHit = true;
      // On tick 20 the horizontal speed is cut to 30%, so the boss stops near where it landed
      // instead of sliding on.
      if (tick == 20) setDeltaMovement(getDeltaMovement().multiply(0.3, 1, 0.3)); // тормозит у цели
      if (tick >= LUNGE_TICKS) setState(RUSH);
   }

   // ====== захват ======

   void beginGrab() {
      setState(GRAB);
      getNavigation().stop();
      // A fixed 160 that, unlike claws and lunge, does not depend on rage.
      this.grabCooldown = 160;
      poise().glint(handPos(true), true, 20);
   }

   private void grabTick() {
      int tick = this.stateTicks;
      LivingEntity target = getTarget();
      if (target != null && tick <= 8) faceNow(target);
      if (tick == 8) lunge(0.45); // клешни тянутся
      // During ticks 9–13 the first entity from inArc that is not a creative or spectator player
      // is caught. Switching to HOLD resets stateTicks, and the return skips the GRAB timeout.
      if (tick >= 9 && tick <= 13) {
         for (LivingEntity hit : inArc(2.6, 80)) {
            if (hit instanceof Player player && (player.isCreative() || player.isSpectator())) continue;
            this.held = hit;
            setState(HOLD);
            playSound(AosoSounds.RUIN_WHISPERER_CHARGE.get(), 2f, 0.7f);
            return;
         }
      }
      if (tick >= GRAB_TICKS) setState(RUSH);
   }

   private void holdTick() {
      int tick = this.stateTicks;
      LivingEntity held = this.held;
      // после броска жертвы уже нет — доигрывает восстановление
      if (held == null && tick > 36) { if (tick >= HOLD_TICKS) setState(RUSH); return; }
      // The hold breaks when the victim dies or is more than 5 blocks away (25 is the squared
      // distance).
      if (held == null || !held.isAlive() || held.distanceToSqr(this) > 25) {
         this.held = null;
         setState(RUSH); // ускользнул
         return;
      }
      Vec3 front = Vec3.directionFromRotation(0, getYRot());
      // The hold point is 1.15 ahead of the boss and 0.55 up.
      Vec3 hold = position().add(front.scale(1.15)).add(0, 0.55, 0);
      if (tick < 36) {
         // For ticks below 36, velocity is set to half the gap each tick, so a victim 2 blocks
         // away moves 1 block toward the hold point. fallDistance is reset so being carried in the
         // air builds no fall damage.
         Vec3 pull = hold.subtract(held.position()).scale(0.5);
         held.setDeltaMovement(pull.x, pull.y + 0.04, pull.z);
         held.syncVelocity = true;
         held.fallDistance = 0;
      }
      if (tick == 6) { // визг в упор
         playSound(AosoSounds.RUIN_WHISPERER_SCREAM.get(), 4f, 1.2f);
         held.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 200, 0), this);
         held.addEffect(new MobEffectInstance(AosoEffects.EXPOSED, 20 * 15, 0), this);
      }
      // Hits on ticks 8, 14, 20, 26 and 32 deal five × 2.5 = 12.5 before armour. Clearing
      // invulnerableTime first lets each hit land even though they are only 6 ticks apart.
      if (tick >= 8 && tick <= 32 && tick % 6 == 2) {
         held.invulnerableTime = 0;
         held.hurt(damageSources().sonicBoom(this), 2.5f);
         if (level() instanceof ServerLevel level)
            Slashes.soundWave(level, mouthPos(), this.yHeadRot, getXRot(), 6f, 9, awake());
      }
      // The throw mixes forward and sideways: with front (0, 0, 1), away = (0.6, 0, 0.8), scaled
      // to 1.9 horizontal with 0.7 upward.
      if (tick == 36) { // финальный удар и отброс вперёд-вбок
         held.invulnerableTime = 0;
         strike(held, 1.2f, 0f);
         Vec3 right = new Vec3(front.z, 0, -front.x);
         Vec3 away = front.scale(0.8).add(right.scale(0.6)).normalize();
         held.setDeltaMovement(away.x * 1.9, 0.7, away.z * 1.9);
         held.syncVelocity = true;
         this.held = null;
      }
      if (tick >= HOLD_TICKS) setState(RUSH);
   }

   // ====== пробуждение ======

   @Override
   protected boolean awakens() { return true; }

   @Override
   protected int awakenTicks() { return 100; }

   @Override
   protected void awakenTick(int ticks) {
      // A scream every 25 ticks with rising pitch: tick 75 plays at 0.6 + 75 / 300 = 0.85.
      if (ticks % 25 == 0) playSound(AosoSounds.RUIN_WHISPERER_SCREAM.get(), 7f, 0.6f + ticks / 300f);
      if (ticks == 0 || ticks == 50) playSound(AosoSounds.RUIN_WHISPERER_WHISPERS.get(), 6f, 0.6f);
      rings(18.0);
      repel(12.0, 0.18);
      if (ticks == 50) playSound(AosoSounds.RUIN_WHISPERER_BLAST.get(), 7f, 0.55f);
   }

   @Override
   protected void awakened() {
      // Short cooldowns after waking so it attacks soon: a scream after 20 cooldown units, a wail
      // after 30 ticks, a pull after 120.
      this.screamCooldown = 20;
      this.wailCooldown = 30;
      this.pullCooldown = 120;
      setState(RUSH);
   }

   // ====== вой: расходящиеся кольца визга ======

   void beginWail() {
      setState(WAIL);
      getNavigation().stop();
      // The next wail waits 160–219 ticks.
      this.wailCooldown = 160 + this.random.nextInt(60);
      poise().glint(mouthPos(), true, 30);
      playSound(AosoSounds.RUIN_WHISPERER_CHARGE.get(), 3f, 0.8f);
   }

   private void wailTick() {
      int tick = this.stateTicks;
      LivingEntity target = getTarget();
      if (target != null) getLookControl().setLookAt(target, 30, 30);
      // три вопля — три расходящихся кольца
      if (tick == 14 || tick == 34 || tick == 54) {
         playSound(AosoSounds.RUIN_WHISPERER_SCREAM.get(), 6f, 1.2f - (tick - 14) / 200f);
         playSound(AosoSounds.RUIN_WHISPERER_BLAST.get(), 3f, 1.3f);
         // The ring array is {radius, x, y, z, id}. It starts at radius 1 at the boss's feet. The
         // id is the list size plus tickCount, stored as a double and cast to long in tickWails.
         this.wails.add(new double[]{1.0, getX(), getY(), getZ(), this.wails.size() + this.tickCount});
         if (level() instanceof ServerLevel level) {
            // A radius of 20.55 is the last size a ring reaches, 1 + 23 × 0.85, so the drawn
            // circle shows how far the ring will travel.
            Slashes.groundRing(level, getX(), getY(), getZ(), 20.55f, 23, awake());
            Slashes.soundWave(level, mouthPos(), this.yHeadRot, getXRot(), 10f, 12, awake());
         }
      }
      // Besides the ring damage, it keeps a small push within 4 blocks for the whole wail.
      repel(4.0, 0.25); // вблизи визг всё ещё держит
      if (tick >= WAIL_TICKS) setState(RUSH);
   }

   /** движение и попадание колец воя; одно кольцо бьёт каждого лишь раз (id волны + id сущности). */
   private void tickWails() {
      if (this.wails.isEmpty() || !(level() instanceof ServerLevel level)) return;
      java.util.Iterator<double[]> it = this.wails.iterator();
      while (it.hasNext()) {
         double[] wave = it.next();
         double prev = wave[0];
         // Radius grows by 0.85 per tick. A ring starting at 1 is removed on the 23rd step, at
         // 20.55, so it hits for 22 ticks.
         double radius = wave[0] += 0.85;
         if (radius > 20) { it.remove(); continue; }
         for (LivingEntity hit : level.getEntitiesOfClass(LivingEntity.class,
               new net.minecraft.world.phys.AABB(wave[1] - radius - 1, wave[2] - 1, wave[3] - radius - 1,
                     wave[1] + radius + 1, wave[2] + 2, wave[3] + radius + 1), this::screamHits)) {
            // бьёт кромка кольца за этот тик, не середина
            double from = horizontalDistance(hit.position(), new Vec3(wave[1], 0, wave[3]));
            // Only the band swept this tick counts, from the previous radius - 0.6 to the new
            // radius + 0.6. Entities more than 1.1 above the ring's base are skipped, so jumping
            // over it works.
            if (from < prev - 0.6 || from > radius + 0.6 || hit.getY() > wave[2] + 1.1) continue;
            long id = ((long) wave[4] << 32) | (hit.getId() & 0xFFFFFFFFL);
            // Set.add returns false for a pair seen before, so each ring hits each entity once.
            if (!this.wailHit.add(id)) continue;
            hit.invulnerableTime = 0;
            // Clears invulnerability so the 7 damage is not lost to a recent hit, then launches
            // the target outward at 1.2 with 0.75 upward.
            hit.hurt(damageSources().sonicBoom(this), 7f);
            Vec3 push = new Vec3(hit.getX() - wave[1], 0, hit.getZ() - wave[3]);
            Vec3 away = push.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : push.normalize();
            hit.setDeltaMovement(away.x * 1.2, 0.75, away.z * 1.2);
            hit.syncVelocity = true;
            hit.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 160, 0), this);
            hit.addEffect(new MobEffectInstance(AosoEffects.EXPOSED, 200, 0), this);
         }
      }
      // Keys pile up while rings overlap and are dropped together once the last ring is gone.
      if (this.wails.isEmpty()) this.wailHit.clear();
   }

   // ====== втягивание и взрыв визга ======

   void beginPull() {
      setState(PULL);
      getNavigation().stop();
      // The next pull waits 260–339 ticks.
      this.pullCooldown = 260 + this.random.nextInt(80);
      poise().glint(mouthPos(), true, PULL_TICKS);
      playSound(AosoSounds.RUIN_WHISPERER_CHARGE.get(), 4f, 0.55f);
      if (level() instanceof ServerLevel level) Slashes.inhale(level, mouthPos(), 10f, PULL_SUCK + 2, true);
   }

   private void pullTick() {
      int tick = this.stateTicks;
      LivingEntity target = getTarget();
      if (target != null) getLookControl().setLookAt(target, 30, 30);
      Vec3 mouth = mouthPos();
      if (tick < PULL_SUCK) {
         suckIn();
         // During the first 40 ticks, entities from 1.6 to 18 blocks away are drawn toward the
         // mouth, while flying players are skipped. Strength is 0.11 + 0.1 × (1 - d / 18): 0.11 at
         // 18 and 0.16 at 9. Only upward vertical pull is kept, at 40%, and it adds to existing
         // velocity, so it builds up over the ticks.
         for (LivingEntity hit : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(18), this::screamHits)) {
            if (hit instanceof Player player && player.getAbilities().flying) continue;
            Vec3 toward = mouth.subtract(hit.position());
            double dist = toward.length();
            if (dist > 18 || dist < 1.6) continue;
            Vec3 pull = toward.normalize().scale(0.11 + 0.1 * (1.0 - dist / 18.0));
            hit.setDeltaMovement(hit.getDeltaMovement().add(pull.x, Math.max(0, pull.y) * 0.4, pull.z));
            hit.syncVelocity = true;
         }
         if (tick % 10 == 0) playSound(AosoSounds.RUIN_WHISPERER_AMBIENT.get(), 4f, 0.5f);
      }
      // The blast on tick 40 deals 8 + 12 × falloff within 7 blocks: 20 at the centre and 14 at
      // 3.5. Horizontal knockback ranges from 4.6 down to 2.6.
      if (tick == PULL_SUCK) {
         playSound(AosoSounds.RUIN_WHISPERER_BLAST.get(), 7f, 0.6f);
         playSound(AosoSounds.RUIN_WHISPERER_SCREAM.get(), 7f, 0.75f);
         if (level() instanceof ServerLevel level) {
            Slashes.scream(level, this, 9f, 20, true);
            for (int i = 0; i < 3; i++) Slashes.soundWave(level, mouth, this.yHeadRot, getXRot(), 9f + 3f * i, 10 + 3 * i, true);
         }
         for (LivingEntity hit : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(7), this::screamHits)) {
            double dist = hit.distanceTo(this);
            if (dist > 7) continue;
            float falloff = (float) (1.0 - dist / 7.0);
            hit.invulnerableTime = 0;
            hit.hurt(damageSources().sonicBoom(this), 8f + 12f * falloff);
            Vec3 push = new Vec3(hit.getX() - getX(), 0, hit.getZ() - getZ());
            Vec3 away = push.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : push.normalize();
            hit.setDeltaMovement(away.x * (2.6 + 2.0 * falloff), 1.0 + 0.4 * falloff, away.z * (2.6 + 2.0 * falloff));
            hit.syncVelocity = true;
            hit.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 260, 0), this);
            hit.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 200, 0), this);
            hit.addEffect(new MobEffectInstance(AosoEffects.EXPOSED, 400, 0), this);
         }
      }
      // From tick 41 to the end at 70 the boss keeps pushing and drawing rings.
      if (tick > PULL_SUCK) {
         repel(10.0, 0.35);
         rings(14.0);
      }
      if (tick >= PULL_TICKS) {
         setState(RUSH);
         // Math.max keeps any longer scream cooldown.
         this.screamCooldown = Math.max(this.screamCooldown, 50); // пауза перед следующим визгом
      }
   }

   // ====== телепорт — исчез и ударил со спины ======

   void beginStep(LivingEntity target) {
      // встаёт за спиной цели, не выходя из клетки
      Vec3 behind = clampToDomain(
            target.position().subtract(Vec3.directionFromRotation(0, target.getYRot()).scale(1.8)), DOMAIN);
      // The point 1.8 behind the target along its yaw is clamped to the cage. Smoke appears at the
      // old place, and shadow puffs at both ends.
      if (level() instanceof ServerLevel level) {
         level.sendParticles(SHADOW, getX(), getY() + 1.4, getZ(), 40, 0.4, 1.0, 0.4, 0.05);
         level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 1.0, getZ(), 14, 0.4, 0.8, 0.4, 0.02);
      }
      playSound(AosoSounds.RUIN_WHISPERER_CHARGE.get(), 1.4f, 1.6f);
      // Uses the target's Y, not the Y of the clamped point, so it lands level with the target.
      teleportTo(behind.x, target.getY(), behind.z);
      faceNow(target);
      if (level() instanceof ServerLevel level)
         level.sendParticles(SHADOW, behind.x, target.getY() + 1.4, behind.z, 40, 0.4, 1.0, 0.4, 0.05);
      setState(STEP);
      getNavigation().stop();
      // The next step waits 90–139 ticks.
      this.stepCooldown = 90 + this.random.nextInt(50);
   }

   private void stepTick() {
      int tick = this.stateTicks;
      LivingEntity target = getTarget();
      // Turns until tick 6, glints at 5, strikes at 8 and 14, and returns to RUSH at 22.
      if (target != null && tick < 6) faceNow(target);
      if (tick == 5) poise().glint(handPos(true), false, 0);
      if (tick == 8) {
         lunge(0.3);
         sweep(2.8, 170, 1.4f, 0.8f);
      }
      if (tick == 14) {
         lunge(0.2);
         sweep(2.8, 170, 1.2f, 1.2f);
      }
      if (tick >= STEP_TICKS) setState(RUSH);
   }

   /** отладочный запуск приёма по имени. */
   @Override
   public boolean debugMove(String move, Player player) {
      // Starts a move by name and returns false for unknown names. "awaken" deals damage equal to
      // current health as a player attack from the given player.
      switch (move) {
         case "wail" -> beginWail();
         case "pull" -> beginPull();
         case "step" -> beginStep(player);
         case "scream" -> beginCharge(false);
         case "claws" -> beginClaws();
         case "awaken" -> hurt(damageSources().playerAttack(player), getHealth());
         default -> { return false; }
      }
      return true;
   }

   /** толчок корпуса вперёд. */
   private void lunge(double speed) {
      Vec3 front = Vec3.directionFromRotation(0, getYRot());
      // Adds to the current velocity instead of replacing it, so it stacks with movement already
      // under way.
      setDeltaMovement(getDeltaMovement().add(front.x * speed, 0, front.z * speed));
      this.syncVelocity = true;
   }

   /** пыль перед ним после удара. */
   private void dust(double ahead) {
      // Server-only particles a given distance ahead along the body yaw.
      if (!(level() instanceof ServerLevel level)) return;
      Vec3 front = Vec3.directionFromRotation(0, getYRot());
      Vec3 at = position().add(front.scale(ahead));
      level.sendParticles(SHADOW, at.x, at.y + 0.1, at.z, 30, 0.8, 0.05, 0.8, 0.05);
      level.sendParticles(ParticleTypes.SMOKE, at.x, at.y + 0.1, at.z, 20, 0.6, 0.05, 0.6, 0.05);
   }

   // ====== повреждение / взаимодействие ======

   /** удар успокоенного игрока снимает с него покой; удар издали вызывает ответный визг. */
   @Override
   public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
      // Immune during the intro and while screaming, unless the damage type bypasses
      // invulnerability.
      if (inIntro() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
      // во время визга неуязвим
      if (getState() == SCREAM && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
      boolean dealt = super.hurtServer(level, source, amount);
      // The reactions below need real damage from a living attacker other than itself.
      if (dealt && !level().isClientSide() && source.getEntity() instanceof LivingEntity attacker && attacker != this) {
         // ударивший успокоенный — снова враг
         if (attacker instanceof Player player && this.calm.remove(player.getUUID())) {
            this.stage.remove(player.getUUID());
            player.sendSystemMessage(Component.translatable("aoso.ruin_whisperer.betrayed")
                  .withStyle(net.minecraft.ChatFormatting.DARK_RED, net.minecraft.ChatFormatting.ITALIC));
            setTarget(player);
         }

         // на снаряд или удар издали — короткий визг
         byte state = getState();
         // A reaction happens when the direct source differs from the attacker, as with an arrow,
         // or when the attacker is more than 5 blocks away. A sword hit from 2 blocks gets none,
         // while an arrow shot from 3 blocks does.
         boolean reacted = !(source.getDirectEntity() == source.getEntity() && attacker.distanceTo(this) <= 5);
         // Only from WATCH or RUSH, and even with up to 60 cooldown left. The provoked charge does
         // not reset the cooldown, which is set again when the scream ends.
         if (reacted && (state == WATCH || state == RUSH) && this.screamCooldown <= 60) {
            beginCharge(true);
         }
      }
      return dealt;
   }

   @Override
   protected net.minecraft.world.phys.AABB getAttackBoundingBox() {
      // Widens the melee reach by 0.9 on each horizontal side.
      return super.getAttackBoundingBox().inflate(0.9, 0, 0.9);
   }

   @Override
   protected InteractionResult mobInteract(Player player, InteractionHand hand) {
      // Main hand only. No touches while charging, screaming or releasing. The hand must be empty
      // or hold food, and the player must be within 3.5.
      if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;

      byte state = getState();
      if (state == CHARGE || state == SCREAM || state == RELEASE) return InteractionResult.PASS;
      ItemStack held = player.getItemInHand(hand);
      boolean isFood = held.has(net.minecraft.core.component.DataComponents.FOOD);

      // касаться можно пустой рукой; еду он отвергает
      if (!held.isEmpty() && !isFood) return InteractionResult.PASS;
      if (player.distanceTo(this) > 3.5f) return InteractionResult.PASS;

      // Food is never eaten. It only brings a refusal line, and only from a calm player. SUCCESS
      // is returned on both sides so the client shows the swing.
      if (!level().isClientSide() && player instanceof ServerPlayer sp) {
         if (isFood) {
            if (isCalmTo(sp)) say(sp, 0, "aoso.ruin_whisperer.voice.no_food", true);
         } else {
            touch(sp);
         }
      }
      return InteractionResult.SUCCESS;
   }

   /** касание: успокоение, разговор и, наконец, освобождение. */
   private void touch(ServerPlayer player) {
      UUID id = player.getUUID();
      int owned = this.stage.getOrDefault(id, 0);
      // дальше первой стадии — только здоровому и сытому игроку
      boolean fed = player.getHealth() >= player.getMaxHealth() * 0.7f && player.getFoodData().getFoodLevel() >= 14;

      switch (owned) {
         // The first touch needs no health check. It plays effects and sound, queues three lines
         // at 0, 50 and 95 ticks, marks the player calm at stage 1, drops them as target, lowers
         // its arms from RUSH to WATCH and grants the advancement.
         case 0 -> {
            player.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 140, 0), this);
            player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 90, 0), this);
            level().playSound(null, player.getX(), player.getY(), player.getZ(),
                  AosoSounds.RUIN_WHISPERER_WHISPERS.get(), net.minecraft.sounds.SoundSource.HOSTILE, 3f, 0.9f);
            say(player, 0, "aoso.ruin_whisperer.touch.flood", false);
            say(player, 50, "aoso.ruin_whisperer.touch.understand", false);
            say(player, 95, "aoso.ruin_whisperer.voice.free", true);
            this.calm.add(id);
            this.stage.put(id, 1);
            if (getTarget() == player) setTarget(null);
            if (getState() == RUSH) setState(WATCH); // руки опустил
            award(player, "korz/heard_the_whispers");
         }
         case 1 -> {
            // If the player is not fed, only the rest line is sent and the stage stays at 1.
            if (!fed) { say(player, 0, "aoso.ruin_whisperer.voice.rest", true); return; }
            say(player, 0, "aoso.ruin_whisperer.voice.welcome", true);
            say(player, 40, "aoso.ruin_whisperer.voice.world", true);
            say(player, 80, "aoso.ruin_whisperer.voice.ready", true);
            say(player, 110, "aoso.ruin_whisperer.hint.hold", false);
            this.stage.put(id, 2);
         }
         // Any stage of 2 or more makes this player the holder, clears the target and starts the
         // release. The stage is left as it is.
         default -> {
            if (!fed) { say(player, 0, "aoso.ruin_whisperer.voice.rest", true); return; }
            say(player, 0, "aoso.ruin_whisperer.voice.thanks", true);
            this.holder = id;
            setTarget(null);
            getNavigation().stop();
            setState(RELEASE);
         }
      }
   }

   // ====== освобождение ======

   private void releaseTick() {
      // Looks the holder up by UUID each tick. The release breaks if they are offline, dead or
      // more than 4.5 away: the holder is cleared, the scream cooldown set to 60 and the state
      // goes back to WATCH.
      ServerPlayer bearer = this.holder == null ? null : (ServerPlayer) level().getPlayerByUUID(this.holder);
      if (bearer == null || !bearer.isAlive() || bearer.distanceTo(this) > 4.5f) {
         // игрок ушёл или погиб — освобождение сорвано
         if (bearer != null) bearer.sendSystemMessage(Component.translatable("aoso.ruin_whisperer.release.broken")
               .withStyle(net.minecraft.ChatFormatting.GRAY, net.minecraft.ChatFormatting.ITALIC));
         this.holder = null;
         this.screamCooldown = 60;
         setState(WATCH);
         return;
      }
      int tick = this.stateTicks;
      getLookControl().setLookAt(bearer, 30, 30);

      // Plays on ticks 1, 41 and 81, with pitch rising from about 0.85 toward 1.2.
      if (tick % 40 == 1) playSound(AosoSounds.RUIN_WHISPERER_SCREAM.get(), 6f, 0.85f + 0.35f * tick / (float) RELEASE_TICKS);
      repel(10.0, 0.2);
      rings(10.0);
      if (tick % 40 == 1) bearer.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 50, 0), this);
      // Ticks 10, 30, …, 110 deal 1.5 magic damage, up to 9 in total, skipped whenever the player
      // is at 3 health or less.
      if (tick % 20 == 10 && bearer.getHealth() > 3) bearer.hurt(damageSources().magic(), 1.5f); // ниже 3 здоровья не ранит

      if (tick == RELEASE_TICKS * 7 / 12) // на 70-м тике
         bearer.sendSystemMessage(Component.translatable("aoso.ruin_whisperer.release.ear")
               .withStyle(net.minecraft.ChatFormatting.DARK_RED, net.minecraft.ChatFormatting.ITALIC));
      // After tick 70, blood particles rise from the player every 4 ticks.
      if (tick > RELEASE_TICKS * 7 / 12 && level() instanceof ServerLevel level && tick % 4 == 0)
         level.sendParticles(BLOOD, bearer.getX(), bearer.getEyeY() - 0.1, bearer.getZ(), 2, 0.25, 0.05, 0.25, 0.0);

      // Reaching tick 120 with the player still close enough completes the release.
      if (tick >= RELEASE_TICKS) freed(bearer);
   }

   private void freed(ServerPlayer player) {
      player.sendSystemMessage(Component.translatable("aoso.ruin_whisperer.release.farewell")
            .withStyle(net.minecraft.ChatFormatting.GRAY, net.minecraft.ChatFormatting.ITALIC));
      // Clients show the final smoke before discard removes the entity.
      level().broadcastEntityEvent(this, EVENT_DISSOLVE);
      playSound(AosoSounds.RUIN_WHISPERER_FREED.get(), 2f, 1f);
      Dmg.drop(this, new ItemStack(AosoItems.RUIN_SEAL.get()));
      // Drops the seal and 6–9 essences, then gives 300 experience at its position.
      Dmg.drop(this, new ItemStack(AosoItems.WHISPER_ESSENCE.get(), 6 + this.random.nextInt(4)));
      if (level() instanceof ServerLevel level) {
         ExperienceOrb.award(level, position(), 300);
         level.sendParticles(SHADOW, getX(), getY(0.5), getZ(), 80, 0.5, 1.2, 0.5, 0.02);
      }

      award(player, "korz/freed_the_ruin_whisperer");
      // Title timing in ticks: fade in 20, stay 80, fade out 30.
      player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(20, 80, 30));
      player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
            Component.translatable("aoso.ruin_whisperer.secret.title").withStyle(net.minecraft.ChatFormatting.GRAY)));
      player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
            Component.translatable("aoso.ruin_whisperer.secret.sub").withStyle(
                  net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.ITALIC)));

      // The bar is cleared before discard so viewers lose it at once.
      bossBar.clear();
      discard();
   }

   // ====== отложенные реплики игроку ======

   private void say(ServerPlayer player, int delay, String key, boolean voice) {
      // Stores an absolute game time, so the delay holds regardless of how often deliverLines
      // runs.
      this.lines.add(new Line(level().getGameTime() + delay, player.getUUID(), key, voice));
   }

   /** отправляет созревшие реплики: голос — красным, прочее — тёмно-серым. */
   private void deliverLines() {
      // Lines not yet due are skipped and stay queued. Due lines are removed even if their player
      // is offline, so those are dropped.
      long now = level().getGameTime();
      java.util.Iterator<Line> it = this.lines.iterator();
      while (it.hasNext()) {
         Line line = it.next();
         if (line.at() > now) continue;
         it.remove();
         Player player = level().getPlayerByUUID(line.player());
         if (player == null) continue;
         player.sendSystemMessage(line.voice()
               ? Component.translatable(line.key()).withStyle(net.minecraft.ChatFormatting.RED, net.minecraft.ChatFormatting.ITALIC)
               : Component.translatable(line.key()).withStyle(net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.ITALIC));
      }
   }

   /**
    * Grants every remaining criterion of the advancement. An id not on the server is ignored.
    */
   private static void award(ServerPlayer player, String key) {
      net.minecraft.advancements.AdvancementHolder adv = player.getServer().getAdvancements()
            .get(com.torrolor.saga.Aoso.id(key));
      if (adv == null) return;
      for (String crit : player.getAdvancements().getOrStartProgress(adv).getRemainingCriteria())
         player.getAdvancements().award(adv, crit);
   }

   // ====== боссбар / смерть / спавн / сохранение ======

   private void updateBossBar() {
      // Shown only while a player is the target, outside the intro and the release. The predicate
      // hides it from calm players.
      this.bossBar.update(getTarget() instanceof Player && !inIntro() && getState() != RELEASE, player -> !isCalmTo(player));
   }

   @Override
   public void stopSeenByPlayer(ServerPlayer player) {
      super.stopSeenByPlayer(player);
      // Players who stop tracking the entity are removed from the bar.
      this.bossBar.remove(player);
   }

   @Override
   public void onRemovedFromLevel() {
      super.onRemovedFromLevel();
      // Server-side cleanup when the entity leaves the level.
      if (!level().isClientSide()) this.bossBar.clear();
   }

   @Override
   public void remove(RemovalReason reason) {
      // Cleared before super so the bar is gone whatever the reason for removal.
      bossBar.clear();
      super.remove(reason);
   }

   @Override
   public void setCustomName(@Nullable Component name) {
      super.setCustomName(name);
      // Keeps the bar title in step with a rename.
      bossBar.setName(getDisplayName());
   }

   // ====== смерть ======

   @Override
   public void die(DamageSource source) {
      // Tells the altar, empties the bar, and drops the release holder and pending lines so
      // nothing more is sent after death.
      super.die(source);
      if (level() instanceof ServerLevel level)
         com.torrolor.saga.block.SealAltarBlockEntity.bossDied(level, this);
      bossBar.setProgress(0f);
      bossBar.clear();
      this.holder = null;
      this.lines.clear();
   }

   /** смерть: вдох, последний визг с волнами и растворение в дыму. */
   @Override
   protected void deathTick(int ticks) {
      // The server sends sounds and particles on fixed ticks: 20 ticks is one second, so tick 144
      // is 7.2 s. The client handles only the body particles.
      float sec = ticks / 20f;

      if (level() instanceof ServerLevel level) {
         Vec3 mouth = mouthPos();
         // 1.2с — вдох-стяжка
         if (ticks == 24) playSound(AosoSounds.RUIN_WHISPERER_CHARGE.get(), 3f, 0.75f);
         // Starts one tick after the charge sound and lasts 36 ticks, up to the scream at tick 60.
         if (ticks == 25) Slashes.inhale(level, mouth, 5.5f, 36, false);
         // 3.0с — финальный визг
         if (ticks == 60) {
            playSound(AosoSounds.RUIN_WHISPERER_BLAST.get(), 6f, 0.75f);
            playSound(AosoSounds.RUIN_WHISPERER_SCREAM.get(), 6f, 0.8f);
            Slashes.scream(level, this, 12f, 24, false);
         }
         // Whisper pitch goes 0.7, 0.86 and about 0.99 on ticks 60, 84 and 104.
         if (ticks == 60 || ticks == 84 || ticks == 104)
            playSound(AosoSounds.RUIN_WHISPERER_WHISPERS.get(), 4f, 0.7f + (ticks - 60) / 150f);

         // 4.6с — предсмертный вопль
         if (ticks == 92) playSound(AosoSounds.RUIN_WHISPERER_SCREAM.get(), 6f, 0.95f);

         // с 3.0с по 6.0с — дым и волны вверх
         if (ticks >= 60 && ticks < 120) {
            if (ticks % 2 == 0)
               level.sendParticles(SHADOW, mouth.x, mouth.y + 0.6, mouth.z, 1, 0.2, 0.3, 0.2, 0.05);
            if (ticks % 4 == 0)
               Slashes.soundWave(level, mouth.add(0, 0.3, 0), this.yHeadRot, -90, 26f, 16, false);
            if (ticks % 15 == 0)
               Slashes.groundRing(level, getX(), getY(), getZ(), 12f, 14, false);
         }

         // 7.2с — растворение
         if (ticks == 144) playSound(AosoSounds.RUIN_WHISPERER_FREED.get(), 3f, 0.85f);
         if (ticks >= 144 && ticks < 180) {
            // f falls from 1 to about 0.03 over ticks 144–179, which lowers and narrows the smoke
            // column.
            double f = 1.0 - (ticks - 144) / 36.0;
            level.sendParticles(SHADOW, getX(), getY() + 2.8 * f * 0.5, getZ(), 10, 0.45, 2.8 * f * 0.35 + 0.1, 0.45, 0.03);
         }
         return;
      }
      // Only the client gets here, because the server branch returns above.
      deathParticles(sec);
   }

   // ====== частицы смерти ======

   /** клиентские частицы смерти: угли из глаз и тёмный дым с тела. */
   private void deathParticles(float sec) {
      // Between 7.2 and 9.6 s each eye sparks with chance 0.75 - (sec - 7.2) × 0.3: 0.75 at first
      // and about 0.03 at the end. The sparks are 0.3 forward, ±0.13 sideways, and sink 0.25 per
      // second from 2.45.
      if (sec >= 7.2f && sec < 9.6f) {
         float yaw = this.yBodyRot * Mth.DEG_TO_RAD;
         double sx = -Mth.sin(yaw), sz = Mth.cos(yaw);
         double px = -sz, pz = sx; // перпендикуляр к направлению тела
         for (int side = -1; side <= 1; side += 2) {
            if (this.random.nextFloat() < 0.75f - (sec - 7.2f) * 0.3f) {
               double px2 = getX() + sx * 0.3 + px * 0.13 * side;
               double pz2 = getZ() + sz * 0.3 + pz * 0.13 * side;
               level().addParticle(EMBER, px2, getY() + 2.45 - (sec - 7.2f) * 0.25, pz2, 0, -0.005, 0);
            }
         }
      }
      // Six smoke puffs per tick, spread over a height that shrinks from 2.8 at 7.2 s to zero at
      // 9.0 s.
      if (sec >= 7.2f && sec < 9.0f) {
         for (int i = 0; i < 6; i++) {
            double rx = getRandomX(0.8), ry = getY() + this.random.nextDouble() * (2.8 * (1.0f - (sec - 7.2f) / 1.8f)), rz = getRandomZ(0.8);
            level().addParticle(SHADOW, rx, ry, rz, 0.06 + this.random.nextDouble() * 0.05, 0.03, 0.02);
         }
      }
   }

   /**
    * Kept loaded and never despawns for distance.
    */
   @Override
   public boolean requiresCustomPersistence() { return true; }

   @Override
   public boolean removeWhenFarAway(double distance) { return false; }

   // ====== сохранение ======

   @Override
   public void addAdditionalSaveData(ValueOutput output) {
      // Writes only home and the calm players with their stage, defaulting to 1. Cooldowns, queued
      // lines, rings, the held victim and the release holder are not written here.
      CompoundTag tag = new CompoundTag();
      super.addAdditionalSaveData(output);
      if (this.home != null) tag.put("Home", net.minecraft.nbt.NbtUtils.writeBlockPos(this.home));

      net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
      for (UUID id : this.calm) {
         CompoundTag entry = new CompoundTag();
         entry.store("Id", net.minecraft.core.UUIDUtil.CODEC, id);
         entry.putInt("Stage", this.stage.getOrDefault(id, 1));
         list.add(entry);
      }
      tag.put("Calm", list);
      Nbt.write(output, tag);
   }

   @Override
   public void readAdditionalSaveData(ValueInput input) {
      CompoundTag tag = Nbt.read(input);
      super.readAdditionalSaveData(input);
      // If the key is absent, home stays null and aiStep sets it to the current block.
      net.minecraft.nbt.NbtUtils.readBlockPos(tag, "Home").ifPresent(pos -> this.home = pos);

      // Both are emptied first so a reload cannot mix old and saved players.
      this.calm.clear();
      this.stage.clear();
      net.minecraft.nbt.ListTag list = tag.getListOrEmpty("Calm");
      for (int i = 0; i < list.size(); i++) {
         CompoundTag entry = list.getCompoundOrEmpty(i);
         if (entry.read("Id", net.minecraft.core.UUIDUtil.CODEC).isPresent()) {
            this.calm.add(entry.read("Id", net.minecraft.core.UUIDUtil.CODEC).get());
            // The stage is at least 1, so a saved calm player never loads at stage 0.
            this.stage.put(entry.read("Id", net.minecraft.core.UUIDUtil.CODEC).get(), Math.max(1,
 entry.getIntOr("Stage", 0)));
         }
      }

      if (hasCustomName()) bossBar.setName(getDisplayName());

      // поднять базовые здоровье и обзор до текущих значений
      var hp = getAttribute(Attributes.MAX_HEALTH);
      if (hp != null && hp.getBaseValue() < MAX_HEALTH) hp.setBaseValue(MAX_HEALTH);
      var follow = getAttribute(Attributes.FOLLOW_RANGE);
      if (follow != null && follow.getBaseValue() < 100) follow.setBaseValue(100);
   }

   @Override
   public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
      super.onSyncedDataUpdated(key);
      // Client-side state timer resets on every state change, matching stateTicks on the server.
      if (DATA_STATE.equals(key)) this.clientStateTicks = 0;
   }

   // ====== клиент ======

   /** аниматор замахов ближних приёмов. */
   public final MoveFade blow = new MoveFade();

   private void clientTick() {
      this.clientStateTicks++;
      byte state = getState();

      // номер приёма для аниматора замаха; шаг за спину играет замах когтей
      int phase = switch (state) {
         // CLAWS, LUNGE, GRAB and HOLD pass their own ids. STEP reuses the claws swing, and -1
         // means no swing.
         case CLAWS, LUNGE, GRAB, HOLD -> state;
         case STEP -> 5;
         default -> -1;
      };
      blow.tick(phase, this.clientStateTicks);

      // Previous values are stored before any update, so the getters interpolate from last tick to
      // this one.
      this.runO = this.run;
      this.chargeO = this.charge;
      this.screamO = this.scream;
      this.mouthO = this.mouth;
      this.eyesO = this.eyes;
      this.calmO = this.calmPose;

      byte state2 = getState();
      int t = this.clientStateTicks;
      float introSec = introTime(0);
      // deathTime counts ticks while dying. -1 marks not dying, as a negative introTime marks no
      // intro.
      float deathSec = deathTime > 0 ? deathTime / 20f : -1;

      boolean inhale = false;     // вдох
      boolean voice = false;      // визг
      float bw;                   // раскрытие пасти
      if (deathSec >= 0) {
         inhale = false;
         voice = false;
         // While dying the mouth opens slightly for 1.2 s and then fully.
         bw = deathSec < 1.2f ? 0.25f : 1.0f;
      } else if (introSec >= 0) {
         // пробуждение: вдох-стяжка → рёв → угасание
         inhale = introSec >= 5.0f && introSec < 6.8f;
         // The intro inhales from 5.0 to 6.8 s and roars from 6.8 to 8.8 s. The mouth ramps from
         // 0.2 to 1 over the inhale, so at 5.9 s it is 0.6.
         voice = introSec >= 6.8f && introSec < 8.8f;
         bw = inhale ? 0.2f + 0.8f * Math.min(1.0f, (introSec - 5.0f) / 1.8f)
               : voice ? 1.0f : 0.12f;
      } else {
         // The wail switches inhale and voice every 20 ticks: the first 14 ticks of each cycle
         // inhale and the last 6 cry.
         inhale = state2 == CHARGE || state2 == PULL && t < PULL_SUCK
               || state2 == WAIL && t % 20 < 14;
         // The release roars until tick 108 and then closes the mouth to 0.1 before the end at
         // 120.
         voice = state2 == SCREAM || state2 == RELEASE && t < 108 || state2 == PULL && t >= PULL_SUCK
               || state2 == WAIL && t % 20 >= 14 || awakening();
         bw = switch (state2) {
            // The charge opens over a fixed 20 ticks, so a 10-tick provoked charge reaches only
            // 0.6 before the scream.
            case CHARGE -> 0.2f + 0.8f * Math.min(1.0f, t / 20.0f);
            case SCREAM -> 1.0f;
            case RELEASE -> t < 108 ? 1.0f : 0.1f;
            // The pull opens from 0.5 to 1 over the 40 suck ticks and stays open after the blast.
            case PULL -> t < PULL_SUCK ? 0.5f + 0.5f * t / (float) PULL_SUCK : 1.0f;
            case WAIL -> t % 20 >= 14 ? 1.0f : 0.6f;
            case RUSH, STEP -> 0.25f;
            default -> 0.12f;
         };
      }
      // бег — только вне интро и смерти
      this.run += (((state2 == RUSH && introSec < 0 && deathSec < 0) ? 1.0f : 0) - this.run) * 0.25f;

      // Each value moves a fixed fraction of the gap per tick. From 0 toward 1 at 0.3 it goes 0.3
      // and then 0.51.
      this.charge += ((inhale ? 1.0f : 0) - this.charge) * 0.3f;
      this.scream += ((voice ? 1.0f : 0) - this.scream) * 0.35f;
      this.mouth += (bw - this.mouth) * 0.3f;

      // яркость глаз: на смерти и в пробуждении своя, при покое тусклее
      float eyes;
      // While dying the eyes stay full until 6 s and then drop to 0.8. In the intro they are full
      // from 3 to 5.5 s. During the release they fade from tick 85 to 120, so tick 102 gives 0.5.
      // A calm boss shows 0.55.
      if (deathSec >= 0)
         eyes = deathSec < 3 ? 1.0f : deathSec < 6 ? 1.0f : 0.8f;
      else if (introSec >= 0)
         eyes = introSec >= 3 && introSec < 5.5f ? 1.0f : 0.85f;
      else if (state2 == RELEASE) // гаснет к концу освобождения
         eyes = Mth.clamp(1.0f - (t - 85) / 35.0f, 0.0f, 1.0f);
      else eyes = isCalm() ? 0.55f : 1.0f;
      this.eyes += (eyes - this.eyes) * 0.2f;
      // The resting pose eases in at 0.1 per tick, and only when calm, idle and out of the intro.
      this.calmPose += (((isCalm() && state2 == WATCH && introSec < 0) ? 1.0f : 0) - this.calmPose) * 0.1f;

      // Intro particles take priority. Otherwise screaming and releasing leave ground smoke,
      // except while dying.
      if (introSec >= 0) introParticles(introSec);
      else if ((state2 == SCREAM || state2 == RELEASE) && deathSec < 0)
         for (int i = 0; i < 2; i++)
            level().addParticle(ParticleTypes.SMOKE, getRandomX(3), getY() + 0.1, getRandomZ(3), 0, 0.05, 0);
      // редкая искра из глаз, чаще — в действии
      if (deathSec < 0 && this.random.nextInt(state2 == WATCH ? 40 : 6) == 0) {
         // A spark comes with chance 1/40 per tick in WATCH and 1/6 in other states, and none
         // while dying.
         Vec3 eye = getEyePosition();
         level().addParticle(EMBER, eye.x + (this.random.nextDouble() - 0.5) * 0.4, eye.y,
               eye.z + (this.random.nextDouble() - 0.5) * 0.4, 0, 0.02, 0);
      }
   }

   /** частицы пробуждения: дым втягивается в пасть, затем выдох чернилами. */
   private void introParticles(float sec) {
      // During the inhale, smoke appears 2.5–4.5 blocks around the mouth with velocity 12% of its
      // offset toward it.
      Vec3 mouth = mouthPos();
      if (sec >= 5.0f && sec < 6.8f) { // дым стягивается в пасть
         for (int i = 0; i < 3; i++) {
            double a = this.random.nextDouble() * Math.PI * 2;
            double r = 2.5 + this.random.nextDouble() * 2.0;
            double rx = mouth.x + Math.cos(a) * r, ry = mouth.y + (this.random.nextDouble() - 0.5) * 2;
            double rz = mouth.z + Math.sin(a) * r;
            level().addParticle(ParticleTypes.SMOKE, rx, ry, rz,
                  (mouth.x - rx) * 0.12, (mouth.y - ry) * 0.12, (mouth.z - rz) * 0.12);
         }
      }
      if (sec >= 6.8f && sec < 8.8f) { // чернильный дым из раскрытой пасти
         // During the roar, ink shoots forward along the head yaw with sideways and vertical
         // jitter.
         float yaw = this.yHeadRot * Mth.DEG_TO_RAD;
         double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
         for (int i = 0; i < 2; i++)
            level().addParticle(ParticleTypes.SQUID_INK, mouth.x, mouth.y, mouth.z,
                  (fx + (this.random.nextDouble() - 0.5) * 0.6) * 0.45, (this.random.nextDouble() - 0.5) * 0.15,
                  (fz + (this.random.nextDouble() - 0.5) * 0.6) * 0.45);
         for (int i = 0; i < 3; i++)
            level().addParticle(ParticleTypes.SMOKE, getRandomX(4), getY() + 0.1, getRandomZ(4), 0, 0.06, 0);
      }
   }

   @Override
   public void handleEntityEvent(byte event) {
      // Ends the event without calling super, and fills the whole bounding box with 120 drifting
      // shadow puffs.
      if (event == EVENT_DISSOLVE) { // последний дым со всего тела
         for (int i = 0; i < 120; i++) {
            level().addParticle(SHADOW, getRandomX(0.9), getRandomY(), getRandomZ(0.9),
                  (this.random.nextDouble() - 0.5) * 0.1, 0.03 + this.random.nextDouble() * 0.05, (this.random.nextDouble() - 0.5) * 0.1);
         }
         return;
      }
      super.handleEntityEvent(event);
   }

   /**
    * The synced flag, not the server-only calm set, so it is usable on clients.
    */
   public boolean isCalm() { return entityData.get(DATA_CALM); }

   /** тики текущего состояния на клиенте. */
   public int getClientStateTicks() { return this.clientStateTicks; }

   /**
    * Renderers pass the partial tick to blend the previous and current values.
    */
   public float getRun(float partial) { return Mth.lerp(partial, this.runO, this.run); }
   public float getCharge(float partial) { return Mth.lerp(partial, this.chargeO, this.charge); }
   public float getScream(float partial) { return Mth.lerp(partial, this.screamO, this.scream); }
   public float getMouth(float partial) { return Mth.lerp(partial, this.mouthO, this.mouth); }
   public float getEyes(float partial) { return Mth.lerp(partial, this.eyesO, this.eyes); }
   public float getCalmPose(float partial) { return Mth.lerp(partial, this.calmO, this.calmPose); }

   // ====== звуки ======

   @Override protected SoundEvent getAmbientSound() { return AosoSounds.RUIN_WHISPERER_AMBIENT.get(); }
   /**
    * Ambient sound interval in ticks.
    */
   @Override public int getAmbientSoundInterval() { return 120; }
   @Override protected SoundEvent getHurtSound(DamageSource source) { return AosoSounds.RUIN_WHISPERER_HURT.get(); }
   @Override protected SoundEvent getDeathSound() { return AosoSounds.RUIN_WHISPERER_DEATH.get(); }
   @Override protected void playStepSound(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
      playSound(AosoSounds.RUIN_WHISPERER_STEP.get(), 0.3f, 1f);
   }
   @Override public SoundEvent presence() { return AosoSounds.KORZ_PRESENCE_WHISPER.get(); }
}
