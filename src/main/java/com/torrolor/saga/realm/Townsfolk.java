/*
 * A town NPC built on the vanilla merchant base. Synced bytes hold its role, look variant, seating
 * and house dye colour, while the town id, packed names and home position stay on the server and
 * are saved to a compound tag. setup rolls the look, names and gear from a seed, and tick holds
 * seated folk in place and every 100 ticks resets how far each may wander from home. Per-player
 * standing with the town, kept in RealmData, decides whether a person will talk and whether guards
 * attack, and it drops when a player hurts or kills someone. Trades come from Market when a player
 * interacts and are recomputed after each completed trade.
 */
package com.torrolor.saga.realm;

import com.torrolor.saga.compat.Nbt;
import com.torrolor.saga.quest.QuestServer;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.InteractGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.LookAtTradingPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.TradeWithPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** The people who live in a town. Each has a role, remembers where home is,
 *  talks and trades with players, and keeps track of their standing. */
public class Townsfolk extends AbstractVillager {
    /** All roles. Stored by ordinal, so add new roles at the end only. */
    public enum Role {
        /**
         * Each pair gives the male and female look counts. Look indexes below the male count are
         * male and the rest are female, so TAILOR(0, 2) has two looks and both are female.
         * finalizeSpawn excludes the last two constants, so KING and QUEEN must stay at the end.
         */
        PEASANT(4, 4), FARMER(2, 1), BAKER(1, 1), BUTCHER(1, 0), SMITH(2, 0),
        ARMORER(1, 0), FLETCHER(1, 0), TAILOR(0, 2), MERCHANT(1, 1),
        INNKEEPER(1, 1), CHANGER(1, 0), STABLEMASTER(1, 0), PRIEST(1, 0), GUARD(3, 0),
        NOBLE(2, 2),
        KING(1, 0), QUEEN(0, 1);

        /**
         * female() compares the look index against males, so males also marks where the female
         * looks begin.
         */
        public final int males, females;

        Role(int males, int females) {
            this.males = males;
            this.females = females;
        }

        /**
         * The lowercase id goes into translation keys for titles and speech lines: SMITH becomes
         * "smith". Locale.ROOT keeps the case mapping the same whatever the default locale is.
         */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** How many look variants exist. */
        public int looks() {
            // PEASANT has 8 looks and KING has 1. Callers still wrap this in Math.max(1, …) before
            // using it as a modulus.
            return males + females;
        }
    }

    /**
     * Holds the Role ordinal as a byte. role() reads it back with floorMod, so a stray value wraps
     * instead of throwing.
     */
    private static final EntityDataAccessor<Byte> ROLE =
            SynchedEntityData.defineId(Townsfolk.class, EntityDataSerializers.BYTE);
    /**
     * Holds the raw look index. look() reduces it modulo the current role's look count.
     */
    private static final EntityDataAccessor<Byte> LOOK =
            SynchedEntityData.defineId(Townsfolk.class, EntityDataSerializers.BYTE);
    /**
     * Read on both client and server by the goals, tick, gravity and push checks.
     */
    private static final EntityDataAccessor<Boolean> SEATED =
            SynchedEntityData.defineId(Townsfolk.class, EntityDataSerializers.BOOLEAN);
    /** Dye colour of this person's house, for heraldry. */
    private static final EntityDataAccessor<Byte> COLOUR =
            SynchedEntityData.defineId(Townsfolk.class, EntityDataSerializers.BYTE);

    /** Entity event: the person just spoke, animate it. */
    private static final byte EVENT_SPEAK = 82;
    /**
     * Length of the speaking animation in ticks. It is also the divisor in speaking().
     */
    public static final int SPEAK_TICKS = 40;

    /** Origin settlement this person was made in. */
    private long town;
    /** Packed names, see {@link RealmNames}. */
    private long names;
    /**
     * Stays null until setup runs or a saved Home tag is read. Seating and wander refresh both
     * skip while it is null.
     */
    @Nullable
    private BlockPos home;

    /** Ticks left animating the current line. */
    private int speakAnim;
    /** Cooldown on the guard's challenge so they don't nag every tick. */
    private int haltCooldown;

