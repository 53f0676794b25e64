/*
 * Defines an underworld trader mob that swaps bones and underworld drops for obols and sells goods
 * for obols. Its stock kind (0, 1 or 2) lives in synched entity data and picks which sell offers
 * updateTrades builds. It is rolled at spawn and saved to disk with the home position. The home
 * position confines wandering to a 14-block radius. The server restocks every offer on a
 * per-entity 2400-tick cycle, and the client emits soul particles.
 */
package com.torrolor.saga.underworld.life;

import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.underworld.Underworld;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.stats.Stats;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.InteractGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.LookAtTradingPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.TradeWithPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * 亡魂（Lost Soul）。冥界游商：
 * <ul>
 *   <li>躲开 {@link EmberHound} 与 {@link AshWraith}。</li>
 *   <li>交易货币是奥波（{@link UnderworldLife#OBOL}）：用骨头/魇灰/灰烬心/火灵壳「收购」，再以奥波售货。</li>
 *   <li>三种货色（由 {@link #kind()} 决定）：
 *     <ul>
 *       <li>0 — 石榴、长春花、烤灰烬甲虫、绯红菌、下界疣与长时效抗火药水。</li>
 *       <li>1 — 魂灯/魂火把、长时效抗火药水、岩浆膏、火焰保护附魔书与「引渡灵」。</li>
 *       <li>2 — 金锭、石英、恶魂之泪、烈焰棒、下界合金碎片与摔落保护附魔书。</li>
 *     </ul>
 *   </li>
 * </ul>
 */
public class LostSoul extends AbstractVillager {

    /** 货色种数。 */
    public static final int KINDS = 3;

    /** 同步 {@link #kind}。 */
    private static final EntityDataAccessor<Byte> DATA_KIND = SynchedEntityData.defineId(LostSoul.class, EntityDataSerializers.BYTE);

    /** 落脚处；生成时未设则取出生点。 */
    @Nullable
    private BlockPos home;

    /**
     * Kind defaults to 0 through defineSynchedData until finalizeSpawn or loaded data sets it.
     */
    public LostSoul(EntityType<? extends LostSoul> type, Level level) {
        super(type, level);
    }

    /** 二十点生命，移速 0.5，跟随范围 32。 */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.5)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The super call must run first so inherited synched fields are registered before
        // DATA_KIND is defined.
        super.defineSynchedData(builder);
        builder.define(DATA_KIND, (byte) 0);
    }

    /** 货色（0 / 1 / 2）。 */
    public int kind() {
        // floorMod keeps the result in 0..2 whatever byte is stored, e.g. a raw 5 reads as 2 and a
        // raw -1 reads as 2, so updateTrades' default branch only ever sees 0.
        return Math.floorMod(this.entityData.get(DATA_KIND), KINDS);
    }

    public void setKind(int kind) {
        // Normalising before the byte cast means any int is accepted: 4 is stored as 1 and -1 as
        // 2.
        this.entityData.set(DATA_KIND, (byte) Math.floorMod(kind, KINDS));
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win when goals compete for the same controls, so floating, trading,
        // fleeing and panic all override drifting home, strolling and looking around.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new TradeWithPlayerGoal(this));
        // Flees once a hound is within 8 blocks, walking at 0.45 and sprinting at 0.5 when it is
        // close.
        this.goalSelector.addGoal(1, new AvoidEntityGoal<>(this, EmberHound.class, 8.0F, 0.45, 0.5));
        this.goalSelector.addGoal(1, new AvoidEntityGoal<>(this, AshWraith.class, 8.0F, 0.45, 0.5));
        this.goalSelector.addGoal(1, new PanicGoal(this, 0.5));
        this.goalSelector.addGoal(1, new LookAtTradingPlayerGoal(this));
        // Pulls the mob back inside the radius set by setHome when it has strayed.
        this.goalSelector.addGoal(4, new MoveTowardsRestrictionGoal(this, 0.35));
        this.goalSelector.addGoal(8, new WaterAvoidingRandomStrollGoal(this, 0.3));
        this.goalSelector.addGoal(9, new InteractGoal(this, Player.class, 3.0F, 1.0F));
        this.goalSelector.addGoal(10, new LookAtPlayerGoal(this, Mob.class, 8.0F));
    }

    /** 设落脚处，并把活动范围限制在其周围 14 格内。 */
    public void setHome(BlockPos home) {
        this.home = home;
        // The restriction is what MoveTowardsRestrictionGoal steers toward; home is kept
        // separately so it can be written by addAdditionalSaveData.
        this.setHomeTo(home, 14);
    }

    @Override
    @Nullable
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob mate) {
        // Returning null means breeding never yields a child.
        return null;
    }

    @Override
    public boolean showProgressBar() {
        return false;
    }

    // -------------------------------------------------------------------------
    // 交互：主手交谈计入统计；货单为空时不打开交易界面
    // -------------------------------------------------------------------------

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Dead, already-trading or baby souls fall back to the default villager handling, so a
        // second player cannot take over an open trade.
        if (!this.isAlive() || this.isTrading() || this.isBaby()) {
            return super.mobInteract(player, hand);
        }
        // Only the main-hand call counts, so a single click that is offered to both hands adds one
        // to the statistic.
        if (hand == InteractionHand.MAIN_HAND) {
            player.awardStat(Stats.TALKED_TO_VILLAGER);
        }
        if (!this.level().isClientSide()) {
            // With no offers the click is consumed but no screen opens.
            if (this.getOffers().isEmpty()) {
                return InteractionResult.CONSUME;
            }
            this.setTradingPlayer(player);
            // The level shown on the screen is fixed at 1.
            this.openTradingScreen(player, this.getDisplayName(), 1);
        }
        // The client reports success without opening anything; the screen only comes from the
        // server branch above.
        return InteractionResult.SUCCESS;
    }

    // -------------------------------------------------------------------------
    // 交易货单
    // -------------------------------------------------------------------------

    /** 收购：交出货物换奥波。 */
    private static MerchantOffer buy(ItemCost cost, int count, int maxUses) {
        // Each offer grants 2 trader XP with a 0.05 price multiplier. For example, buy(8 bones, 1,
        // 16) pays one obol for eight bones, up to 16 times per restock.
        return new MerchantOffer(cost, new ItemStack(UnderworldLife.OBOL.get(), count), maxUses, 2, 0.05F);
    }

    /** 售货：用奥波买。 */
    private static MerchantOffer sell(int obols, ItemStack result, int maxUses) {
        return new MerchantOffer(new ItemCost(UnderworldLife.OBOL.get(), obols), result, maxUses, 2, 0.05F);
    }

    /** 售货：奥波之外另要一物。 */
    private static MerchantOffer sell(int obols, ItemCost other, ItemStack result, int maxUses) {
        // Used for enchanted books, which cost obols plus one plain book, e.g. 12 obols and a book
        // for Fire Protection III.
        return new MerchantOffer(new ItemCost(UnderworldLife.OBOL.get(), obols), Optional.of(other), result, maxUses, 2, 0.05F);
    }

    @Override
    protected void updateTrades(ServerLevel level) {
        // Offers are appended in order, so the four buy offers always appear at the top of the
        // trade list.
        MerchantOffers offers = this.getOffers();
        // 收购在前，各货色相同。
        offers.add(buy(new ItemCost(Items.BONE, 8), 1, 16));
        offers.add(buy(new ItemCost(UnderworldLife.WRAITH_ASH.get(), 3), 1, 16));
        offers.add(buy(new ItemCost(UnderworldLife.CINDER_HEART.get(), 1), 2, 12));
        offers.add(buy(new ItemCost(UnderworldLife.CINDER_SHELL.get(), 4), 1, 16));
        // 售货按货色分。
        switch (this.kind()) {
            case 1 -> {
                offers.add(sell(2, new ItemStack(Items.SOUL_LANTERN, 3), 12));
                offers.add(sell(1, new ItemStack(Items.SOUL_TORCH, 8), 16));
                offers.add(sell(6, PotionContents.createItemStack(Items.POTION, Potions.LONG_FIRE_RESISTANCE), 6));
                offers.add(sell(4, new ItemStack(Items.MAGMA_CREAM, 2), 8));
                ItemStack fire = this.book(Enchantments.FIRE_PROTECTION, 3);
                // If the enchantment cannot be found, book() returns an empty stack and this offer
                // is skipped rather than listed with no result.
                if (!fire.isEmpty()) {
                    offers.add(sell(12, new ItemCost(Items.BOOK), fire, 3));
                }
                offers.add(sell(8, new ItemStack(Underworld.GUIDING_EMBER.get()), 2));
            }
            case 2 -> {
                offers.add(sell(3, new ItemStack(Items.GOLD_INGOT, 2), 12));
                offers.add(sell(4, new ItemStack(Items.QUARTZ, 8), 12));
                offers.add(sell(5, new ItemStack(Items.GHAST_TEAR), 6));
                offers.add(sell(6, new ItemStack(Items.BLAZE_ROD, 2), 8));
                offers.add(sell(16, new ItemStack(Items.NETHERITE_SCRAP), 3));
                ItemStack feather = this.book(Enchantments.FEATHER_FALLING, 3);
                if (!feather.isEmpty()) {
                    offers.add(sell(10, new ItemCost(Items.BOOK), feather, 3));
                }
            }
            // Covers kind 0, the only value left after kind() normalisation.
            default -> {
                offers.add(sell(2, new ItemStack(UnderworldLife.POMEGRANATE.get(), 3), 16));
                offers.add(sell(1, new ItemStack(UnderworldLife.ASPHODEL.get(), 4), 16));
                offers.add(sell(2, new ItemStack(UnderworldLife.ROASTED_CINDER_BEETLE.get(), 3), 16));
                offers.add(sell(3, new ItemStack(Items.CRIMSON_FUNGUS, 2), 8));
                offers.add(sell(4, new ItemStack(Items.NETHER_WART, 4), 8));
                offers.add(sell(6, PotionContents.createItemStack(Items.POTION, Potions.LONG_FIRE_RESISTANCE), 6));
            }
        }
    }

    /** 一页附魔书；注册表取不到时给空物，货单便只少一条。 */
    private ItemStack book(ResourceKey<Enchantment> key, int level) {
        // lookupOrThrow fails only if the enchantment registry itself is absent; a missing key
        // just yields an empty Optional.
        return this.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(key)
                .map(entry -> EnchantmentHelper.createBook(new EnchantmentInstance(entry, level)))
                .orElse(ItemStack.EMPTY);
    }

    @Override
    protected void rewardTradeXp(MerchantOffer offer) {
        // Orbs are only spawned on the server, and only for offers flagged to reward experience.
        if (offer.shouldRewardExp() && this.level() instanceof ServerLevel serverLevel) {
            // nextInt(3) gives 0..2, so each such trade drops 2 to 4 experience, half a block
            // above the feet.
            int amount = 2 + this.random.nextInt(3);
            serverLevel.addFreshEntity(new ExperienceOrb(serverLevel, this.getX(), this.getY() + 0.5, this.getZ(), amount));
        }
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // 不在交易时，每 2400 刻（按实体 id 错开）补满货单。
        if (!this.isTrading() && level.getGameTime() % 2400L == this.getId() % 2400L) {
            this.getOffers().forEach(MerchantOffer::resetUses);
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // 客户端偶尔飘出魂火粒子。
        if (this.level().isClientSide() && this.random.nextInt(8) == 0) {
            this.level().addParticle(ParticleTypes.SOUL,
                    this.getRandomX(0.5), this.getY() + this.random.nextDouble() * 0.6, this.getRandomZ(0.5),
                    0.0, 0.02, 0.0);
        }
    }

    // -------------------------------------------------------------------------
    // 生成：货色随机；未设落脚处时以出生点为家
    // -------------------------------------------------------------------------

    @Override
    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        EntitySpawnReason spawnType,
                                        @Nullable SpawnGroupData groupData) {
        // Rerolled on every spawn finalisation, giving each kind an equal one-in-three chance.
        this.setKind(this.random.nextInt(KINDS));
        // A home set before finalisation is kept; otherwise the spawn block becomes home and the
        // 14-block limit applies there.
        if (this.home == null) {
            this.setHome(this.blockPosition());
        }
        return super.finalizeSpawn(level, difficulty, spawnType, groupData);
    }

    // -------------------------------------------------------------------------
    // NBT：货色与落脚处随亡魂同去同归
    // -------------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        // The tag is filled here and handed to Nbt.write in the finally block, so it is written
        // even if the super call throws.
        CompoundTag root = new CompoundTag();
        try {
            super.addAdditionalSaveData(output);
            // Stored as a byte through kind(), so the saved value is always 0..2.
            root.putByte("Kind", (byte) this.kind());
            if (this.home != null) {
                // Skipped when home is null, so readAdditionalSaveData finds no Home entry and
                // leaves home as it was.
                root.put("Home", Nbt.pos(this.home));
            }
        } finally {
            Nbt.write(output, root);
        }
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        // The custom tag is obtained before the inherited fields are read.
        CompoundTag root = Nbt.read(input);
        super.readAdditionalSaveData(input);
        // Missing Kind data falls back to stock 0, and setKind folds any out-of-range byte into
        // 0..2.
        this.setKind(root.getByteOr("Kind", (byte) 0));
        // Going through setHome restores both the field and the 14-block restriction in one step.
        root.read("Home", BlockPos.CODEC).ifPresent(this::setHome);
    }

    // -------------------------------------------------------------------------
    // 元信息：远离玩家也不消失；免疫火焰；音效
    // -------------------------------------------------------------------------

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        // The soul is never despawned for being far from every player, so a restocking trader
        // stays put.
        return false;
    }

    @Override
    public boolean fireImmune() {
        return true;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        // Uses the trade sound as the ambient sound while a player is trading.
        return this.isTrading() ? UnderworldLife.LOST_SOUL_TRADE.get() : UnderworldLife.LOST_SOUL_AMBIENT.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return UnderworldLife.LOST_SOUL_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return UnderworldLife.LOST_SOUL_DEATH.get();
    }

    @Override
    public SoundEvent getNotifyTradeSound() {
        return UnderworldLife.LOST_SOUL_TRADE.get();
    }

    @Override
    protected SoundEvent getTradeUpdatedSound(boolean isYesBuy) {
        // An accepted offer plays the trade sound; anything else plays the ambient one.
        return isYesBuy ? UnderworldLife.LOST_SOUL_TRADE.get() : UnderworldLife.LOST_SOUL_AMBIENT.get();
    }

    @Override
    public float getVoicePitch() {
        // Pitch varies from 0.9 up to 1.1 on each call.
        return 0.9F + this.random.nextFloat() * 0.2F;
    }
}
