// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;

public abstract class Mob extends LivingEntity {
    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    protected MoveControl moveControl;
    protected PathNavigation navigation;
    protected int xpReward;
    private final LookControl lookControl;
    private final JumpControl jumpControl = new JumpControl();
    private final Sensing sensing;
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;
    private boolean aggressive;
    private BlockPos homePosition = BlockPos.ZERO;
    private int homeRadius = -1;
    private int ambientSoundTime;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.moveControl = new MoveControl(this);
        this.lookControl = new LookControl(this);
        this.sensing = new Sensing(this);
        this.navigation = createNavigation(level);
        if (level != null && !level.isClientSide()) {
            registerGoals();
        }
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    /**
     * Always allows the spawn in this stub. The game's Mob also requires the block below to be a
     * valid spawn for the type, except for spawner spawns.
     */
    public static boolean checkMobSpawnRules(EntityType<? extends Mob> type, LevelAccessor level, EntitySpawnReason reason,
            BlockPos pos, RandomSource random) {
        return true;
    }

    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(Level level) {
        return new PathNavigation(this, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public JumpControl getJumpControl() {
        return jumpControl;
    }

    public Sensing getSensing() {
        return sensing;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    /** Turns to face the entity, by at most the given degrees of yaw and pitch. */
    public void lookAt(Entity entity, float maxYRot, float maxXRot) {
        double dx = entity.getX() - getX();
        double dz = entity.getZ() - getZ();
        double dy = entity.getEyeY() - getEyeY();
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0f;
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        setXRot(turn(getXRot(), pitch, maxXRot));
        setYRot(turn(getYRot(), yaw, maxYRot));
    }

    private static float turn(float from, float to, float max) {
        float step = ((to - from) % 360.0f + 540.0f) % 360.0f - 180.0f;
        return from + Math.max(-max, Math.min(max, step));
    }

    public boolean isWithinMeleeAttackRange(LivingEntity entity) {
        return getAttackBoundingBox().intersects(entity.getBoundingBox());
    }

    /**
     * Deals only the attack damage attribute here. The game's Mob also applies attack knockback
     * and weapon enchantment effects.
     */
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean hit = target.hurtServer(level, damageSources().mobAttack(this), damage);
        if (hit) {
            setLastHurtMob(target);
        }
        return hit;
    }

    /**
     * Returns the data untouched in this stub. The game's Mob also rolls a random follow-range
     * bonus and left-handedness here.
     */
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason,
            SpawnGroupData data) {
        return data;
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    public boolean requiresCustomPersistence() {
        return false;
    }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return true;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setAggressive(boolean aggressive) {
        this.aggressive = aggressive;
    }

    public boolean isAggressive() {
        return aggressive;
    }

    public void setHomeTo(BlockPos pos, int radius) {
        homePosition = pos;
        homeRadius = radius;
    }

    public boolean hasHome() {
        return homeRadius != -1;
    }

    public BlockPos getHomePosition() {
        return homePosition;
    }

    public int getHomeRadius() {
        return homeRadius;
    }

    /**
     * Ignores both arguments in this stub. The game's Mob stores the chance of dropping that
     * slot's item.
     */
    public void setDropChance(EquipmentSlot slot, float chance) {
    }

    /**
     * Ignores the malus here, while the game's Mob stores it for its pathfinding.
     */
    public void setPathfindingMalus(PathType type, float malus) {
    }

    public boolean canBeLeashed() {
        return true;
    }

    /**
     * Gives 10 in this stub, while the game's Mob gives 40.
     */
    public int getMaxHeadYRot() {
        return 10;
    }

    protected AABB getAttackBoundingBox() {
        return getBoundingBox().inflate(0.5, 0.0, 0.5);
    }

    /**
     * Always true here. The game's Mob checks its box for liquid and other entities.
     */
    public boolean checkSpawnObstruction(LevelReader level) {
        return true;
    }

    protected SoundEvent getAmbientSound() {
        return null;
    }

    public int getAmbientSoundInterval() {
        return 80;
    }

    public void playAmbientSound() {
        SoundEvent sound = getAmbientSound();
        if (sound != null) {
            playSound(sound, getSoundVolume(), getVoicePitch());
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level() instanceof ServerLevel server && !noAi) {
            if (random.nextInt(1000) < ambientSoundTime++) {
                ambientSoundTime = -getAmbientSoundInterval();
                playAmbientSound();
            }
            targetSelector.tick();
            goalSelector.tick();
            navigation.tick();
            customServerAiStep(server);
            moveControl.tick();
            lookControl.tick();
            jumpControl.tick();
        }
    }

    protected void customServerAiStep(ServerLevel level) {
    }
}
