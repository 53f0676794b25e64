/*
 * Drives a flying transport mob through four synced phases: it descends along a curved path from a
 * sky point to a landing spot, idles while facing nearby players, holds a boarding window for one
 * passenger, then climbs away and is discarded. The phase byte and the game time it began are
 * synced, so client and server both compute the position each tick from FROM, TO and SPAN instead
 * of from movement or physics. A claim map saved in the overworld's data storage links each owner
 * to one Gandi. A newer claim makes older loaded Gandis of that owner vanish, and aiStep re-checks
 * the claim once a second. Only IDLE survives a save; any other saved phase makes the entity
 * discard itself on load.
 */
package com.torrolor.saga.cosmos;

import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.fx.BossFx;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public class Gandi extends PathfinderMob {

	/**
	 * Phase codes held in the synced STATE byte; tick switches on them, and setState stamps SINCE
	 * whenever one is entered.
	 */
	public static final byte ARRIVING = 0;
	public static final byte IDLE = 1;
	public static final byte BOARDING = 2;
	public static final byte LEAVING = 3;

	/**
	 * SINCE is the game time at which the current phase began; stateTime turns it into elapsed
	 * ticks.
	 */
	private static final EntityDataAccessor<Byte> STATE = SynchedEntityData.defineId(Gandi.class, EntityDataSerializers.BYTE);
	private static final EntityDataAccessor<Long> SINCE = SynchedEntityData.defineId(Gandi.class, EntityDataSerializers.LONG);
	/**
	 * FROM is the sky point on arrival and the liftoff spot on departure; both endpoints are
	 * stored as float vectors.
	 */
	private static final EntityDataAccessor<Vector3fc> FROM = SynchedEntityData.defineId(Gandi.class, EntityDataSerializers.VECTOR3);
	private static final EntityDataAccessor<Vector3fc> TO = SynchedEntityData.defineId(Gandi.class, EntityDataSerializers.VECTOR3);
	private static final EntityDataAccessor<Integer> SPAN = SynchedEntityData.defineId(Gandi.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> CARRYING = SynchedEntityData.defineId(Gandi.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Network entity id of the boarding player, or -1 when nobody is boarding.
	 */
	private static final EntityDataAccessor<Integer> BOARDER = SynchedEntityData.defineId(Gandi.class, EntityDataSerializers.INT);

	/** Camera shake hook, called client-side as the ship touches down. */
	public static BiConsumer<Float, Vec3> shake = (i, at) -> {
	};

	/**
	 * Wind-up ticks before a carrying departure starts to climb; departureAt subtracts it, and the
	 * ground effects in tick are timed against it.
	 */
	public static final int WIND = 14;

	public Gandi(EntityType<? extends Gandi> type, Level level) {
		super(type, level);
		setPersistenceRequired();
		setPermanentlyInvulnerable(true);
	}

	/**
	 * Movement speed is 0 because every move is made by setPos in tick, not by navigation.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 40.0).add(Attributes.MOVEMENT_SPEED, 0.0)
				.add(Attributes.FOLLOW_RANGE, 16.0);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// A fresh instance starts IDLE with SINCE 0, zero endpoints, a 40-tick span and no boarder
		// (-1).
		builder.define(STATE, IDLE);
		builder.define(SINCE, 0L);
		builder.define(FROM, new Vector3f());
		builder.define(TO, new Vector3f());
		builder.define(SPAN, 40);
		builder.define(CARRYING, false);
		builder.define(BOARDER, -1);
	}

	/**
	 * Maps each owner to the one Gandi they hold; kept in the overworld's data storage.
	 */
	private static final class Mine extends SavedData {
		/**
		 * Owner UUID to the UUID of the claimed Gandi; one entry per owner, so a new claim
		 * replaces the old one.
		 */
		final Map<UUID, UUID> of = new HashMap<>();

		static Mine load(CompoundTag tag, HolderLookup.Provider registries) {
			Mine mine = new Mine();
			// A missing "Gandis" compound loads as an empty map.
			CompoundTag entries = tag.getCompoundOrEmpty("Gandis");
			for (String key : entries.keySet())
				try {
					// Keys that are not valid UUIDs are skipped. A value that fails to decode is
					// skipped too, and aiStep treats that as no claim.
					entries.read(key, UUIDUtil.CODEC).ifPresent(value -> mine.of.put(UUID.fromString(key), value));
				} catch (IllegalArgumentException ignored) {
				}
			return mine;
		}

		public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
			CompoundTag entries = new CompoundTag();
			for (Map.Entry<UUID, UUID> entry : of.entrySet())
				entries.store(entry.getKey().toString(), UUIDUtil.CODEC, entry.getValue());
			tag.put("Gandis", entries);
			return tag;
		}

		static Mine get(ServerLevel anywhere) {
			// Always resolved through the overworld, whatever level is passed in, so every
			// dimension shares one map.
			return anywhere.getServer().overworld().getDataStorage().computeIfAbsent(Nbt.savedType("aoso_gandis", Mine::new, Mine::load,
					mine -> mine.save(new CompoundTag(), Nbt.registries())));
		}
	}

	/**
	 * Records newest as the owner's Gandi and marks the data dirty. If the owner already pointed
	 * at this same entity it stops there. Otherwise it scans every loaded level for other Gandis
	 * whose owner matches and makes them vanish. Unloaded ones are caught later by aiStep's claim
	 * check.
	 */
	private static void claim(ServerLevel anywhere, UUID crier, Gandi newest) {
		Mine map = Mine.get(anywhere);
		UUID prior = map.of.put(crier, newest.getUUID());
		map.setDirty();
		if (prior != null && prior.equals(newest.getUUID()))
			return;
		for (ServerLevel level : anywhere.getServer().getAllLevels())
			for (Gandi stray : level.getEntities(EntityTypeTest.forClass(Gandi.class),
					g -> g != newest && crier.equals(g.owner)))
				stray.vanish();
	}

	private void vanish() {
		// Effects and sound are server-only, but discard runs on either side.
		if (level() instanceof ServerLevel level) {
			BossFx.flare(level, 2, position().add(0, 1, 0), 1.8f);
			BossFx.ring(level, 2, position().add(0, 0.05, 0), 0.3, 0.4, 14, 0.2f);
			level.playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.NEUTRAL, 1.2f, 1.6f);
		}
		discard();
	}

	@Nullable
	private UUID owner;
	/**
	 * Server ticks spent in IDLE since the last reset. It is reset on landing, on interaction, in
	 * waitFor and when boarding lapses, and it is not saved.
	 */
	private int idle;
	/**
	 * Client-side latch so the touchdown shake fires once per arrival; it is cleared whenever IDLE
	 * is ticked.
	 */
	private boolean landedSeen;
	/**
	 * Set by readAdditionalSaveData when the saved phase was not IDLE; aiStep then discards the
	 * entity on its first server step.
	 */
	private boolean dropOnLoad;

	@Nullable
	public UUID owner() {
		return owner;
	}

	/**
	 * Spawns a Gandi 44 blocks out horizontally and 70 blocks up from the landing point, in
	 * ARRIVING for arrivalTicks ticks. With a caller, the bearing is the caller's yaw plus 90
	 * degrees, jittered by up to 35 degrees either way; without one it is fully random. Example:
	 * yaw 0 and no jitter give a bearing of 90 degrees, so cos is 0, sin is 1, and the start point
	 * is to + (0, 70, 44).
	 */
	public static Gandi arrive(ServerLevel level, Vec3 to, @Nullable ServerPlayer crier, boolean carrying, int arrivalTicks) {
		Gandi gandi = new Gandi(Cosmos.GANDI.get(), level);
		float bearing = level.getRandom().nextFloat() * Mth.TWO_PI;
		if (crier != null)
			bearing = (crier.getYRot() + 90 + (level.getRandom().nextFloat() - 0.5f) * 70) * Mth.DEG_TO_RAD;
		double distance = 44;
		Vec3 sky = to.add(Mth.cos(bearing) * distance, 70, Mth.sin(bearing) * distance);
		// Yaw faces the landing point: for the example, dx is 0 and dz is -44, atan2 gives -90
		// degrees, and subtracting 90 yields -180.
		gandi.snapTo(sky.x, sky.y, sky.z, (float) (Mth.atan2(to.z - sky.z, to.x - sky.x) * Mth.RAD_TO_DEG) - 90, 0);
		gandi.entityData.set(FROM, sky.toVector3f());
		gandi.entityData.set(TO, to.toVector3f());
		gandi.entityData.set(SPAN, arrivalTicks);
		gandi.entityData.set(CARRYING, carrying);
		gandi.entityData.set(STATE, ARRIVING);
		gandi.entityData.set(SINCE, level.getGameTime());
		gandi.owner = crier == null ? null : crier.getUUID();
		level.addFreshEntity(gandi);
		// Claiming after addFreshEntity lets the new entity displace any earlier Gandi of the same
		// owner.
		if (crier != null)
			claim(level, crier.getUUID(), gandi);

		// The blast is played 20 blocks above the landing point, not at the ship.
		level.playSound(null, to.x, to.y + 20, to.z, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST_FAR, SoundSource.NEUTRAL, 3, 0.6f);
		return gandi;
	}

	private void setState(byte state) {
		entityData.set(STATE, state);
		entityData.set(SINCE, level().getGameTime());
	}

	/**
	 * BOARDING ends in tick after 74 ticks unless Voyages.busy holds it.
	 */
	public void board(ServerPlayer passenger) {
		entityData.set(BOARDER, passenger.getId());
		setState(BOARDING);
		getLookControl().setLookAt(passenger);
		say(passenger, "aoso.gandi.board");
	}

	/**
	 * Departure starts from the current position, which becomes FROM for departureAt. Launch
	 * always counts as carrying, which delays the climb by WIND ticks and adds the wind-up ground
	 * effects.
	 */
	public void launch() {
		entityData.set(FROM, position().toVector3f());
		entityData.set(CARRYING, true);
		entityData.set(BOARDER, -1);
		setState(LEAVING);
		level().playSound(null, getX(), getY(), getZ(), SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.NEUTRAL, 2, 0.5f);
	}

	/**
	 * Claims this Gandi for the caller even when it is already idle. Only a non-idle one has its
	 * carrying flag, boarder and phase reset, so an idle one keeps its SINCE.
	 */
	public void waitFor(Player crier) {
		owner = crier.getUUID();
		if (level() instanceof ServerLevel level)
			claim(level, crier.getUUID(), this);
		idle = 0;
		if (state() == IDLE)
			return;
		entityData.set(CARRYING, false);
		entityData.set(BOARDER, -1);
		setState(IDLE);
	}

	/**
	 * Like launch but not carrying, so the climb starts at once and the entity is discarded after
	 * 44 ticks; BOARDER is left unchanged.
	 */
	public void leave() {
		entityData.set(FROM, position().toVector3f());
		entityData.set(CARRYING, false);
		setState(LEAVING);
		level().playSound(null, getX(), getY(), getZ(), SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.NEUTRAL, 2, 0.6f);
	}

	public void say(Player who, String key, Object... args) {
		who.sendSystemMessage(Component.translatable("aoso.gandi.says",
				Component.translatable("entity.aoso.gandi").withStyle(ChatFormatting.AQUA),
				Component.translatable(key, args).withStyle(ChatFormatting.WHITE)));
	}

	public byte state() {
		return entityData.get(STATE);
	}

	public boolean isWaiting() {
		return state() == IDLE;
	}

	public boolean isLeaving() {
		return state() == LEAVING;
	}

	public boolean carrying() {
		return entityData.get(CARRYING);
	}

	public int boarder() {
		return entityData.get(BOARDER);
	}

	/**
	 * With partialTicks 0, as tick passes it, the result is a whole number, so the exact
	 * comparisons in tick each match a single tick.
	 */
	public float stateTime(float partialTicks) {
		return level().getGameTime() - entityData.get(SINCE) + partialTicks;
	}

	public int span() {
		return entityData.get(SPAN);
	}

	public Vec3 from() {
		return new Vec3(new Vector3f(entityData.get(FROM)));
	}

	public Vec3 to() {
		return new Vec3(new Vector3f(entityData.get(TO)));
	}

	/**
	 * Eases along the line by progress squared, so motion is slowest at the start, and adds a sine
	 * arc peaking 6 blocks up halfway. Example: progress 0.5 puts the base 25 percent of the way
	 * from FROM to TO and the point 6 blocks above it; progress 1 lands exactly on TO.
	 */
	public Vec3 arrivalAt(float progress) {
		Vec3 base = from().lerp(to(), progress * progress);
		return base.add(0, Mth.sin(progress * Mth.PI) * 6, 0);
	}

	/**
	 * Height is 0.25c + 0.06c² and drift 0.02c² along the yaw's facing, where c is the input less
	 * WIND when carrying, floored at 0. Example: c = 10 gives 2.5 + 6 = 8.5 blocks up and 2 blocks
	 * of drift.
	 */
	public Vec3 departureAt(float seconds) {
		Vec3 base = from();
		float climbing = seconds;
		if (carrying())
			climbing = Math.max(0, seconds - 14);
		float towards = getYRot() * Mth.DEG_TO_RAD;
		double height = 0.25 * climbing + 0.06 * climbing * climbing;
		double drift = 0.02 * climbing * climbing;
		return base.add(-Mth.sin(towards) * drift, height, Mth.cos(towards) * drift);
	}

	@Override
	public void tick() {
		byte state = state();
		// no collision or gravity while flying in or out
		noPhysics = state == ARRIVING || state == LEAVING;
		setNoGravity(noPhysics);
		// The phase code below overwrites the position after the vanilla step.
		super.tick();
		float t = stateTime(0);
		switch (state) {
		case ARRIVING -> {
			// Example: with a span of 100, the client shakes at t = 98 and the server lands at t =
			// 100.
			float p = Mth.clamp(t / span(), 0, 1);
			Vec3 at = arrivalAt(p);
			setPos(at.x, at.y, at.z);
			// Zeroed so velocity does not build up between setPos calls.
			setDeltaMovement(Vec3.ZERO);
			if (level() instanceof ServerLevel level) {
				if (p >= 1)
					landed(level);
			} else if (p >= 0.98f && !landedSeen) {
				landedSeen = true;
				shake.accept(carrying() ? 1f : 0.7f, to());
			}
		}
		case IDLE -> {
			landedSeen = false;
			if (!level().isClientSide()) {
				Player near = level().getNearestPlayer(this, 10);
				if (near != null)
					getLookControl().setLookAt(near, 30, 30);
				// after a long idle with no voyage using him, he flies off
				if (++idle > 6000 && !Voyages.busy(this))
					leave();
			}
		}
		case BOARDING -> {
			if (!level().isClientSide()) {
				if (level().getEntity(boarder()) instanceof Player passenger)
					getLookControl().setLookAt(passenger, 30, 30);
				// past the boarding window with no voyage running, he goes back to waiting
				if (t > 74 && !Voyages.busy(this)) {
					entityData.set(BOARDER, -1);
					idle = 0;
					setState(IDLE);
				}
			}
		}
		case LEAVING -> {
			Vec3 at = departureAt(t);
			setPos(at.x, at.y, at.z);
			if (level() instanceof ServerLevel level) {
				// Tick of the liftoff burst: WIND when carrying, which is also when the climb
				// starts, or 1 otherwise.
				int preCharge = carrying() ? WIND : 1;
				// While winding up, a shrinking ring fires every third tick, at t = 1, 4, 7, 10
				// and 13, with radius 2.6 - 0.15t, so from 2.45 down to 0.65.
				if (carrying() && t >= 1 && t < WIND && (int) t % 3 == 1) {
					Vec3 beneath = from();
					BossFx.ring(level, 2, beneath.add(0, 0.05, 0), 2.6 - t * 0.15, -0.12, 10, 0.12f);
					level.sendParticles(ParticleTypes.CLOUD, beneath.x, beneath.y + 0.2, beneath.z, 6, 1.2, 0.05, 1.2, 0.02);
				}
				if (t == 1 && carrying())
					level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.NEUTRAL, 2, 0.6f);
				if (t == preCharge) {
					Vec3 beneath = from();
					BossFx.ring(level, 2, beneath.add(0, 0.05, 0), 0.4, 0.5, 18, 0.25f);
					BossFx.flare(level, 2, beneath.add(0, 1, 0), 1.6f);
					BossFx.pillar(level, 2, beneath, 10, 0.6f, 14);
					if (carrying()) {
						BossFx.impact(level, 2, beneath.add(0, 0.1, 0), 1);
						level.sendParticles(ParticleTypes.CLOUD, beneath.x, beneath.y + 0.3, beneath.z, 40, 1.6, 0.2, 1.6, 0.12);
						level.playSound(null, beneath.x, beneath.y, beneath.z, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, SoundSource.NEUTRAL, 2.5f, 0.5f);
					}
				}
				// At t = 40, 26 ticks into the carried climb, a large flare at the ship and
				// thunder 20 blocks above the liftoff point.
				if (carrying() && t == WIND + 26) {
					Vec3 at2 = position();
					BossFx.ring(level, 2, at2, 1.0, 1.1, 24, 0.6f);
					BossFx.flare(level, 2, at2, 6f);
					Vec3 sky = from();
					level.playSound(null, sky.x, sky.y + 20, sky.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.NEUTRAL, 3, 1.5f);
				}
				// Carrying departures end after tick 78 (WIND + 64), plain ones after tick 44.
				if (t > (carrying() ? WIND + 64 : 44))
					discard();
			}
		}
		}
	}

	/**
	 * Runs on the first server tick with progress at 1; setState(IDLE) ends ARRIVING, so it runs
	 * once per arrival.
	 */
	private void landed(ServerLevel level) {
		Vec3 to = to();
		// Snaps to the exact target so the interpolated float path leaves no offset.
		setPos(to.x, to.y, to.z);
		boolean carrying = carrying();
		BossFx.impact(level, 2, to.add(0, 0.1, 0), carrying ? 1.4f : 0.9f);
		BossFx.flare(level, 2, to.add(0, 1, 0), carrying ? 2.4f : 1.6f);
		BossFx.pillar(level, 2, to, carrying ? 14 : 8, 0.9f, 18);
		BossFx.ring(level, 2, to.add(0, 0.05, 0), 0.5, 0.55, 20, 0.3f);
		BossFx.ring(level, 2, to.add(0, 0.05, 0), 0.3, 0.32, 26, 0.15f);
		// The block half a block below the landing point sets the debris. With a count of 0,
		// sendParticles treats the offsets as a direction and 0.35 as the speed, so 24 particles
		// fly outward from a ring of radius 0.6.
		BlockState beneath = level.getBlockState(BlockPos.containing(to.x, to.y - 0.5, to.z));
		if (!beneath.isAir())
			for (int i = 0; i < 24; i++) {
				double angle = i * Mth.TWO_PI / 24;
				level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, beneath),
						to.x + Math.cos(angle) * 0.6, to.y + 0.1, to.z + Math.sin(angle) * 0.6, 0,
						Math.cos(angle), 0.15, Math.sin(angle), 0.35);
			}
		level.playSound(null, to.x, to.y, to.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.NEUTRAL, 0.8f, 1.5f);
		level.playSound(null, to.x, to.y, to.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 2, 0.8f);
		idle = 0;
		boolean stillCarrying = carrying();
		setState(IDLE);
		// only a plain arrival greets the owner; a carried drop lands silently
		if (!stillCarrying && owner != null && level.getPlayerByUUID(owner) instanceof ServerPlayer crier)
			say(crier, "aoso.gandi.arrive");
	}

	@Override
	protected InteractionResult mobInteract(Player player, InteractionHand hand) {
		// Only the main hand acts, and only while IDLE.
		if (hand != InteractionHand.MAIN_HAND)
			return InteractionResult.PASS;
		if (state() != IDLE)
			return InteractionResult.PASS;
		// On the server, a player not already traveling takes ownership and the voyage map opens.
		// SUCCESS is returned on both sides, even when nothing opens.
		if (!level().isClientSide() && player instanceof ServerPlayer crier && !Voyages.traveling(crier)) {
			idle = 0;
			owner = crier.getUUID();
			claim(crier.level(), crier.getUUID(), this);
			Voyages.openMap(crier, this);
		}
		return InteractionResult.SUCCESS;
	}

	/** Only damage that bypasses invulnerability can hurt him. */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		return source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && super.hurtServer(level, source, amount);
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	protected void doPush(Entity entity) {
	}

	/** Never despawns by distance. */
	public boolean removeWhenFarAway(double distanceSq) {
		return false;
	}

	public boolean canBeLeashed() {
		return false;
	}

	@Override
	public boolean isNoGravity() {
		return state() == ARRIVING || state() == LEAVING;
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		// The argument is squared, so the limit is 384 blocks.
		return distance < 384 * 384;
	}

	@Override
	public void addAdditionalSaveData(ValueOutput output) {
		CompoundTag nbt = new CompoundTag();
		try {
			super.addAdditionalSaveData(output);
			if (owner != null)
				nbt.store("Owner", UUIDUtil.CODEC, owner);
			nbt.putByte("GandiState", state());
		} finally {
			// Nbt.write sits in finally, so whatever was stored in nbt is written even if an
			// earlier step throws. Only owner and phase are saved; path, span, carrying and
			// boarder are not.
			Nbt.write(output, nbt);
		}
	}

	@Override
	public void readAdditionalSaveData(ValueInput input) {
		CompoundTag nbt = Nbt.read(input);
		super.readAdditionalSaveData(input);
		if (nbt.read("Owner", UUIDUtil.CODEC).isPresent())
			owner = nbt.read("Owner", UUIDUtil.CODEC).orElse(null);
		// A missing key reads as IDLE.
		byte saved = nbt.contains("GandiState") ? nbt.getByteOr("GandiState", (byte) 0) : IDLE;
		// a Gandi saved mid-arrival, boarding or departure is discarded on its next server step
		dropOnLoad = saved != IDLE;
		// STATE is forced to IDLE whatever was saved, so a phase never resumes mid-path.
		entityData.set(STATE, IDLE);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		if (level().isClientSide())
			return;
		if (dropOnLoad) {
			discard();
			return;
		}
		// once a second: if another Gandi now holds this owner's claim, this one vanishes
		if (owner != null && tickCount % 20 == 5 && level() instanceof ServerLevel level && !Voyages.busy(this)) {
			UUID of = Mine.get(level).of.get(owner);
			// A missing claim keeps this Gandi.
			if (of != null && !of.equals(getUUID()))
				vanish();
		}
	}
}
