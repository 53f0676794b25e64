/*
 * A pathfinding mob with a role (citizen, king, queen or guard), a skin and a seated flag. These
 * are held in synced entity data, so the client renders the same values the server sets through
 * make, finalizeSpawn or loaded save data. Seated folk are held still every tick, with gravity and
 * pushing turned off. Only citizens may stroll, while every role is drawn back toward its home
 * restriction. A main-hand right-click makes the mob speak a line picked from the game time and
 * broadcasts an event that plays a short speaking animation on clients. Handing the King a Blue
 * Gem instead runs cure, which edits the player's persistent data and gives rewards.
 */
package com.torrolor.saga.cosmos;

import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.quest.QuestServer;
import com.torrolor.saga.registry.AosoItems;
import com.torrolor.saga.sivaros.Sivaros;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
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
import net.minecraft.util.Prediction;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** An inhabitant of Krickles: a citizen, the King, the Queen or a guard.
 * Seated folk stay where they were set; only citizens wander, and only
 * around their home. The King and Queen ignore ordinary damage; handing
 * the King a Blue Gem performs the cure. */
public class KricklesFolk extends PathfinderMob {
    /**
     * The role codes are stored in ROLE and also index LINES, so a role must lie in 0..3.
     */
    public static final byte CITIZEN = 0, KING = 1, QUEEN = 2, GUARD = 3;
    /**
     * The number of skins rolled at random in finalizeSpawn, so the values are 0 to 4.
     */
    public static final int SKINS = 5;
    public static final int GUARD_SKINS = 2;