    public Townsfolk(EntityType<? extends Townsfolk> type, Level level) {
        super(type, level);
    }

    /**
     * Base stats for every role. setup raises max health for guards afterwards.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return AbstractVillager.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.5)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(Attributes.FOLLOW_RANGE, 24.0);
    }

    /**
     * These defaults (PEASANT, look 0, red) apply until setup or loading overwrites them.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ROLE, (byte) 0);
        builder.define(LOOK, (byte) 0);
        builder.define(SEATED, false);
        builder.define(COLOUR, (byte) DyeColor.RED.getId());
    }

    /**
     * floorMod maps any byte into range. A stored -1 gives floorMod(-1, 17) = 16, which is QUEEN.
     */
    public Role role() {
        Role[] roles = Role.values();
        return roles[Math.floorMod(entityData.get(ROLE), roles.length)];
    }

    public int look() {
        // A look left over from another role still lands in range. Look 5 on FARMER, which has 3
        // looks, gives 2.
        return Math.floorMod(entityData.get(LOOK), Math.max(1, role().looks()));
    }

    public boolean female() {
        // For FARMER(2, 1), looks 0 and 1 are male and look 2 is female.
        return look() >= role().males;
    }

    public boolean seated() {
        return entityData.get(SEATED);
    }

    public DyeColor colour() {
        // Converts the stored dye id back to a DyeColor.
        return DyeColor.byId(entityData.get(COLOUR));
    }

    public long townId() {
        return town;
    }

    /** 0..1 envelope while talking. */
    public float speaking(float partial) {
        // speakAnim counts down from SPEAK_TICKS, so progress t = (40 - speakAnim + partial) / 40.
        // A half sine wave then rises and falls. With speakAnim 20 and partial 0, t is 0.5 and the
        // result is sin(π/2) = 1. Once the counter reaches 0 the result is 0.
        float t = speakAnim <= 0 ? 0 : (SPEAK_TICKS - speakAnim + partial) / SPEAK_TICKS;
        return t <= 0 ? 0 : Mth.sin(Mth.clamp(t, 0, 1) * Mth.PI);
    }

    /** Create a person. Cosmetic roll and name are derived from the seed, so the
     *  same person always reads the same. */
    void setup(Role role, long seed, long townId, boolean actualKing, BlockPos origin,
               boolean seat, DyeColor colour) {
        // The ordinal fits in a byte because there are only 17 roles.
        entityData.set(ROLE, (byte) role.ordinal());
        // Uses the seed's bits from bit 5 upward. The unsigned shift keeps the value non-negative.
        // Seed 96 gives 3, which is a male PEASANT look.
        entityData.set(LOOK, (byte) Math.floorMod(seed >>> 5, Math.max(1, role.looks())));
        entityData.set(SEATED, seat);
        entityData.set(COLOUR, (byte) colour.getId());
        this.town = townId;
        // The town id is decoded as a packed block position. Its x and z, hashed together with the
        // seed, choose the name parts, so the same town and seed always give the same name.
        BlockPos t = BlockPos.of(townId);
        this.names = RealmNames.pack(RealmNames.pick(RWriter.hash(t.getX(), t.getZ(), seed)), actualKing);
        this.home = origin;
        // This must follow the ROLE set above, because dress reads role().
        dress(seed, actualKing);
        // Keeps the person from despawning.
        setPersistenceRequired();
        /* Guards are tougher than other folk, more so in a kingdom. */
        if (role == Role.GUARD) {
            // Raising the base max health alone would leave current health at the old 20, so
            // health is then set to the new maximum.
            var hp = getAttribute(Attributes.MAX_HEALTH);
            if (hp != null) {
                hp.setBaseValue(actualKing ? 36.0 : 28.0);
            }
            setHealth(getMaxHealth());
        }
    }

    /** Give the person already-rolled names. */
    void name(int[] parts, boolean actualKing) {
        // Replaces the packed names with parts chosen elsewhere and repacks the kingdom flag with
        // them.
        this.names = RealmNames.pack(parts, actualKing);
    }

