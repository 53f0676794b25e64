// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;

public abstract class Entity implements SyncedDataHolder {
    protected static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final InsideBlockEffectApplier NO_EFFECTS = new InsideBlockEffectApplier() {
    };

    public enum RemovalReason {
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }

        public boolean shouldDestroy() {
            return destroy;
        }
    }

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    private EntityDimensions dimensions;
    private AABB bb;
    public int tickCount;
    public int invulnerableTime;
    public boolean noPhysics;
    public boolean syncVelocity;
    public double fallDistance;
    public boolean noCulling;
    public boolean needsSync;
    private int airSupply = 300;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();
    public boolean horizontalCollision;
    public boolean verticalCollision;
    private boolean onGround;
    private boolean noGravity;
    private boolean invisible;
    private boolean glowing;
    private boolean invulnerable;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private int remainingFireTicks;
    private Component customName;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private RemovalReason removalReason;
    private Portal portal;
    private BlockPos portalPos;
    private boolean insidePortalThisTick;
    private int portalTime;
    private int portalCooldown;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    public abstract boolean hurtServer(ServerLevel level, DamageSource source, float amount);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer getServer() {
        return level.getServer();
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public RandomSource getRandom() {
        return random;
    }

    // Position and movement

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getY(double scale) {
        return position.y + getBbHeight() * scale;
    }

    public double getEyeY() {
        return position.y + getEyeHeight();
    }

    public double getRandomX(double scale) {
        return position.x + getBbWidth() * (2.0 * random.nextDouble() - 1.0) * scale;
    }

    public double getRandomY() {
        return getY(random.nextDouble());
    }

    public double getRandomZ(double scale) {
        return position.z + getBbWidth() * (2.0 * random.nextDouble() - 1.0) * scale;
    }

    public int getBlockX() {
        return blockPosition.getX();
    }

    public int getBlockY() {
        return blockPosition.getY();
    }

    public int getBlockZ() {
        return blockPosition.getZ();
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick, zo + (getZ() - zo) * partialTick);
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public Vec3 getEyePosition(float partialTick) {
        Vec3 at = getPosition(partialTick);
        return new Vec3(at.x, at.y + getEyeHeight(), at.z);
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        blockPosition = BlockPos.containing(x, y, z);
        bb = dimensions.makeBoundingBox(x, y, z);
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void setOldPosAndRot() {
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        yRotO = yRot;
        xRotO = xRot;
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void snapTo(Vec3 pos) {
        snapTo(pos.x, pos.y, pos.z, yRot, xRot);
    }

    public void teleportTo(double x, double y, double z) {
        snapTo(x, y, z, yRot, xRot);
    }

    /**
     * Moves the entity into {@code level} at the place and facing; the parts named in
     * {@code relatives} are offsets from where it is now.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot,
            boolean setCamera) {
        double toX = relatives.contains(Relative.X) ? getX() + x : x;
        double toY = relatives.contains(Relative.Y) ? getY() + y : y;
        double toZ = relatives.contains(Relative.Z) ? getZ() + z : z;
        float toYRot = relatives.contains(Relative.Y_ROT) ? this.yRot + yRot : yRot;
        float toXRot = relatives.contains(Relative.X_ROT) ? this.xRot + xRot : xRot;
        if (level != this.level) {
            // Into another level, the move is a teleport, which tells the bus.
            if (teleport(new TeleportTransition(level, new Vec3(toX, toY, toZ), getDeltaMovement(), toYRot, toXRot, e -> {})) == null) return false;
        }
        stopRiding();
        snapTo(toX, toY, toZ, toYRot, toXRot);
        setYHeadRot(toYRot);
        return true;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        deltaMovement = new Vec3(x, y, z);
    }

    public void addDeltaMovement(Vec3 motion) {
        deltaMovement = deltaMovement.add(motion);
    }

    public void push(double x, double y, double z) {
        deltaMovement = deltaMovement.add(x, y, z);
    }

    /**
     * Moves by {@code motion}. Unless {@link #noPhysics}, a solid block stops the horizontal move
     * into it, and one underneath stops a fall and puts the entity on the ground.
     */
    public void move(MoverType type, Vec3 motion) {
        if (noPhysics) {
            setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
            return;
        }
        // The host sweeps the whole bounding box against block shapes. This stub tests only the
        // single block at the entity's feet point, first at the new horizontal spot and then at
        // the new height. A stopped fall lands on top of that full block.
        double x = getX() + motion.x, y = getY(), z = getZ() + motion.z;
        horizontalCollision = solidAt(x, y, z);
        if (horizontalCollision) {
            x = getX();
            z = getZ();
        }
        y += motion.y;
        verticalCollision = motion.y < 0.0 && solidAt(x, y, z);
        if (verticalCollision) {
            y = Math.floor(y) + 1.0;
            deltaMovement = new Vec3(deltaMovement.x, 0.0, deltaMovement.z);
        }
        onGround = verticalCollision || motion.y == 0.0 && solidAt(x, y - 0.01, z);
        setPos(x, y, z);
    }

    private boolean solidAt(double x, double y, double z) {
        return level.getBlockState(BlockPos.containing(x, y, z)).isSolid();
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    protected double getDefaultGravity() {
        return 0.0;
    }

    /** In water when the level holds water at the entity's block. */
    public boolean isInWater() {
        // The host updates water contact each tick from fluid heights across the bounding box;
        // this stub only asks about the fluid at the entity's block position.
        return level.getFluidState(blockPosition).is(FluidTags.WATER);
    }

    public boolean isInLava() {
        return level.getFluidState(blockPosition).is(Fluids.LAVA);
    }

    public ChunkPos chunkPosition() {
        return ChunkPos.containing(blockPosition);
    }

    public boolean isControlledByLocalInstance() {
        return !level.isClientSide();
    }

    /**
     * Always false here, while the host tests the blocks around the eyes for suffocation.
     */
    public boolean isInWall() {
        return false;
    }

    // Rotation

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getYHeadRot() {
        return 0.0f;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    /** Turns the entity so that the anchor point faces {@code target}. */
    public void lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position();
        double dx = target.x - from.x, dy = target.y - from.y, dz = target.z - from.z;
        setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
        setYHeadRot(getYRot());
    }

    public Vec3 getLookAngle() {
        return calculateViewVector(xRot, yRot);
    }

    /**
     * The partial tick is ignored here, while the host eases pitch and yaw between the last tick
     * and the current one.
     */
    public Vec3 getViewVector(float partialTick) {
        return calculateViewVector(xRot, yRot);
    }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double flat = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * flat, -Math.sin(pitch), Math.cos(yaw) * flat);
    }

    // Size

    public EntityDimensions getDimensions(Pose pose) {
        return getDefaultDimensions(pose);
    }

    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return type.getDimensions();
    }

    /**
     * This stub always uses the standing pose, while the host sizes the box from the entity's
     * current pose.
     */
    public void refreshDimensions() {
        dimensions = getDimensions(Pose.STANDING);
        bb = dimensions.makeBoundingBox(getX(), getY(), getZ());
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public float getEyeHeight() {
        return dimensions.eyeHeight();
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public AABB getBoundingBoxForCulling() {
        return bb;
    }

    public boolean shouldRenderAtSqrDistance(double distance) {
        double size = bb.getSize() * 64.0;
        return distance < size * size;
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    // Flags and names

    public void setSilent(boolean silent) {
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public void setGlowingTag(boolean glowing) {
        this.glowing = glowing;
    }

    public boolean isCurrentlyGlowing() {
        return glowing;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setPermanentlyInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isCrouching() {
        return shiftKeyDown;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean canBeHitByProjectile() {
        return isAlive() && isPickable();
    }

    public net.minecraft.world.entity.projectile.ProjectileDeflection deflection(
            net.minecraft.world.entity.projectile.Projectile projectile) {
        return net.minecraft.world.entity.projectile.ProjectileDeflection.NONE;
    }

    /** Whether this is the other entity, or stands for it (a part of a larger body does). */
    public boolean is(Entity other) {
        return this == other;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean fireImmune() {
        return type.fireImmune();
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0 && !fireImmune();
    }

    public void igniteForSeconds(float seconds) {
        remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20.0f));
    }

    public void clearFire() {
        remainingFireTicks = 0;
    }

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    /**
     * Ignored here; the host keeps this flag in the synced data so that clients show the name.
     */
    public void setCustomNameVisible(boolean visible) {
    }

    public Set<String> getTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    public int getAirSupply() {
        return airSupply;
    }

    public void setAirSupply(int air) {
        airSupply = air;
    }

    public <T> void setComponent(DataComponentType<T> type, T value) {
        components.put(type, value);
    }

    public ItemStack getPickResult() {
        return null;
    }

    public boolean isAlliedTo(Entity other) {
        return considersEntityAsAlly(other) || other.considersEntityAsAlly(this);
    }

    // Passengers

    public boolean hasPassenger(Entity entity) {
        return passengers.contains(entity);
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isPassengerOfSameVehicle(Entity other) {
        return vehicle != null && vehicle == other.vehicle;
    }

    public boolean startRiding(Entity vehicle, boolean force, boolean sendEvent) {
        if (vehicle == this || vehicle == this.vehicle || !force && !canRide(vehicle)) {
            return false;
        }
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void ejectPassengers() {
        for (Entity passenger : List.copyOf(passengers)) {
            passenger.stopRiding();
        }
    }

    // Hooks the host calls, plain here

    public void playSound(SoundEvent sound, float volume, float pitch) {
    }

    protected void playStepSound(BlockPos pos, BlockState state) {
    }

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    public void stopSeenByPlayer(ServerPlayer player) {
    }

    public boolean canTeleport(Level from, Level to) {
        return isAlive();
    }

    public boolean isMultipartEntity() {
        return false;
    }

    public PartEntity<?>[] getParts() {
        return null;
    }

    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    /**
     * Landing only clears the distance here. Unlike the host, no block's landing hook runs and no
     * fall damage is dealt.
     */
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        if (onGround) {
            fallDistance = 0.0;
        } else if (y < 0.0) {
            fallDistance -= y;
        }
    }

    protected boolean considersEntityAsAlly(Entity other) {
        return false;
    }

    /** No scoreboard teams in the stand-in. */
    public net.minecraft.world.scores.PlayerTeam getTeam() {
        return null;
    }

    public int getTeamColor() {
        return 0xFFFFFF;
    }

    public boolean ignoreExplosion(Explosion explosion) {
        return false;
    }

    public boolean canBeCollidedWith(Entity other) {
        return false;
    }

    /**
     * The host also refuses while a boarding cooldown runs; this stub checks only the shift key.
     */
    protected boolean canRide(Entity vehicle) {
        return !isShiftKeyDown();
    }

    protected void onBelowWorld() {
        discard();
    }

    // Portals: an entity that stays in a portal long enough is carried where the portal leads.

    public boolean canUsePortal(boolean allowPassengers) {
        return (allowPassengers || !isPassenger()) && isAlive();
    }

    public void setAsInsidePortal(Portal portal, BlockPos pos) {
        if (portalCooldown > 0) {
            portalCooldown = 20;
            return;
        }
        if (this.portal != portal) {
            this.portal = portal;
            portalTime = 0;
        }
        portalPos = pos.immutable();
        insidePortalThisTick = true;
    }

    public boolean isOnPortalCooldown() {
        return portalCooldown > 0;
    }

    /** Tells each block the bounding box is in that the entity is inside it. */
    private void touchBlocksInside() {
        AABB box = bb.inflate(-1.0E-5);
        for (int x = (int) Math.floor(box.minX); x <= (int) Math.floor(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y <= (int) Math.floor(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z <= (int) Math.floor(box.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (!state.isAir()) {
                        state.entityInside(level, pos, this, NO_EFFECTS, true);
                    }
                }
            }
        }
    }

    private void handlePortal() {
        if (portalCooldown > 0) {
            portalCooldown--;
        }
        if (portal == null || !(level instanceof ServerLevel server)) {
            return;
        }
        if (!insidePortalThisTick) {
            portal = null;
            portalTime = 0;
            return;
        }
        insidePortalThisTick = false;
        if (portalTime++ >= portal.getPortalTransitionTime(server, this)) {
            TeleportTransition transition = portal.getPortalDestination(server, this, portalPos);
            portal = null;
            portalTime = 0;
            portalCooldown = 20;
            if (transition != null && canTeleport(level, transition.newLevel())) {
                teleport(transition);
            }
        }
    }

    /**
     * Moves the entity into the transition's level and place, then runs its after-step; a trip to
     * another level that the bus cancels leaves it where it is (null).
     */
    public Entity teleport(TeleportTransition transition) {
        if (transition.newLevel() != level
                && NeoForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, transition.newLevel().dimension())).isCanceled()) {
            return null;
        }
        stopRiding();
        // The host makes a fresh copy of the entity in the target level and removes this one. This
        // stub moves the same object and returns it, and nothing in this method takes it out of
        // the old level.
        if (transition.newLevel() != level) {
            transition.newLevel().addFreshEntity(this);
        }
        snapTo(transition.position().x, transition.position().y, transition.position().z, transition.yRot(), transition.xRot());
        setDeltaMovement(transition.deltaMovement());
        transition.postTeleportTransition().onTransition(this);
        return this;
    }

    // Life cycle

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        setOldPosAndRot();
        tickCount++;
        // Burning only counts down here, while the host also deals on-fire damage as the ticks
        // run.
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
        if (getY() < level.getMinY() - 64) {
            onBelowWorld();
        }
        if (!level.isClientSide()) {
            touchBlocksInside();
        }
        handlePortal();
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public void remove(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
        if (reason.shouldDestroy()) {
            stopRiding();
            ejectPassengers();
        }
        onRemovedFromLevel();
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill(ServerLevel level) {
        remove(RemovalReason.KILLED);
    }

    public void onRemovedFromLevel() {
    }

    public boolean shouldBeSaved() {
        // Any removed entity counts as unsaved here, even one unloaded with its chunk, which the
        // host still writes out.
        return type.canSerialize() && !isRemoved() && !isPassenger();
    }

    public void awardKillScore(Entity victim, DamageSource source) {
    }

    public void handleEntityEvent(byte event) {
    }

    /** Whether the entity ignores this damage before any rule of its own kind is asked. */
    public boolean isInvulnerableToBase(DamageSource source) {
        return isRemoved()
                || invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                        && !(source.getEntity() instanceof Player player && player.isCreative())
                || fireImmune() && source.is(DamageTypeTags.IS_FIRE);
    }

    /** Whether the entity ignores this damage, with the rules of its own kind. */
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return isInvulnerableToBase(source);
    }

    /** How position updates are eased in; null snaps to each one. */
    public InterpolationHandler getInterpolation() {
        return null;
    }

    /** Damage from any caller: on the server it goes to {@link #hurtServer}, on a client it does nothing. */
    public boolean hurt(DamageSource source, float amount) {
        return level instanceof ServerLevel server && hurtServer(server, source, amount);
    }

    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        return spawnAtLocation(level, stack, 0.0f);
    }

    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack, float yOffset) {
        if (stack.isEmpty()) {
            return null;
        }
        // The item gets no pickup delay here, while the host gives a dropped item its default
        // delay before anyone can take it.
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        level.addFreshEntity(item);
        return item;
    }

    public ItemEntity spawnAtLocation(ServerLevel level, ItemLike item) {
        return spawnAtLocation(level, new ItemStack(item));
    }

    // Saves

    public void saveWithoutId(ValueOutput output) {
        // Only these fields are written. The host also stores fire, air, fall distance, custom
        // name, invulnerability, glowing and more, and keeps the facing in one Rotation list
        // rather than under Yaw and Pitch.
        output.store("Pos", Vec3.CODEC, position);
        output.store("Motion", Vec3.CODEC, deltaMovement);
        output.putFloat("Yaw", yRot);
        output.putFloat("Pitch", xRot);
        output.store("UUID", UUIDUtil.CODEC, uuid);
        output.putBoolean("NoGravity", noGravity);
        output.store("Tags", Codec.STRING.listOf(), List.copyOf(tags));
        if (persistentData != null) {
            output.store("NeoForgeData", CompoundTag.CODEC, persistentData);
        }
        addAdditionalSaveData(output);
    }

    public void load(ValueInput input) {
        input.read("Pos", Vec3.CODEC).ifPresent(this::setPos);
        input.read("Motion", Vec3.CODEC).ifPresent(this::setDeltaMovement);
        setYRot(input.getFloatOr("Yaw", 0.0f));
        setXRot(input.getFloatOr("Pitch", 0.0f));
        input.read("UUID", UUIDUtil.CODEC).ifPresent(id -> uuid = id);
        noGravity = input.getBooleanOr("NoGravity", false);
        tags.clear();
        input.read("Tags", Codec.STRING.listOf()).ifPresent(tags::addAll);
        persistentData = input.read("NeoForgeData", CompoundTag.CODEC).map(CompoundTag::copy).orElse(null);
        setOldPosAndRot();
        readAdditionalSaveData(input);
    }
}