    /**
     * Synced with clients; the defaults are set in defineSynchedData and overwritten by make,
     * finalizeSpawn or readAdditionalSaveData.
     */
    private static final EntityDataAccessor<Byte> ROLE = SynchedEntityData.defineId(KricklesFolk.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> SKIN = SynchedEntityData.defineId(KricklesFolk.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Boolean> SEATED = SynchedEntityData.defineId(KricklesFolk.class, EntityDataSerializers.BOOLEAN);

    /**
     * The number of dialogue lines per role, indexed by the role byte: citizen 9, king 7, queen 4,
     * guard 5. The translation keys are numbered from 1.
     */
    private static final int[] LINES = {9, 7, 4, 5};
    /**
     * A custom entity event id, sent by broadcastEntityEvent on the server and caught in
     * handleEntityEvent on clients.
     */
    private static final byte EVENT_SPEAK = 81;
    public static final int SPEAK_TICKS = 40;
    /**
     * Counts down from SPEAK_TICKS while a speech animation plays; 0 means idle.
     */
    private int speakAnim;

    public KricklesFolk(EntityType<? extends KricklesFolk> type, Level level) {
        super(type, level);
    }

    /**
     * 20 health and a movement speed of 0.32 on top of the standard mob attributes.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20)
                .add(Attributes.MOVEMENT_SPEED, 0.32);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ROLE, CITIZEN);
        builder.define(SKIN, (byte) 0);
        builder.define(SEATED, false);
    }

    public boolean seated() { return entityData.get(SEATED); }
    public void setSeated(boolean s) { entityData.set(SEATED, s); }
    public float speaking(float partial) {
        // t runs from 0 to 1 over the animation and the result follows a sine arch. With speakAnim
        // at 20 and partial 0, t = 20/40 = 0.5 and the result is sin(π/2) = 1. At speakAnim 40, t
        // is 0, so the result is 0.
        float t = speakAnim <= 0 ? 0 : (SPEAK_TICKS - speakAnim + partial) / (float) SPEAK_TICKS;
        return t <= 0 ? 0 : Mth.sin(Mth.clamp(t, 0, 1) * Mth.PI);
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Restarts the animation when the speak event arrives; every other id goes to the parent
        // handling.
        if (id == EVENT_SPEAK) speakAnim = SPEAK_TICKS;
        else super.handleEntityEvent(id);
    }

    @Override
    public void tick() {
        super.tick();
        if (speakAnim > 0) speakAnim--;
        // Each tick clears the horizontal velocity but keeps the vertical part, and stops any
        // path. Together with isNoGravity, this holds a seated mob in place even when goals try to
        // move it.
        if (seated()) {
            setDeltaMovement(0, getDeltaMovement().y, 0);
            getNavigation().stop();
        }
    }

    @Override
    public boolean isNoGravity() {
        return seated() || super.isNoGravity();
    }

    @Override
    public boolean isPushable() {
        // Seated folk and guards hold their ground
        return !seated() && role() != GUARD && super.isPushable();
    }

    @Override
    protected void registerGoals() {
        // Lower numbers take priority. FloatGoal keeps the mob swimming, and the restriction goal
        // walks it back toward the home set by setHomeTo at speed 0.6.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(3, new net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal(this, 0.6));
        // Random strolling is limited to citizens who are not seated; the King, Queen and guards
        // stay put unless drawn home.
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.5) {
            @Override public boolean canUse() {
                return role() == CITIZEN && !seated() && super.canUse();
            }
        });
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8f));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    /**
     * Builds the mob without adding it to the level, so the caller places it. Body, previous-body
     * and head rotation are all set to rot so it faces that way from the first frame.
     */
    public static KricklesFolk make(Level level, byte role, int skin, double x, double y, double z,
            float rot, net.minecraft.core.BlockPos home, int homeRadius) {
        KricklesFolk k = new KricklesFolk(Cosmos.KRICKLES_FOLK.get(), level);
        k.entityData.set(ROLE, role);
        k.entityData.set(SKIN, (byte) skin);
        k.snapTo(x, y, z, rot, 0);
        k.setYHeadRot(rot);
        k.yBodyRotO = rot;
        k.yBodyRot = rot;
        // The weapon depends on skin parity: even skins get an iron sword and odd skins get a
        // trident.
        if (role == GUARD) {
            // Guards are armed; the weapon never drops
            k.setItemSlot(EquipmentSlot.MAINHAND,
                    new net.minecraft.world.item.ItemStack(skin % 2 == 0
                            ? net.minecraft.world.item.Items.IRON_SWORD
                            : net.minecraft.world.item.Items.TRIDENT));
            k.setDropChance(EquipmentSlot.MAINHAND, 0f);
        }
        // The radius is clamped to at least 1, so a homeRadius of 0 becomes 1. Persistence keeps
        // the mob from despawning.
        k.setHomeTo(home, Math.max(1, homeRadius));
        k.setPersistenceRequired();
        return k;
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            EntitySpawnReason reason, SpawnGroupData spawnData) {
        // Only spawn-item and command spawns roll a random skin and take their spawn block as home
        // with radius 12. Role keeps its CITIZEN default here.
        if (reason == EntitySpawnReason.SPAWN_ITEM_USE || reason == EntitySpawnReason.COMMAND) {
            entityData.set(SKIN, (byte) random.nextInt(SKINS));
            setHomeTo(blockPosition(), 12);
        }
        return super.finalizeSpawn(level, difficulty, reason, spawnData);
    }

    public byte role() { return entityData.get(ROLE); }
    public int skin() { return entityData.get(SKIN); }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Off-hand clicks pass, so one right-click is handled only once.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;

        // Blue Gem handed to the King = cure
        if (role() == KING && player.getItemInHand(hand).is(Sivaros.BLUE_GEM.get())) {
            if (!level().isClientSide() && player instanceof ServerPlayer sp) {
                QuestServer.flag(sp, "krickles_king");
                cure(sp, hand);
            }
            return InteractionResult.SUCCESS;
        }
        if (!level().isClientSide()) {
            byte role = role();
            if (role == KING) QuestServer.flag(player, "krickles_king");
            String base = role == KING ? "aoso.krickles.king"
                    : role == QUEEN ? "aoso.krickles.queen"
                    : role == GUARD ? "aoso.krickles.guard" : "aoso.krickles.citizen";
            level().broadcastEntityEvent(this, EVENT_SPEAK);
            // The line is picked from (id * 7 + gameTime / 40) modulo the role's line count. For
            // example, id 10 at game time 1000 gives 70 + 25 = 95, and 95 % 9 = 5 for a citizen,
            // so the key ends in line.6. The pick changes every 40 ticks, and mobs with different
            // ids are offset.
            int line = (int) ((getId() * 7L + level().getGameTime() / SPEAK_TICKS) % LINES[role]);
            // Sent as "name says line"; the name is gold for every role except citizen.
            player.sendSystemMessage(Component.translatable("aoso.gandi.says",
                    Component.translatable(base).withStyle(role == CITIZEN ? ChatFormatting.WHITE : ChatFormatting.GOLD),
                    Component.translatable(base + ".line." + (line + 1)).withStyle(ChatFormatting.WHITE)));
            getLookControl().setLookAt(player);
            // Citizens use the ambient villager sound and the others the "yes" sound; the Queen's
            // pitch is higher at 1.3.
            playSound(role == CITIZEN ? SoundEvents.VILLAGER_AMBIENT : SoundEvents.VILLAGER_YES, 0.8f,
                    role == QUEEN ? 1.3f : 0.9f);
        }
        return InteractionResult.SUCCESS;
    }

    private void cure(ServerPlayer player, InteractionHand hand) {
        // Players in creative mode keep their gem.
        if (!player.getAbilities().instabuild) player.getItemInHand(hand).shrink(1);
        level().broadcastEntityEvent(this, EVENT_SPEAK);
        getLookControl().setLookAt(player);
        // The flag is read before it is set, so first is true only on the first cure recorded in
        // this player's persistent data.
        boolean first = !player.getPersistentData().getBooleanOr("aoso_krickles_cured", false);
        player.getPersistentData().putBoolean("aoso_krickles_cured", true);
        // Clear the Sivaros completion mark
        player.getPersistentData().remove("aoso_sivaros_done");
        // Sends the King's three cure lines, keys cure.1 to cure.3, in order.
        for (int i = 1; i <= 3; i++) {
            player.sendSystemMessage(Component.translatable("aoso.gandi.says",
                    Component.translatable("aoso.krickles.king").withStyle(ChatFormatting.GOLD),
                    Component.translatable("aoso.krickles.king.cure." + i).withStyle(ChatFormatting.WHITE)));
        }
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 1.5, getZ(), 60, 0.4, 0.8, 0.4, 0.08);
            sl.sendParticles(ParticleTypes.HAPPY_VILLAGER, getX(), getY() + 1.5, getZ(), 30, 0.6, 0.8, 0.6, 0);
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.PLAYER_LEVELUP,
                    SoundSource.NEUTRAL, 1.2f, 0.8f);
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                    SoundSource.NEUTRAL, 1.6f, 1.2f);
        }
        ItemStack medal = new ItemStack(Sivaros.MEDAL.get());
        // A medal is given on every cure and dropped at the player if the inventory can't take it.
        if (!player.getInventory().add(medal)) player.drop(medal, false, net.minecraft.util.Prediction.SERVER_ONLY);

        // Sapphires and experience only for the first cure
        if (first) {
            ItemStack sapphires = new ItemStack(AosoItems.KREKELS_SAPPHIRE.get(), 16);
            if (!player.getInventory().add(sapphires)) player.drop(sapphires, false, net.minecraft.util.Prediction.SERVER_ONLY);
            player.giveExperiencePoints(400);
        }
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.VILLAGER_HURT; }
    @Override
    protected SoundEvent getDeathSound() { return SoundEvents.VILLAGER_DEATH; }
    @Override
    public boolean removeWhenFarAway(double d) { return false; }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        // The fields go into one compound tag that Nbt.write stores. Home is saved as x, y, z and
        // radius only when a home is set.
        CompoundTag tag = new CompoundTag();
        try {
            super.addAdditionalSaveData(output);
            tag.putByte("Role", role());
            tag.putByte("Skin", (byte) skin());
            tag.putBoolean("Seated", seated());
            if (hasHome()) {
            net.minecraft.core.BlockPos h = getHomePosition();
            tag.putIntArray("Home", new int[] {h.getX(), h.getY(), h.getZ(), getHomeRadius()});
        }
        } finally {
            com.torrolor.saga.compat.Nbt.write(output, tag);
        }
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        CompoundTag tag = com.torrolor.saga.compat.Nbt.read(input);
        super.readAdditionalSaveData(input);
        // Missing keys fall back to citizen, skin 0 and not seated.
        entityData.set(ROLE, tag.getByteOr("Role", CITIZEN));
        entityData.set(SKIN, tag.getByteOr("Skin", (byte) 0));
        setSeated(tag.getBooleanOr("Seated", false));
        // Home is restored only from an array of exactly four ints; when the key is missing the
        // empty array is used, so no home is set.
        int[] home = tag.getIntArray("Home").orElse(new int[0]);
        if (home.length == 4) setHomeTo(new net.minecraft.core.BlockPos(home[0], home[1], home[2]), home[3]);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Only citizens and guards take ordinary damage
        if (role() == CITIZEN || role() == GUARD
                || source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return super.hurtServer(level, source, amount);
        }
        return false;
    }

    private static boolean server(Level level) { return level instanceof ServerLevel; }
}
