package com.torrolor.saga.entity;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.combat.BossMemory;
import com.torrolor.saga.combat.CombatMemory;
import com.torrolor.saga.combat.SlowMo;
import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.cutscene.Cutscenes;
import com.torrolor.saga.entity.boss.Poise;
import com.torrolor.saga.entity.boss.PoiseHolder;
import com.torrolor.saga.registry.AosoSounds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Base for bosses: intro and death cutscenes, a one-time awakening at low health, poise, combat
 * memory, and the shared arc attacks.
 *
 * Loot is held back while the death cutscene plays and dropped when it ends. {@link #inIntro} is
 * synced from the server so both sides read the same flag.
 */
public abstract class AosoBoss extends Monster implements PoiseHolder {
  /** Nonzero while an intro plays. Set by the server, read by clients. */
  private static final EntityDataAccessor<Integer> DATA_INTRO = SynchedEntityData.defineId(AosoBoss.class, EntityDataSerializers.INT);
  /** The yaw every watcher's camera is framed around, chosen by the server. */
  private static final EntityDataAccessor<Float> DATA_CINE_YAW = SynchedEntityData.defineId(AosoBoss.class, EntityDataSerializers.FLOAT);
  /** Synced poise, so clients can draw it. Written server-side only; see {@link Poise}. */
  private static final EntityDataAccessor<Integer> DATA_POISE = SynchedEntityData.defineId(AosoBoss.class, EntityDataSerializers.INT);
  /** 0 dormant, 1 in the waking, 2 fully awake. */
  private static final EntityDataAccessor<Byte> DATA_AWAKE = SynchedEntityData.defineId(AosoBoss.class, EntityDataSerializers.BYTE);
  /** Whether this boss is fighting a nearby target right now; drives {@link #presenceLevel}. */
  private static final EntityDataAccessor<Boolean> DATA_FIGHT = SynchedEntityData.defineId(AosoBoss.class, EntityDataSerializers.BOOLEAN);

  private int awakeLeft;
  private int awakeT;
  private int clientAwake;
  /** Screen shake hook, called client-side while the boss awakens. No-op unless set by the client. */
  public static BiConsumer<Float, Vec3> SHAKE = (mag, at) -> {};
  @Nullable
  private Poise poise;

  /** Server-side intro ticks remaining. */
  private int introLeft;
  /** How long the pending intro has waited for its viewer; given up after 2400 ticks. */
  private int pendingFor;
  /**
   * Extra ticks the intro has held on its last tick because someone was still watching. Capped in
   * {@link #aiStep} so the intro always ends.
   */
  private int introHold;
  @Nullable
  private UUID introViewer;
  @Nullable
  private UUID pendingIntro;

  /**
   * The source of the killing blow, kept so the loot can drop when the death cutscene ends rather
   * than the moment health reaches zero.
   */
  @Nullable
  private DamageSource deathSource;
  @Nullable
  private Player deathKiller;

  /** What this boss has observed of its foes. */
  private final CombatMemory memory = new CombatMemory();
  private final Set<UUID> met = new HashSet<>();

  /** Menace of the current player target, read from {@link BossMemory}. */
  private int menace;
  @Nullable
  private UUID menaceOf;
  private float cdAcc;
  /** Client tick hook. No-op unless set by the client. */
  public static Consumer<AosoBoss> onClientTick = boss -> {};
  private int clientIntro;
  /** Death time as seen by the renderer, in ticks. */
  public float renderDeath;

  protected AosoBoss(EntityType<? extends AosoBoss> type, Level level) {
    super(type, level);
  }

  /** Name of this boss's cinematics; also the default memory key. */
  protected abstract String cinematic();

  /** Length of the intro, in ticks. */
  protected abstract int introTicks();

  protected abstract int deathTicks();

  /** How close a pending viewer must be for the intro to play. */
  protected double introRange() {
    return 22;
  }

  /** Called each intro tick on the server with the ticks elapsed. Optional. */
  protected void introTick(int i) {}

  /** Called once, when the intro ends. Optional. */
  protected void introEnded() {}

  /** Called each tick of the death with the death time. Optional. */
  protected void deathTick(int i) {}

  /** Called once on the server when the death has played out, before removal. Optional. */
  protected void deathEnded(ServerLevel level) {}

  /** Name of the death cutscene. */
  protected String deathCutscene() {
    return cinematic() + "_death";
  }

  /** Audience radius for this boss; 0 by default. */
  public double audienceRadius() {
    return 0;
  }

  /**
   * Whether this boss plays intro and death cutscenes. Without them there is no intro, and loot
   * drops the usual way.
   */
  protected boolean hasCinematics() {
    return true;
  }

  @Override
  protected void defineSynchedData(SynchedEntityData.Builder b) {
    super.defineSynchedData(b);
    b.define(DATA_INTRO, 0);
    b.define(DATA_CINE_YAW, 0f);
    Poise.define(b, DATA_POISE);
    b.define(DATA_AWAKE, (byte) 0);
    b.define(DATA_FIGHT, false);
  }

  // --- the awakening ---
  // Override awakens() to true on a boss that wakes at low health. The base class then owns the
  // threshold, the invulnerability, the heal and the sound; the subclass writes only the hooks.

  /** Whether this boss has a waking at all. A boss that never overrides this fights as it always did. */
  protected boolean awakens() {
    return false;
  }

  /** The fraction of health at which the waking starts. */
  protected float awakenAt() {
    return 0.5f;
  }

  /** Length of the waking, in ticks; the boss takes no ordinary damage during it. */
  protected int awakenTicks() {
    return 90;
  }

  /** Standing awake, fully. */
  public boolean awake() {
    return entityData.get(DATA_AWAKE) == 2;
  }

  /** Mid-transformation: ordinary damage is refused. */
  public boolean awakening() {
    return entityData.get(DATA_AWAKE) == 1;
  }

  /**
   * How far the waking has come, 0 to 1, interpolated against partial tick. 0 while dormant, 1 once
   * awake.
   */
  public float awakeShade(float partialTick) {
    byte a = entityData.get(DATA_AWAKE);
    if (a == 2) return 1;
    if (a == 0) return 0;
    // The shade reaches 1 after 60% of the waking, 54 of the default 90 ticks. The max with 1
    // keeps a zero-length waking from dividing by zero.
    return Math.min(1, (clientAwake + partialTick) / Math.max(1f, awakenTicks() * 0.6f));
  }

  /** Mark the boss awake without any ceremony. */
  protected void showAwake() {
    entityData.set(DATA_AWAKE, (byte) 2);
  }

  /** Fight-speed multiplier: faster when awake. */
  protected float tempo() {
    return awake() ? 1.6f : 1.0f;
  }

  /** Called each tick of the waking with the ticks elapsed. */
  protected void awakenTick(int elapsed) {}

  /** Called once when the waking completes, after the attribute gains are applied. */
  protected void awakened() {}

  private static final Identifier AWAKE_SPEED = Aoso.id("awake_speed");
  private static final Identifier AWAKE_DAMAGE = Aoso.id("awake_damage");
  private static final Identifier AWAKE_ARMOR = Aoso.id("awake_armor");

  private void beginAwakening() {
    entityData.set(DATA_AWAKE, (byte) 1);
    awakeLeft = awakenTicks();
    awakeT = 0;
    poise().awaken(awakenTicks());
    getNavigation().stop();
    if (level() instanceof ServerLevel sl) {
      level().playSound(null, getX(), getY(), getZ(), AosoSounds.BOSS_ENRAGE.get(), SoundSource.HOSTILE, 4.0f, 0.55f);
      level().playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 3.0f, 0.6f);
      // Every player within 48 blocks is darkened and shown the subtitle.
      for (var p : sl.getPlayers(pl -> pl.distanceToSqr(this) < 48 * 48)) {
        // Darkness for 100 ticks, 5 seconds, with no particles and no icon.
        p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 100, 0, false, false), this);
        // Fade in 8 ticks, stay 50, fade out 20.
        p.connection.send(new ClientboundSetTitlesAnimationPacket(8, 50, 20));
        // An empty title is sent so that only the subtitle shows.
        p.connection.send(new ClientboundSetTitleTextPacket(Component.empty()));
        p.connection.send(new ClientboundSetSubtitleTextPacket(
            Component.translatable("aoso.boss.awakens", getDisplayName())
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD)));
      }
    }
  }

  private void awakeningTick() {
    // Post-increment: hooks and effects see 0 on the first tick.
    int t = awakeT++;
    if (level() instanceof ServerLevel sl) {
      // Heal back up toward the floor while the waking runs.
      float floor = getMaxHealth() * Math.max(awakenAt(), 0.7f);
      // Each tick heals a quarter of max health spread over the waking, capped at a floor of at
      // least 70% of max. With 400 max, awakenAt() 0.5 and 90 ticks, the floor is 280 and each
      // tick adds about 1.11, so a boss held at 200 reaches 280 after about 72 ticks.
      if (getHealth() < floor) setHealth(Math.min(floor, getHealth() + getMaxHealth() * 0.25f / awakenTicks()));
      double h = getBbHeight();
      // Four red strands spiralling up around the boss.
      for (int s = 0; s < 4; s++) {
        double ang = t * 0.35 + s * Math.PI / 2;
        double r = getBbWidth() * 0.8 + 0.6;
        sl.sendParticles(AWAKE_RED, getX() + Math.cos(ang) * r, getY() + (t % 30 / 30.0) * h * 1.2,
            getZ() + Math.sin(ang) * r, 1, 0, 0, 0, 0);
      }
      sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + h * 0.5, getZ(), 3, getBbWidth() * 0.4, h * 0.4, getBbWidth() * 0.4, 0.02);
      if (t % 20 == 10) level().playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 3.0f, 0.7f);
      // With the default 90 ticks the burst fires at tick 45. The heartbeat above fires at ticks
      // 10, 30, 50 and 70.
      if (t == awakenTicks() / 2) {
        // The burst halfway through.
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3.0f, 0.6f);
        sl.sendParticles(ParticleTypes.EXPLOSION_EMITTER, getX(), getY() + 1, getZ(), 1, 0, 0, 0, 0);
        sl.sendParticles(AWAKE_DARK, getX(), getY() + h * 0.5, getZ(), 120, 2.0, h * 0.5, 2.0, 0.2);
      }
    }
    awakenTick(t);
    // The state becomes 2 before strengthen() and awakened() run, so the hooks already see awake()
    // as true.
    if (--awakeLeft <= 0) {
      entityData.set(DATA_AWAKE, (byte) 2);
      strengthen();
      awakened();
    }
  }

  /** Permanent gains from the waking, as attribute modifiers; applied at most once each. */
  private void strengthen() {
    // Each modifier is added only if absent, so both the waking and a load can call this without
    // stacking. That is +35% base speed, +60% base attack damage and +6 armor.
    AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
    if (speed != null && !speed.hasModifier(AWAKE_SPEED))
      speed.addPermanentModifier(new AttributeModifier(AWAKE_SPEED, 0.35, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    AttributeInstance dmg = getAttribute(Attributes.ATTACK_DAMAGE);
    if (dmg != null && !dmg.hasModifier(AWAKE_DAMAGE))
      dmg.addPermanentModifier(new AttributeModifier(AWAKE_DAMAGE, 0.6, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    AttributeInstance armor = getAttribute(Attributes.ARMOR);
    if (armor != null && !armor.hasModifier(AWAKE_ARMOR))
      armor.addPermanentModifier(new AttributeModifier(AWAKE_ARMOR, 6, AttributeModifier.Operation.ADD_VALUE));
  }

  /** Dark and red particles around an awake boss. */
  private void awakeAura() {
    // Every third tick; smoke below only every twelfth.
    if (!(level() instanceof ServerLevel sl) || tickCount % 3 != 0) return;
    double h = getBbHeight(), w = getBbWidth();
    sl.sendParticles(AWAKE_DARK, getX(), getY() + h * 0.45, getZ(), 2, w * 0.5, h * 0.4, w * 0.5, 0.01);
    sl.sendParticles(AWAKE_RED, getX(), getY() + h * 0.5, getZ(), 1, w * 0.6, h * 0.45, w * 0.6, 0.02);
    if (tickCount % 12 == 0)
      sl.sendParticles(ParticleTypes.SMOKE, getX(), getY() + 0.1, getZ(), 4, w * 0.6, 0.05, w * 0.6, 0.01);
  }

  static final DustParticleOptions AWAKE_DARK = new DustParticleOptions(Nbt.rgb(new Vector3f(0.04f, 0.0f, 0.03f)), 2.4f);
  static final DustParticleOptions AWAKE_RED = new DustParticleOptions(Nbt.rgb(new Vector3f(0.85f, 0.05f, 0.05f)), 1.3f);

  /** The poise settings for this boss; the default config unless overridden. */
  protected Poise.Config poiseConfig() {
    return new Poise.Config();
  }

  @Override
  public Poise poise() {
    // Created on first use rather than in the constructor. Later calls return the same instance.
    if (poise == null) {
      poise = new Poise(this, DATA_POISE, poiseConfig());
    }
    return poise;
  }

  public boolean reeling() {
    return poise().busy();
  }

  /** No rage during the intro, while dying, or for a boss that awakens instead. */
  @Override
  public boolean mayRage() {
    return !inIntro() && !isDeadOrDying() && !awakens();
  }

  @Override
  protected boolean isImmobile() {
    // Only the server treats a busy poise as immobile.
    return super.isImmobile() || (!level().isClientSide() && poise().busy());
  }

  @Override
  public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
    boolean permanent = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    // While the boss is waking, only damage tagged to bypass invulnerability gets through;
    // everything else is refused before poise sees it.
    if (!level().isClientSide() && awakening() && !permanent) return false;
    if (!level().isClientSide() && !inIntro() && !isDeadOrDying()) {
      // The poise answers first: it may refuse the blow or reduce it.
      amount = poise().harm(source, amount);
      // Poise has refused the blow or reduced it to nothing. Neither the super call nor memory
      // runs.
      if (amount <= 0) return false;
    }
    // The flag is raised only around the super call, so only this blow's own setHealth escapes the
    // clamp. The finally clears it even if the super call throws; otherwise later damage would
    // skip the clamp too.
    bypassing = permanent;
    boolean hit;
    try {
      hit = super.hurtServer(level, source, amount);
    } finally {
      bypassing = false;
    }
    if (!level().isClientSide() && hit) {
      // Poise and memory get the amount after poise reduced it, and only for a blow that actually
      // landed.
      poise().hurt(source, amount);
      if (source.getEntity() instanceof LivingEntity who && who != this) memory.struck(who, source, amount, level().getGameTime());
    }
    // A waking requested from setHealth begins once the blow has landed.
    if (wantAwake && !level().isClientSide()) {
      // The request is cleared before the check, so one crossing starts at most one waking.
      // Setting DATA_AWAKE to 1 also shuts off the setHealth clamp.
      wantAwake = false;
      if (entityData.get(DATA_AWAKE) == 0 && isAlive()) beginAwakening();
    }
    return hit;
  }

  /**
   * For a dormant boss that awakens, health that would drop below the threshold is clamped to it
   * and the waking is requested, whatever route the health loss took.
   */
  @Override
  public void setHealth(float health) {
    // The clamp applies only to a dormant boss that awakens, only to losses (health below the
    // current value), and only past the first tick, so health set while the entity is created or
    // loaded is left alone. With 300 max health and awakenAt() 0.5, any drop below 150 lands on
    // exactly 150 and requests the waking. The maxHealth check keeps a zero maximum from clamping
    // anything.
    if (!bypassing && tickCount > 0 && awakens() && !level().isClientSide()
        && entityData.get(DATA_AWAKE) == 0 && health < getHealth()
        && health < getMaxHealth() * awakenAt() && getMaxHealth() > 0) {
      health = getMaxHealth() * awakenAt();
      wantAwake = true;
    }
    super.setHealth(health);
  }

  /** Set inside {@link #hurtServer} for damage that bypasses invulnerability, so setHealth lets it through. */
  private boolean bypassing;
  /** A waking requested from setHealth, begun at the end of {@link #hurtServer}. */
  private boolean wantAwake;

  /** What this boss has learned about its foes. */
  public CombatMemory memory() {
    return memory;
  }

  /** Lets moves read a foe's habits without knowing which boss holds them. */
  @Override
  public CombatMemory combatMemory() {
    return memory;
  }

  public CombatMemory.Habits habits(LivingEntity who) {
    return memory.of(who);
  }

  /** How much this boss remembers of the current player target from earlier fights. */
  public int menace() {
    return menace;
  }

  /** The key this boss's memory of players is stored under. */
  protected String memoryKey() {
    return cinematic();
  }

  /**
   * Whole cooldown ticks to spend this tick: faster when awake and with higher menace, with the
   * fraction carried over.
   */
  protected int cdStep() {
    // The rate is 1.5 when awake and 1.0 otherwise, scaled by 12% per point of menace. Awake with
    // menace 5, the step is 2.4 a tick: 2, 2, 3, 2, 3, averaging 2.4.
    cdAcc += (awake() ? 1.5f : 1.0f) * (1f + 0.12f * menace);
    int banked = (int) cdAcc;
    cdAcc -= banked;
    return banked;
  }

  /** The looping sound this boss makes. Null for none. */
  @Nullable
  public SoundEvent presence() {
    return null;
  }

  /** How loud {@link #presence} plays, 0 to 1: audible while fighting or awake. */
  public float presenceLevel() {
    if (isDeadOrDying() || inIntro()) return 0f;
    return entityData.get(DATA_FIGHT) || awake() ? 0.75f : 0f;
  }

  /** Every five ticks: whether the boss is fighting, what it sees of its target, and whom it has met. */
  private void learn() {
    // The 400-tick sweep below lines up with this 5-tick gate, since 400 is a multiple of 5.
    if (tickCount % 5 != 0) return;
    LivingEntity want = getTarget();
    boolean fighting = want != null && want.isAlive() && want.distanceToSqr(this) < 48 * 48;
    // Written only when the value changes.
    if (fighting != entityData.get(DATA_FIGHT)) entityData.set(DATA_FIGHT, fighting);
    if (want != null && want.isAlive()) {
      memory.watch(this, want, level().getGameTime(), 3, 24);
      // What earlier fights with this player left behind, read once per new target.
      if (want instanceof ServerPlayer who && !who.getUUID().equals(menaceOf)) {
        // Menace is read once per new player target, not every pass.
        menaceOf = who.getUUID();
        menace = BossMemory.get(who, memoryKey()).menace();
        // The first meeting is recorded once per fight.
        if (met.add(who.getUUID())) BossMemory.met(who, memoryKey());
      }
      if (tickCount % 400 == 0) memory.sweep(level().getGameTime(), 2400);
    }
  }

  @Override
  public void awardKillScore(Entity entity, DamageSource source) {
    super.awardKillScore(entity, source);
    if (entity instanceof ServerPlayer who) BossMemory.fell(who, memoryKey());
  }

  /**
   * The foes in front of the boss within reach and inside the arc. Anything within 0.8 of contact
   * counts whatever the angle. Spectators, creative players and foes {@link #mayStrike} refuses
   * are skipped.
   */
  protected List<LivingEntity> inArc(double reach, float arcDegrees) {
    // Reach is measured from the boss's edge. With reach 3 and width 2, foes up to 4 blocks away
    // can count.
    double within = reach + getBbWidth() * 0.5;
    List<LivingEntity> hit = new ArrayList<>();
    for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class,
        getBoundingBox().inflate(within, 1.5, within),
        t -> t != this && t.isAlive() && !t.isSpectator() && mayStrike(t))) {
      if (e instanceof Player p && p.isCreative()) continue;
      double dx = e.getX() - getX(), dz = e.getZ() - getZ();
      // The gap is measured to the foe's edge, not its centre, so wide foes are reached sooner.
      double gap = Math.sqrt(dx * dx + dz * dz) - e.getBbWidth() * 0.5;
      if (gap > within) continue;
      // Converts the direction to the foe into a yaw in degrees, the same way faceNow() and
      // faceCine() do.
      float toYaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90f;
      boolean onTop = gap <= 0.8;
      // Half the arc on each side of the facing. A 120-degree arc accepts foes within 60 degrees
      // of getYRot().
      if (!onTop && Math.abs(Mth.wrapDegrees(toYaw - getYRot())) > arcDegrees * 0.5f) continue;
      // Too far above or below the boss.
      if (e.getY() > getY() + getBbHeight() + 1.0 || e.getBoundingBox().maxY < getY() - 0.6) continue;
      hit.add(e);
    }
    return hit;
  }

  @Override
  public boolean debugMove(String key, Player player) {
    return false;
  }

  /** Whether this boss may strike this foe. Bosses do not strike other bosses of this class. */
  protected boolean mayStrike(LivingEntity who) {
    return !(who instanceof AosoBoss);
  }

  /**
   * One attack: the damage is dealt, and the knockback pushes the target away from the boss.
   */
  protected boolean strike(LivingEntity target, float mult, float knockStrength) {
    float dmg = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * mult;
    boolean ok = Dmg.hurt(target, damageSources().mobAttack(this), dmg);
    if (ok && knockStrength > 0) {
      double dx = target.getX() - getX(), dz = target.getZ() - getZ();
      // The floor keeps a foe standing on the boss's centre from dividing by zero.
      double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
      target.knockback(knockStrength, -dx / len, -dz / len, damageSources().mobAttack(this), 0);
      target.syncVelocity = true;
    }
    if (ok) {
      setLastHurtMob(target);
      memory.landed(target, level().getGameTime());
    }
    return ok;
  }

  /** The standard sweep: strike everything in the arc. */
  protected boolean sweep(double reach, float arcDegrees, float mult, float knockStrength) {
    boolean any = false;
    // |= instead of || so every foe in the arc is struck, not just the first.
    for (LivingEntity e : inArc(reach, arcDegrees)) any |= strike(e, mult, knockStrength);
    return any;
  }

  /** Turn to face this entity at once. */
  protected void faceNow(Entity target) {
    double dx = target.getX() - getX(), dz = target.getZ() - getZ();
    // Too close to give a direction; the facing is left as it is.
    if (dx * dx + dz * dz < 1e-4) return;
    float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90f;
    setYRot(yaw);
    yBodyRot = yaw;
    yHeadRot = yaw;
  }

  /** Jump horizontally toward a point at the given speed, with the given upward velocity. */
  protected void leapAt(Vec3 to, double speed, double lift) {
    Vec3 flat = to.subtract(position()).multiply(1, 0, 1);
    // No horizontal offset, no direction; the leap is skipped.
    if (flat.lengthSqr() < 1e-4) return;
    Vec3 push = flat.normalize().scale(speed);
    setDeltaMovement(push.x, lift, push.z);
    syncVelocity = true;
  }

  @Override
  public void addAdditionalSaveData(ValueOutput output) {
    CompoundTag tag = new CompoundTag();
    try {
      super.addAdditionalSaveData(output);
      poise().save(tag);
      // A waking in progress is saved as awake.
      tag.putByte("Awake", entityData.get(DATA_AWAKE) == 0 ? (byte) 0 : (byte) 2);
    } finally {
      // The finally writes the tag even if the super call or poise throws, keeping whatever was
      // already put into it.
      Nbt.write(output, tag);
    }
  }

  @Override
  public void readAdditionalSaveData(ValueInput input) {
    CompoundTag tag = Nbt.read(input);
    super.readAdditionalSaveData(input);
    poise().load(tag);
    // A saved waking was stored as 2, so a boss saved mid-waking loads fully awake with its gains
    // and skips the rest of the waking.
    if (tag.getByteOr("Awake", (byte) 0) == 2) {
      entityData.set(DATA_AWAKE, (byte) 2);
      strengthen();
    }
  }

  public boolean inIntro() {
    // Clients read the synced flag; the server reads its own counter.
    return level().isClientSide() ? entityData.get(DATA_INTRO) > 0 : introLeft > 0;
  }

  /** Seconds into the intro on the client, or -1 when none is playing. */
  public float introTime(float partialTick) {
    return entityData.get(DATA_INTRO) > 0 ? (clientIntro + partialTick) / 20f : -1f;
  }

  /** Sky flash hook. No-op unless set by the client. */
  public static IntConsumer SKY_FLASH = i -> {};

  /** Seconds into the death as rendered, or -1 before it starts. */
  public float deathSeconds() {
    return renderDeath > 0 ? renderDeath / 20f : -1f;
  }

  /** The player the current intro was played for, if still in the level. */
  @Nullable
  protected Player introViewer() {
    return introViewer == null ? null : level().getPlayerByUUID(introViewer);
  }

  /**
   * Queue the intro for this player; it plays once they are close, in sight and not already
   * watching a cutscene.
   */
  protected void wantIntro(@Nullable Player player) {
    // A running intro or a boss without cinematics ignores the request. A new request replaces the
    // old one and restarts its timeout.
    if (!(player instanceof ServerPlayer) || introLeft != 0 || !hasCinematics()) return;
    pendingIntro = player.getUUID();
    pendingFor = 0;
  }

  /**
   * Start the intro for this player. {@code true} means it is playing; {@code false} means it could
   * not start, and nothing has been frozen.
   */
  protected boolean playIntro(@Nullable ServerPlayer player) {
    // The pending request is cleared first, so an intro that fails to start is not retried by the
    // pending loop.
    pendingIntro = null;
    if (level().isClientSide() || introLeft > 0 || isDeadOrDying() || !hasCinematics()) return false;
    // The yaw is synced before the cutscene starts, so every watcher frames the same angle.
    if (player != null) faceCine(player);
    // If the cutscene is refused, nothing is frozen.
    if (Cutscenes.intro(this, cinematic() + "_intro", introTicks(), player) == 0) return false;
    introLeft = introTicks();
    introViewer = player == null ? null : player.getUUID();
    entityData.set(DATA_INTRO, introTicks());
    // No walking during the intro.
    getNavigation().stop();
    // Only downward motion is kept, so the boss can still fall but not drift or rise.
    setDeltaMovement(0, Math.min(0, getDeltaMovement().y), 0);
    return true;
  }

  /** Smoothstep between two edges: glide in, glide out. */
  public static float ramp(float t, float edge0, float edge1) {
    float x = Math.max(0, Math.min(1, (t - edge0) / (edge1 - edge0)));
    // Example: halfway between the edges gives 0.5, a quarter of the way gives 0.15625.
    return x * x * (3 - 2 * x);
  }

  /** The yaw each watcher's camera is framed around, in degrees. */
  public float cineYaw() {
    return entityData.get(DATA_CINE_YAW);
  }

  /** A point relative to the boss, with side and forward offsets rotated by {@link #cineYaw}. */
  public Vec3 cinePoint(double side, double up, double forward) {
    float a = cineYaw() * Mth.DEG_TO_RAD;
    double lx = -Mth.sin(a);
    double lz = Mth.cos(a);
    return position().add(-lz * side + lx * forward, up, lx * side + lz * forward);
  }

  /** Facing for the death cutscene, or null for the default. */
  @Nullable
  protected Vec3 deathCineFacing() {
    return null;
  }

  /** Lock the cinematic yaw to the current body rotation. */
  protected void holdCineYaw() {
    entityData.set(DATA_CINE_YAW, yBodyRot);
  }

  /** Turn to face this viewer, and keep that as the cinematic yaw. */
  protected void faceCine(Entity viewer) {
    double dx = viewer.getX() - getX(), dz = viewer.getZ() - getZ();
    if (dx * dx + dz * dz < 1e-4) return;
    float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90f;
    // The client takes its facing from the synced angle.
    entityData.set(DATA_CINE_YAW, yaw);
    holdFacing();
  }

  /** Pin every rotation to the cinematic yaw. */
  private void holdFacing() {
    float yaw = entityData.get(DATA_CINE_YAW); // read by both sides
    setYRot(yaw);
    // The previous-tick values are pinned too, so interpolation between frames does not swing the
    // model.
    yRotO = yaw;
    yBodyRot = yaw;
    yBodyRotO = yaw;
    yHeadRot = yaw;
    yHeadRotO = yaw;
  }

  @Override
  public void aiStep() {
    super.aiStep();
    if (!isDeadOrDying()) poise().tick();
    if (!level().isClientSide() && !isDeadOrDying()) {
      if (awakening()) awakeningTick();
      else if (awake()) awakeAura();
    }
    if (level().isClientSide()) {
      onClientTick.accept(this);
      if (awakening()) {
        // Counted separately on the client, because awakeT only advances on the server.
        clientAwake++;
        // Shake grows from 0.25 to 0.75 over the first 40 client ticks of the waking.
        SHAKE.accept(0.25f + 0.5f * Math.min(1f, clientAwake / 40f), position());
      } else clientAwake = 0;
      // Both sides hold the same synced angle during the intro.
      if (entityData.get(DATA_INTRO) > 0) {
        clientIntro++;
        holdFacing();
      } else clientIntro = 0;
      return;
    }
    if (!isDeadOrDying()) learn();
    if (introLeft > 0) {
      int elapsed = introTicks() - introLeft;
      holdFacing();
      // On the last tick, hold for up to 120 ticks while someone is still watching.
      if (introLeft == 1 && introHold < 120 && Cutscenes.anyWatching(this)) {
        introHold++;
      } else {
        // introTick() is not called while the last tick is being held.
        introTick(elapsed);
        // Nobody watching any more: end the intro early.
        if (elapsed > 10 && elapsed % 5 == 0 && !Cutscenes.anyWatching(this))
          introLeft = 1;
        // Counts down once per tick. Reaching 0 clears the synced flag and calls introEnded()
        // exactly once.
        if (--introLeft == 0) {
          // The hold is reset so the next intro again gets up to 120 ticks.
          introHold = 0;
          entityData.set(DATA_INTRO, 0);
          introEnded();
        }
      }
      return;
    }
    // Give up on a pending intro after 2400 ticks, or once its player is gone.
    if (pendingIntro == null) return;
    // 2400 ticks is two minutes at 20 ticks per second.
    if (++pendingFor > 2400) { pendingIntro = null; return; }
    Player p = level().getPlayerByUUID(pendingIntro);
    if (p == null || !p.isAlive() || p.isSpectator() || p.isCreative()) { pendingIntro = null; return; }
    // A player who is busy in another cutscene keeps the request alive. The wait continues, still
    // bounded by pendingFor.
    if (!(p instanceof ServerPlayer sp) || Cutscenes.isWatching(sp)) return;
    // Wait until the player is in range and in sight.
    if (p.distanceToSqr(this) >= introRange() * introRange() || !hasLineOfSight(p)) return;
    playIntro(sp);
  }

  @Override
  public void die(DamageSource source) {
    // Read before super.die() sets dead, so a repeated die() call does not restart the cutscene.
    boolean wasAlive = !dead;
    super.die(source);
    // Only the first death starts the death cutscene.
    if (wasAlive && dead && !level().isClientSide() && hasCinematics()) {
      // A death cuts off an intro in progress.
      if (introLeft > 0) {
        introLeft = 0;
        entityData.set(DATA_INTRO, 0);
      }
      pendingIntro = null;
      if (level() instanceof ServerLevel sl) {
        SlowMo.request(sl, position(), 64.0, 0.35f, 900);
        // Credit the win to everyone who met this boss and is still alive.
        for (UUID id : met) {
          var p = sl.getServer().getPlayerList().getPlayer(id);
          if (p != null && p.isAlive()) BossMemory.won(p, memoryKey());
        }
      }
      // Face the killer, or else the nearest player.
      Player viewer = source.getEntity() instanceof Player p ? p : level().getNearestPlayer(this, 56);
      if (viewer != null) faceCine(viewer);
      Cutscenes.death(this, deathCutscene(), deathTicks(), deathCineFacing());
    }
  }

  /** Hold the loot while the fall plays: it is paid out when the death ends, not before. */
  @Override
  protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
    if (!hasCinematics()) { super.dropAllDeathLoot(level, source); return; }
    // Nothing drops here. Source and killer are kept until tickDeath() ends the cutscene.
    deathSource = source;
    // The killer is resolved now, while the last-hurt-by-player record is still present.
    deathKiller = lastHurtByPlayer == null ? null : lastHurtByPlayer.getEntity(level, Player.class);
  }

  /** Restore the killer, then drop the held loot. */
  private void dropDeferredLoot(ServerLevel level) {
    if (deathSource == null) return;
    // Restoring the killer lets the deferred drop count as a player kill.
    if (deathKiller != null) setLastHurtByPlayer(deathKiller, 100);
    super.dropAllDeathLoot(level, deathSource);
    // Cleared after dropping, so the loot drops at most once.
    deathSource = null;
  }

  /**
   * Plays the death out over {@link #deathTicks}, then drops the held loot, calls
   * {@link #deathEnded} and removes the boss.
   */
  protected void tickDeath() {
    ++deathTime;
    if (hasCinematics()) holdFacing();
    deathTick(deathTime);
    // The isRemoved() check keeps the loot, deathEnded() and removal from running twice. Clients
    // only count deathTime and call deathTick().
    if (!level().isClientSide() && deathTime >= deathTicks() && !isRemoved()) {
      ServerLevel level = (ServerLevel) level();
      dropDeferredLoot(level);
      deathEnded(level);
      remove(RemovalReason.KILLED);
    }
  }
}