    private void dress(long seed, boolean actualKing) {
        // Roles without a case (PEASANT, MERCHANT, NOBLE) get an empty main hand.
        ItemStack main = switch (role()) {
            case FARMER -> new ItemStack(Items.IRON_HOE);
            case BAKER -> new ItemStack(Items.BREAD);
            case BUTCHER -> new ItemStack(Items.IRON_AXE);
            case SMITH, ARMORER -> new ItemStack(Items.IRON_INGOT);
            case FLETCHER -> new ItemStack(Items.BOW);
            case TAILOR -> new ItemStack(Items.SHEARS);
            case INNKEEPER -> new ItemStack(Realm.CIDER.get());
            case CHANGER -> new ItemStack(Items.GOLD_NUGGET);
            case STABLEMASTER -> new ItemStack(Items.LEAD);
            case PRIEST -> new ItemStack(Items.BOOK);
            // Seed bits 3 and 4 both zero give a crossbow, which is one seed in four. The rest get
            // a sword.
            case GUARD -> new ItemStack((seed >>> 3 & 3) == 0 ? Items.CROSSBOW : Items.IRON_SWORD);
            case KING -> new ItemStack(Items.BLAZE_ROD);
            case QUEEN -> new ItemStack(Items.POPPY);
            default -> ItemStack.EMPTY;
        };
        setItemSlot(EquipmentSlot.MAINHAND, main);
        if (role() == Role.GUARD) {
            /* Kingdom guards wear the full set, with a shield beside a sword;
             * others get lighter armour. */
            if (actualKing) {
                setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
                setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.CHAINMAIL_CHESTPLATE));
                setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.IRON_BOOTS));
                // Only sword guards get a shield, so crossbow guards keep the off hand empty.
                if (main.is(Items.IRON_SWORD)) {
                    setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
                }
            } else {
                setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.CHAINMAIL_HELMET));
                setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.LEATHER_CHESTPLATE));
            }
        }
        /* People never drop their things. */
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Covers armour and off hand too, so nothing the person wears or holds is ever
            // dropped.
            setDropChance(slot, 0F);
        }
    }

    /** Spawning one from a spawn egg or command makes a default person. */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        // Only eggs and commands run setup here. Other spawn reasons keep whatever defaults or
        // prior setup the entity has. The town id becomes the entity's own block position and home
        // becomes the spawn point.
        if (reason == EntitySpawnReason.SPAWN_ITEM_USE || reason == EntitySpawnReason.COMMAND) {
            /* Any role but king or queen. */
            Role[] all = Role.values();
            // nextInt(length - 2) picks from the first 15 constants, which leaves out KING and
            // QUEEN.
            setup(all[random.nextInt(all.length - 2)], random.nextLong(),
                    blockPosition().asLong(), false, blockPosition(), false, DyeColor.RED);
        }
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    /**
     * A lower number means higher priority. Most movement goals also check seated(), so seated
     * folk stay put even while their goals run.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new TradeWithPlayerGoal(this));
        goalSelector.addGoal(1, new LookAtTradingPlayerGoal(this));
        /* Guards fight instead of fleeing. */
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 0.75, true) {
            @Override
            public boolean canUse() {
                return role() == Role.GUARD && !seated() && super.canUse();
            }
        });
        // Every non-guard flees when hurt unless seated.
        goalSelector.addGoal(3, new PanicGoal(this, 0.65) {
            @Override
            public boolean canUse() {
                /* Guards never panic. */
                return role() != Role.GUARD && !seated() && super.canUse();
            }
        });
        // Pulls the person back inside the home radius that tick sets through setHomeTo.
        goalSelector.addGoal(4, new MoveTowardsRestrictionGoal(this, 0.5) {
            @Override
            public boolean canUse() {
                return !seated() && super.canUse();
            }
        });
        // While a player is trading, the person does not wander off.
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.42, 0.004F) {
            @Override
            public boolean canUse() {
                return !seated() && !isTrading() && super.canUse();
            }
        });
        // Glances at players within 3 blocks.
        goalSelector.addGoal(8, new InteractGoal(this, Player.class, 3, 1));
        // Watches players within 8 blocks.
        goalSelector.addGoal(9, new LookAtPlayerGoal(this, Player.class, 8));
        goalSelector.addGoal(10, new RandomLookAroundGoal(this));

        /* Guards strike back at attackers and hunt monsters other than creepers. */
        targetSelector.addGoal(1, new HurtByTargetGoal(this) {
            @Override
            public boolean canUse() {
                return role() == Role.GUARD && super.canUse();
            }
        });
        // Requires line of sight. Creepers are excluded by the predicate.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Monster.class, 10, true, false,
                (e, l) -> !(e instanceof Creeper)) {
            @Override
            public boolean canUse() {
                return role() == Role.GUARD && super.canUse();
            }
        });
        /* A guard turns on a player the town hates. */
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<Player>(this, Player.class, 10, true, false,
                (player, l) -> hated(player)) {
            // Uses the same guard-only gate. The hated predicate re-reads standing each time a
            // target is searched for.
            @Override
            public boolean canUse() {
                return role() == Role.GUARD && super.canUse();
            }
        });
    }

    /** Does this survival player stand low enough with this town that its
     *  guards turn on them? */
    private boolean hated(LivingEntity entity) {
        // Non-players, creative players, spectators and the client side are never hated.
        if (!(entity instanceof Player player) || player.isCreative() || player.isSpectator()
                || !(level() instanceof ServerLevel server)) {
            return false;
        }
        // The -50 threshold matches the point at which hurtServer sends the hated message.
        return RealmData.get(server.getServer()).rep(town, player.getUUID()) <= -50;
    }

    @Override
    public void tick() {
        // The base tick runs first, so the countdowns and seating below act on its results.
        super.tick();
        // Both counters stop at zero and do not go negative.
        if (speakAnim > 0) speakAnim--;
        if (haltCooldown > 0) haltCooldown--;
        /* Seated folk are held in place at home, the head turning at most
         * 60 degrees from the body. */
        if (seated()) {
            // Zero velocity and a stopped path keep the person from drifting. isNoGravity stops
            // falling as well.
            setDeltaMovement(0, 0, 0);
            getNavigation().stop();
            // Fixing both body yaw values stops the body from turning between frames.
            yBodyRot = getYRot();
            yBodyRotO = getYRot();
            // The head offset is wrapped and then clamped. With body yaw 0 and head yaw 90, the
            // head ends at 60.
            yHeadRot = getYRot() + Mth.clamp(Mth.wrapDegrees(yHeadRot - getYRot()), -60, 60);
            // Only the server moves the person back, and only when they are more than 0.2 blocks
            // (0.04 squared) from the block centre.
            if (home != null && !level().isClientSide()
                    && distanceToSqr(home.getX() + 0.5, home.getY(), home.getZ() + 0.5) > 0.04) {
                setPos(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
            }
        }
        /* Every 100 ticks, refresh how far from home a person may wander. */
        if (!level().isClientSide() && tickCount % 100 == 0 && home != null && !seated()) {
            /* Everyone but guards stays close at night; by day peasants and
             * nobles roam widest, then guards, then farmers, and the rest keep near. */
            boolean night = !level().isBrightOutside();
            Role r = role();
            // The conditions are checked in this order. A farmer at night gets 4, a guard always
            // gets 14, a peasant by day gets 22, and a baker by day gets 5.
            int wander = night && r != Role.GUARD ? 4
                    : r == Role.GUARD ? 14
                    : r == Role.PEASANT || r == Role.NOBLE ? 22
                    : r == Role.FARMER ? 12
                    : 5;
            // Resets the restriction radius that MoveTowardsRestrictionGoal enforces.
            setHomeTo(home, wander);
        }
    }

    @Override
    public boolean isNoGravity() {
        /* Seated folk don't fall. */
        return seated() || super.isNoGravity();
    }

    @Override
    public boolean isPushable() {
        // Seated folk cannot be shoved off their seat.
        return !seated() && super.isPushable();
    }

    @Override
    public boolean removeWhenFarAway(double d) {
        // Distance never despawns a person, in line with setPersistenceRequired.
        return false;
    }

    @Override
    public void handleEntityEvent(byte event) {
        // say() broadcasts EVENT_SPEAK. Each client then restarts the animation countdown, and
        // other events still reach the base class.
        if (event == EVENT_SPEAK) {
            speakAnim = SPEAK_TICKS;
        } else {
            super.handleEntityEvent(event);
        }
    }

    /** What this person is called: the role title, or for kings and queens
     *  their own name. */
    public MutableComponent title() {
        // parts[2] is the king's name and parts[3] is the queen's. Other roles use a key such as
        // "aoso.realm.role.smith.m", shown in yellow for guards and nobles.
        int[] parts = RealmNames.unpack(names);
        return switch (role()) {
            case KING -> Component.translatable("aoso.realm.king_title",
                    RealmNames.king(parts[2])).withStyle(ChatFormatting.GOLD);
            case QUEEN -> Component.translatable("aoso.realm.queen_title",
                    RealmNames.queen(parts[3])).withStyle(ChatFormatting.GOLD);
            default -> Component.translatable("aoso.realm.role." + role().id()
                    + (female() ? ".f" : ".m"))
                    .withStyle(role() == Role.GUARD || role() == Role.NOBLE
                            ? ChatFormatting.YELLOW : ChatFormatting.WHITE);
        };
    }

    /** This person's town by name. */
    public MutableComponent townName() {
        // Name parts 0 and 1 together make the place name.
        int[] parts = RealmNames.unpack(names);
        return RealmNames.place(parts[0], parts[1]);
    }

    /** Speak a line to a player: chat quote and speaking animation. */
    void say(Player player, String key) {
        // Only this player gets the chat line, but the animation event goes to every client
        // tracking the entity.
        player.sendSystemMessage(Component.translatable("aoso.realm.says",
                title(),
                Component.translatable(key).withStyle(ChatFormatting.WHITE)));
        level().broadcastEntityEvent(this, EVENT_SPEAK);
    }

    /** Pick one of several variant lines for a key at random. */
    private String line(String key) {
        // A count of 0 is treated as 1. With a count of 3, a female baker might get
        // "aoso.realm.say.baker.f.2".
        int variants = RealmText.count(key);
        return "aoso.realm.say." + key + (female() ? ".f." : ".m.")
                + (1 + random.nextInt(Math.max(1, variants)));
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Ignoring the off hand means a single click gets a single response.
        if (hand != InteractionHand.MAIN_HAND || !isAlive()) {
            return InteractionResult.PASS;
        }
        // Someone already trading with another player consumes the click and does nothing.
        if (isTrading() && getTradingPlayer() != player) {
            return InteractionResult.SUCCESS;
        }
        // The client returns SUCCESS below without doing any work. All replies, standing checks
        // and trade setup happen on the server.
        if (!level().isClientSide() && level() instanceof ServerLevel server) {
            getLookControl().setLookAt(player);
            /* Bad standing ends the talk, except with guards. */
            int rep = RealmData.get(server.getServer()).rep(town, player.getUUID());
            Role role = role();
            // At -30 or below, everyone but guards refuses to talk. A guard still talks even when
            // standing is low enough for it to attack.
            if (rep <= -30 && role != Role.GUARD) {
                // Builds the refusal key with the speaker's sex, for example
                // "aoso.realm.say.refuse.f".
                say(player, "aoso.realm.say.refuse" + (female() ? ".f" : ".m"));
                player.sendSystemMessage(Component.translatable("aoso.realm.rep.bad", townName())
                        .withStyle(ChatFormatting.RED));
                return InteractionResult.SUCCESS;
            }
            // Traders speak first, then take fresh offers from Market. The trading screen opens
            // only when there is at least one offer.
            if (Market.trades(role)) {
                say(player, line(role.id()));
                offers = Market.offers(this, player);
                if (!offers.isEmpty()) {
                    setTradingPlayer(player);
                    openTradingScreen(player, Component.translatable("aoso.realm.trade.title",
                            title(), townName()), 0);
                }
            } else {
                say(player, line(role.id()));
            }
            /* Villager voice, pitched higher for women. */
            playSound(female() ? SoundEvents.VILLAGER_YES : SoundEvents.VILLAGER_AMBIENT, 0.5F,
                    female() ? 1.35F : 0.85F);
        }
        // The interaction is consumed on both sides.
        return InteractionResult.SUCCESS;
    }

    /* Offers come from the Market and are refreshed after each trade. */
    @Override
    public MerchantOffers getOffers() {
        // Created lazily, so the merchant base class never sees null.
        if (offers == null) {
            offers = new MerchantOffers();
        }
        return offers;
    }

    /**
     * Left empty so vanilla restocking never adds offers of its own.
     */
    @Override
    protected void updateTrades(ServerLevel level) {
        /* Offers are supplied by the Market instead. */
    }

    /**
     * There are no XP rewards, so no levels are shown either.
     */
    @Override
    protected void rewardTradeXp(MerchantOffer offer) {
        /* No trade XP. */
    }

    @Override
    public void notifyTrade(MerchantOffer offer) {
        // The base class records the trade first. Market then applies its own effects and the
        // offers are recomputed.
        super.notifyTrade(offer);
        if (getTradingPlayer() instanceof ServerPlayer player) {
            Market.traded(this, offer, player);
            /* Refresh the open window with the recomputed offers. */
            MerchantOffers fresh = Market.offers(this, player);
            // Offers are replaced in place only when the counts match. Otherwise the open window
            // keeps the offers it already has.
            if (fresh.size() == getOffers().size()) {
                for (int i = 0; i < fresh.size(); i++) {
                    getOffers().set(i, fresh.get(i));
                }
                // Sends level 0 and xp 0, with no progress bar and no restock, in line with
                // showProgressBar.
                player.sendMerchantOffers(player.containerMenu.containerId, getOffers(), 0, 0, false, false);
            }
        }
    }

    @Override
    public boolean showProgressBar() {
        // Hidden because trades never award XP or levels.
        return false;
    }

    @Override
    public SoundEvent getNotifyTradeSound() {
        return SoundEvents.VILLAGER_YES;
    }

    @Override
    protected SoundEvent getTradeUpdatedSound(boolean positive) {
        return positive ? SoundEvents.VILLAGER_YES : SoundEvents.VILLAGER_NO;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        /* Silence: they speak when spoken to. */
        return null;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        // Guards sound like players when hurt, and everyone else sounds like a villager.
        return role() == Role.GUARD ? SoundEvents.PLAYER_HURT : SoundEvents.VILLAGER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.VILLAGER_DEATH;
    }

    /** Make the player a friend of this person's town, once per town. In a
     *  kingdom the king also hands over the house banner and three gold crowns. */
    void offerHonour(Player player) {
        // Runs only on the server, because standing and friends are server data.
        if (!(level() instanceof ServerLevel server)) return;
        RealmData data = RealmData.get(server.getServer());
        // A UUID already in the friends set makes add return false, so the honour happens once per
        // town per player. The data is marked dirty only when it changes.
        if (!data.town(town).friends.add(player.getUUID())) return;
        data.setDirty();
        // Raises a quest flag so quest progress can react to the friendship.
        QuestServer.flag(player, "realm.friend");
        int[] parts = RealmNames.unpack(names);
        // Whether the town is a kingdom comes from the packed names, not from this person's role,
        // so any resident of a kingdom passes on the king's words and gifts.
        if (RealmNames.kingdom(names)) {
            player.sendSystemMessage(Component.translatable("aoso.realm.says",
                    Component.translatable("aoso.realm.king_title",
                            RealmNames.king(parts[2])).withStyle(ChatFormatting.GOLD),
                    Component.translatable("aoso.realm.say.king.m.honor")
                            .withStyle(ChatFormatting.WHITE)));
            ItemStack banner = new ItemStack(RPal.bannerOf(colour()).asItem());
            // If the inventory cannot take the banner, it is dropped at the player instead.
            if (!player.getInventory().add(banner)) {
                player.drop(banner, false, Prediction.SERVER_ONLY);
            }
            // Three crowns, with the same fallback of dropping them when the inventory is full.
            ItemStack crowns = new ItemStack(Realm.GOLD_CROWN.get(), 3);
            if (!player.getInventory().add(crowns)) {
                player.drop(crowns, false, Prediction.SERVER_ONLY);
            }
        }
        player.sendSystemMessage(Component.translatable("aoso.realm.rep.friend", townName())
                .withStyle(ChatFormatting.GOLD));
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Standing changes only when damage actually landed. Creative players are exempt.
        boolean hit = super.hurtServer(level, source, amount);
        if (hit && !level().isClientSide()
                && source.getEntity() instanceof Player player && !player.isCreative()
                && level() instanceof ServerLevel server) {
            RealmData data = RealmData.get(server.getServer());
            // Standing is read before the change so the checks below can spot a threshold being
            // crossed.
            int before = data.rep(town, player.getUUID());
            // Each hit costs 12. Going from -25 to -37 crosses -30 and sends the bad message, and
            // going from -45 to -57 crosses -50 and sends the hated message instead.
            int now = data.addRep(town, player.getUUID(), -12);
            /* Idle guards within 32 blocks turn on the attacker. */
            for (Townsfolk guard : server.getEntitiesOfClass(Townsfolk.class,
                    getBoundingBox().inflate(32), t -> t.role() == Role.GUARD && t.isAlive())) {
                // Only guards without a target are redirected. The 200-tick cooldown (10 seconds)
                // limits how often each one shouts.
                if (guard.getTarget() == null) {
                    guard.setTarget(player);
                    if (guard.haltCooldown <= 0) {
                        guard.say(player, "aoso.realm.say.guard.m.halt");
                        guard.haltCooldown = 200;
                    }
                }
            }
            // The -50 check comes first, so a single hit that crosses both thresholds sends only
            // the hated message.
            if (now <= -50 && before > -50) {
                player.sendSystemMessage(Component.translatable("aoso.realm.rep.hated",
                        townName()).withStyle(ChatFormatting.DARK_RED));
            } else if (now <= -30 && before > -30) {
                player.sendSystemMessage(Component.translatable("aoso.realm.rep.bad", townName())
                        .withStyle(ChatFormatting.RED));
            }
        }
        return hit;
    }

    @Override
    public void die(DamageSource source) {
        /* A killing blow by a player costs standing with the town. */
        if (!level().isClientSide() && source.getEntity() instanceof Player player
                && level() instanceof ServerLevel server) {
            // A killing blow from a player costs 40 standing. The base death logic runs
            // afterwards.
            RealmData.get(server.getServer()).addRep(town, player.getUUID(), -40);
        }
        super.die(source);
    }

    @Nullable
    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        // No offspring, so these people never breed.
        return null;
    }

    public boolean canBreed() {
        return false;
    }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        // The tag is written to output in the finally block, so it is written even if the base
        // save throws. Home is left out when it is null.
        CompoundTag tag = new CompoundTag();
        try {
            super.addAdditionalSaveData(output);
            tag.putByte("Role", entityData.get(ROLE));
            tag.putByte("Look", entityData.get(LOOK));
            tag.putBoolean("Seated", seated());
            tag.putByte("Colour", entityData.get(COLOUR));
            tag.putLong("Town", town);
            tag.putLong("Names", names);
            if (home != null) tag.putLong("Home", home.asLong());
        } finally {
            Nbt.write(output, tag);
        }
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        // The whole tag is read before the base class loads. Missing keys give PEASANT, look 0,
        // town 0 and names 0.
        CompoundTag tag = Nbt.read(input);
        super.readAdditionalSaveData(input);
        entityData.set(ROLE, tag.getByteOr("Role", (byte) 0));
        entityData.set(LOOK, tag.getByteOr("Look", (byte) 0));
        entityData.set(SEATED, tag.getBooleanOr("Seated", false));
        // Saves without Colour keep the red default from defineSynchedData.
        if (tag.contains("Colour")) entityData.set(COLOUR, tag.getByteOr("Colour", (byte) 0));
        this.town = tag.getLongOr("Town", 0L);
        this.names = tag.getLongOr("Names", 0L);
        if (tag.contains("Home")) {
            this.home = BlockPos.of(tag.getLongOr("Home", 0L));
            // Radius 8 applies until tick's next 100-tick refresh sets the radius for the role.
            setHomeTo(home, 8);
        }
    }
}
