// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

public abstract class LivingEntity extends Entity implements ItemOwner {
    private final AttributeSupplier supplier;
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorption;
    private float lastHurt;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public int hurtTime;
    public int deathTime;
    public float oAttackAnim;
    public float attackAnim;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    protected boolean dead;
    protected EntityReference<Player> lastHurtByPlayer;
    private int lastHurtByPlayerMemoryTime;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private InteractionHand usedItemHand;
    private int useItemTicks;
    private int arrowCount;
    private Collection<ItemEntity> drops;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.supplier = DefaultAttributes.getSupplier(type);
        this.health = getMaxHealth();
        this.yBodyRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.MAX_ABSORPTION)
                .add(Attributes.STEP_HEIGHT).add(Attributes.SCALE).add(Attributes.SAFE_FALL_DISTANCE)
                .add(Attributes.FALL_DAMAGE_MULTIPLIER).add(Attributes.JUMP_STRENGTH).add(Attributes.OXYGEN_BONUS)
                .add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE).add(Attributes.WATER_MOVEMENT_EFFICIENCY);
    }

    /**
     * Nothing is synced here, so health lives in a plain field; the host keeps health in synced
     * entity data.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Only health and death time are saved here; the host also saves absorption, hurt time,
        // attributes, active effects and more.
        output.putFloat("Health", health);
        output.putInt("DeathTime", deathTime);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        health = input.getFloatOr("Health", getMaxHealth());
        deathTime = input.getIntOr("DeathTime", 0);
    }

    // Attributes

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute.value(), value -> supplier.createInstance(attribute));
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getAttribute(attribute);
        // A missing attribute falls back to its default here; the host throws when the type's
        // supplier lacks it.
        return instance == null ? attribute.value().getDefaultValue() : instance.getValue();
    }

    // Health

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0f, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        // No heal event is posted here, unlike NeoForge, which lets the bus change or cancel
        // healing.
        if (health > 0.0f) {
            setHealth(health + amount);
        }
    }

    public float getAbsorptionAmount() {
        return absorption;
    }

    public void setAbsorptionAmount(float absorption) {
        // Only the floor of zero is kept here; the host also caps absorption at the max absorption
        // attribute.
        this.absorption = Math.max(0.0f, absorption);
    }

    public boolean isDeadOrDying() {
        return health <= 0.0f;
    }

    /** Only ageable mobs can be young. */
    public boolean isBaby() {
        return false;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0f;
    }

    /** The swing of the attacking arm, 0 to 1, between the last tick and this one. */
    public float getAttackAnim(float partialTick) {
        return oAttackAnim + (attackAnim - oAttackAnim) * partialTick;
    }

    public float getScale() {
        return (float) getAttributeValue(Attributes.SCALE);
    }

    public float getSpeed() {
        return (float) getAttributeValue(Attributes.MOVEMENT_SPEED);
    }

    // Damage and death

    /**
     * The one override point for damage; {@link #hurt} reaches it on the server. The bus may cancel
     * or change the blow, and a raised shield facing it may stop it whole.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isDeadOrDying()) {
            return false;
        }
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled()) {
            return false;
        }
        amount = incoming.getAmount();
        if (isBlocking() && !source.is(DamageTypeTags.BYPASSES_SHIELD) && facing(source)
                && NeoForge.EVENT_BUS.post(new LivingShieldBlockEvent(this, source, true)).getBlocked()) {
            return false;
        }
        float dealt = amount;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) {
                return false;
            }
            dealt = amount - lastHurt;
        } else {
            invulnerableTime = 20;
            hurtTime = 10;
        }
        lastHurt = amount;
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living) {
            setLastHurtByMob(living);
            living.setLastHurtMob(this);
        }
        if (attacker instanceof Player player) {
            setLastHurtByPlayer(player, 100);
        }
        // No knockback, hurt sound or entity event follows the blow here, unlike the host.
        actuallyHurt(level, source, dealt);
        if (isDeadOrDying()) {
            // No totem of undying check runs before death here, unlike the host.
            die(source);
        }
        return true;
    }

    /** Turns the body toward the given yaw; nothing is drawn in the stand-in. */
    protected void tickHeadTurn(float yBodyRot) {
    }

    /** True when the blow comes from ahead of where the entity looks, on the level plane. */
    private boolean facing(DamageSource source) {
        Vec3 at = source.getSourcePosition();
        Vec3 look = getLookAngle();
        return at != null && (at.x - getX()) * look.x + (at.z - getZ()) * look.z > 0.0;
    }

    /** Takes the damage, as the bus leaves it, from absorption first, then from health. */
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        amount = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, amount)).getNewDamage();
        // No armor, enchantment or resistance reduction runs between the Pre event and absorption
        // here, unlike the host's actuallyHurt.
        float absorbed = Math.min(absorption, amount);
        absorption -= absorbed;
        setHealth(health - (amount - absorbed));
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, amount));
    }

    @Override
    public void kill(ServerLevel level) {
        hurtServer(level, damageSources().genericKill(), Float.MAX_VALUE);
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead || NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            return;
        }
        dead = true;
        Entity killer = source.getEntity();
        if (level() instanceof ServerLevel server) {
            if (killer != null) {
                killer.awardKillScore(this, source);
                if (killer instanceof LivingEntity living) {
                    living.killedEntity(server, this, source);
                }
            }
            // Loot drops whatever killedEntity returns; the host skips the drops when it returns
            // false.
            dropAllDeathLoot(server, source);
        }
    }

    public boolean killedEntity(ServerLevel level, LivingEntity victim, DamageSource source) {
        return true;
    }

    /** What drops is gathered first; the bus may change the list before it joins the level. */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        // Only loot tables and custom loot are gathered here; the host also drops equipment and
        // experience.
        boolean playerKill = lastHurtByPlayerMemoryTime > 0;
        Collection<ItemEntity> dropped = drops = new ArrayList<>();
        if (shouldDropLoot()) {
            dropFromLootTable(level, source, playerKill);
            dropCustomDeathLoot(level, source, playerKill);
        }
        drops = null;
        NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, dropped));
        // The drops join the level even when the event is canceled, unlike NeoForge, which then
        // adds none.
        dropped.forEach(level::addFreshEntity);
    }

    /** While the death loot is gathered, a drop joins that list instead of the level. */
    @Override
    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack, float yOffset) {
        if (drops == null || stack.isEmpty()) {
            return super.spawnAtLocation(level, stack, yOffset);
        }
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        drops.add(item);
        return item;
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
    }

    protected void tickDeath() {
        ++deathTime;
        if (deathTime >= 20 && !level().isClientSide() && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    public void setLastHurtByPlayer(Player player, int memoryTime) {
        lastHurtByPlayer = new EntityReference<>(player);
        lastHurtByPlayerMemoryTime = memoryTime;
    }

    public Player getLastHurtByPlayer() {
        return lastHurtByPlayer == null ? null : lastHurtByPlayer.getEntity(level(), Player.class);
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public void setLastHurtByMob(LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = tickCount;
    }

    public LivingEntity getLastHurtMob() {
        return lastHurtMob;
    }

    public int getLastHurtMobTimestamp() {
        return lastHurtMobTimestamp;
    }

    public void setLastHurtMob(Entity entity) {
        if (entity instanceof LivingEntity living) {
            lastHurtMob = living;
            lastHurtMobTimestamp = tickCount;
        }
    }

    public LivingEntity getKillCredit() {
        Player player = getLastHurtByPlayer();
        return player != null ? player : lastHurtByMob;
    }

    public int getInvulnerableTime() {
        return invulnerableTime;
    }

    public void setInvulnerableTime(int ticks) {
        invulnerableTime = ticks;
    }

    /** Pushes the entity away from the direction (x, z); knockback resistance takes its share. */
    public void knockback(double strength, double x, double z, DamageSource source, float extra) {
        // No NeoForge knockback event is posted here, so the bus can't change or cancel it.
        double resisted = strength * (1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        double length = Math.sqrt(x * x + z * z);
        if (resisted > 0.0 && length > 1.0E-5) {
            var motion = getDeltaMovement();
            setDeltaMovement(motion.x / 2.0 - x / length * resisted,
                    onGround() ? Math.min(0.4, motion.y / 2.0 + resisted) : motion.y, motion.z / 2.0 - z / length * resisted);
            syncVelocity = true;
        }
    }

    // Effects

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    /** The bus may refuse the effect or let it past {@link #canBeAffected}. */
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        MobEffectEvent.Applicable.Result result = NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(this, effect)).getResult();
        if (result == MobEffectEvent.Applicable.Result.DO_NOT_APPLY
                || result == MobEffectEvent.Applicable.Result.DEFAULT && !canBeAffected(effect)) {
            return false;
        }
        // A new instance replaces the old outright here; the host instead updates an existing
        // effect from the new one and posts an added event.
        MobEffectInstance old = effects.put(effect.getEffect().value(), effect);
        if (old != null) {
            removeModifiers(old);
        }
        effect.getEffect().value().createModifiers(effect.getAmplifier(), (attribute, modifier) -> {
            AttributeInstance instance = getAttribute(attribute);
            if (instance != null) {
                instance.addTransientModifier(modifier);
            }
        });
        return true;
    }

    public boolean canBeAffected(MobEffectInstance effect) {
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return effects.containsKey(effect.value());
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return effects.get(effect.value());
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance old = effects.remove(effect.value());
        if (old != null) {
            removeModifiers(old);
        }
        return old != null;
    }

    public boolean removeAllEffects() {
        boolean any = !effects.isEmpty();
        effects.values().forEach(this::removeModifiers);
        effects.clear();
        return any;
    }

    private void removeModifiers(MobEffectInstance effect) {
        effect.getEffect().value().createModifiers(effect.getAmplifier(), (attribute, modifier) -> {
            AttributeInstance instance = getAttribute(attribute);
            if (instance != null) {
                instance.removeModifier(modifier.id());
            }
        });
    }

    // Equipment and items in use

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public boolean hasItemInSlot(EquipmentSlot slot) {
        return !getItemBySlot(slot).isEmpty();
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    public ItemStack getItemHeldByArm(HumanoidArm arm) {
        return arm == getMainArm() ? getMainHandItem() : getOffhandItem();
    }

    /**
     * Does nothing here; the host starts the swing and, on the server, tells watching clients.
     */
    public void swing(InteractionHand hand, SwingAnimation animation, boolean sendToSwingingEntity) {
    }

    public void startUsingItem(InteractionHand hand) {
        if (!getItemInHand(hand).isEmpty() && usedItemHand == null) {
            usedItemHand = hand;
            useItemTicks = 0;
        }
    }

    public void stopUsingItem() {
        usedItemHand = null;
        useItemTicks = 0;
    }

    public boolean isUsingItem() {
        return usedItemHand != null;
    }

    public InteractionHand getUsedItemHand() {
        return usedItemHand == null ? InteractionHand.MAIN_HAND : usedItemHand;
    }

    public ItemStack getUseItem() {
        return usedItemHand == null ? ItemStack.EMPTY : getItemInHand(usedItemHand);
    }

    public int getTicksUsingItem() {
        return useItemTicks;
    }

    /** A shield, an item whose use is to block, is raised. */
    public boolean isBlocking() {
        ItemStack used = getUseItem();
        return used.getItem().getUseAnimation(used) == ItemUseAnimation.BLOCK;
    }

    public boolean isFallFlying() {
        return false;
    }

    // Sounds and movement hooks, plain here

    protected SoundEvent getHurtSound(DamageSource source) {
        // Null here; the host gives the generic hurt and death sounds.
        return null;
    }

    protected SoundEvent getDeathSound() {
        return null;
    }

    protected float getSoundVolume() {
        return 1.0f;
    }

    public float getVoicePitch() {
        // Fixed here; the host varies the pitch at random and raises it for babies.
        return 1.0f;
    }

    public void calculateEntityAnimation(boolean flying) {
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator();
    }

    public boolean isSensitiveToWater() {
        return false;
    }

    protected boolean isImmobile() {
        return isDeadOrDying();
    }

    @Override
    protected double getDefaultGravity() {
        // Fixed here; the host reads the gravity attribute, whose default is 0.08.
        return 0.08;
    }

    public void travel(Vec3 input) {
        if (isImmobile()) {
            return;
        }
        move(MoverType.SELF, getDeltaMovement());
        double fall = isNoGravity() ? 0.0 : getDefaultGravity();
        Vec3 motion = getDeltaMovement();
        // Drag is always 0.91 sideways and input is ignored; the host uses block friction on the
        // ground and its own rules in water, lava and flight.
        setDeltaMovement(motion.x * 0.91, (motion.y - fall) * 0.98, motion.z * 0.91);
    }

    protected void doPush(Entity other) {
    }

    /** True when the entity sees the other's eyes with nothing solid on the straight line between. */
    public boolean hasLineOfSight(Entity entity) {
        if (entity.level() != level()) {
            return false;
        }
        Vec3 from = getEyePosition();
        Vec3 to = entity.getEyePosition();
        double length = from.distanceTo(to);
        // Samples every half block and counts whole solid cells; the host traces block collision
        // shapes and gives false beyond 128 blocks.
        for (double d = 0.5; d < length; d += 0.5) {
            Vec3 at = from.lerp(to, d / length);
            if (level().getBlockState(BlockPos.containing(at.x, at.y, at.z)).isSolid()) {
                return false;
            }
        }
        return true;
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0f ? getXRot() : xRotO + (getXRot() - xRotO) * partialTick;
    }

    public void moveRelative(float speed, Vec3 input) {
        double length = input.lengthSqr();
        if (length < 1.0E-7) {
            return;
        }
        Vec3 scaled = (length > 1.0 ? input.normalize() : input).scale(speed);
        double yaw = Math.toRadians(getYRot());
        double sin = Math.sin(yaw), cos = Math.cos(yaw);
        addDeltaMovement(new Vec3(scaled.x * cos - scaled.z * sin, scaled.y, scaled.z * cos + scaled.x * sin));
    }

    /** Motion in a fluid: gravity is softened, and a slow sink is kept steady. */
    public Vec3 getFluidFallingAdjustedMovement(double gravity, boolean falling, Vec3 motion) {
        if (isNoGravity() || isSprinting()) {
            return motion;
        }
        double y = falling && Math.abs(motion.y - 0.005) >= 0.003 && Math.abs(motion.y - gravity / 16.0) < 0.003
                ? -0.003 : motion.y - gravity / 16.0;
        return new Vec3(motion.x, y, motion.z);
    }

    /** True when the bounding box moved by the offset meets no solid block. */
    public boolean isFree(double dx, double dy, double dz) {
        AABB box = getBoundingBox().move(dx, dy, dz);
        for (int x = (int) Math.floor(box.minX); x < box.maxX; x++) {
            for (int y = (int) Math.floor(box.minY); y < box.maxY; y++) {
                for (int z = (int) Math.floor(box.minZ); z < box.maxZ; z++) {
                    // Only solid cells block here; the host checks collision shapes and also fails
                    // on any liquid in the box.
                    if (level().getBlockState(new BlockPos(x, y, z)).isSolid()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public boolean onClimbable() {
        return false;
    }

    public int getArrowCount() {
        return arrowCount;
    }

    public void setArrowCount(int count) {
        arrowCount = count;
    }

    protected boolean shouldDropLoot() {
        return true;
    }

    /** The stand-in has no loot table data, so no table gives anything. */
    protected void dropFromLootTable(ServerLevel level, DamageSource source, boolean playerKill) {
    }

    protected void dropFromLootTable(ServerLevel level, DamageSource source, boolean playerKill, ResourceKey<LootTable> table) {
    }

    // Ticking

    @Override
    public void tick() {
        super.tick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (isUsingItem()) {
            useItemTicks++;
        }
        if (level() instanceof ServerLevel server) {
            // Ended effects are dropped without the NeoForge expired event that the host posts.
            effects.values().removeIf(effect -> {
                boolean ends = !effect.tick(server, this);
                if (ends) {
                    removeModifiers(effect);
                }
                return ends;
            });
        }
        if (isDeadOrDying()) {
            tickDeath();
        } else {
            aiStep();
        }
    }

    public void aiStep() {
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        if (lastHurtByPlayerMemoryTime > 0 && --lastHurtByPlayerMemoryTime == 0) {
            lastHurtByPlayer = null;
        }
        travel(Vec3.ZERO);
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    @Override
    public float getVisualRotationYInDegrees() {
        return yBodyRot;
    }

    @Override
    public LivingEntity asLivingEntity() {
        return this;
    }
}
