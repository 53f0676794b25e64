/*
 * Registers the realm content under the aoso namespace: a structure type and piece type on their
 * own deferred registers, the townsfolk entity and its spawn egg, three coins, two drinks, a horse
 * deed and a creative tab. Every item goes through item(), which registers it with the shared item
 * register and appends it to TAB, so the tab shows items in declaration order. init must be given
 * the mod event bus to attach the two structure registers. The entity, item and tab registers
 * belong to other classes. attributes answers the attribute creation event for townsfolk.
 */
package com.torrolor.saga.realm;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.compat.Dmg;
import com.torrolor.saga.compat.Ids;
import com.torrolor.saga.compat.item.DeferredSpawnEggItem;
import com.torrolor.saga.item.Lore;
import com.torrolor.saga.registry.AosoCreativeTabs;
import com.torrolor.saga.registry.AosoEntities;
import com.torrolor.saga.registry.AosoItems;
import com.torrolor.saga.underworld.Underworld;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.animal.equine.Markings;
import net.minecraft.world.entity.animal.equine.Variant;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Realms: villages and kingdoms of the surface, their townsfolk, coins, drinks and horse deeds.
 *
 * <p>Coin comes in three tiers worth {@code 1 / 9 / 81}.</p>
 */
public final class Realm {

    private Realm() {}

    /**
     * Ordered list of every item registered through item(), read lazily by CREATIVE_TAB's
     * displayItems; anything added here also shows up in the tab.
     */
    public static final List<Supplier<? extends ItemLike>> TAB = new ArrayList<>();

    /**
     * Both registers only take effect once init(bus) has attached them.
     */
    public static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "aoso");
    public static final DeferredRegister<StructurePieceType> PIECES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "aoso");

    /**
     * The outer lambda is the registry supplier; the inner lambda is itself the StructureType,
     * whose single method hands back RealmStructure.CODEC.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<RealmStructure>> REALM_TYPE =
            STRUCTURE_TYPES.register("realm", () -> () -> RealmStructure.CODEC);
    /**
     * The cast picks the piece type that rebuilds a piece from its saved tag alone, through the
     * Piece constructor.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> REALM_PIECE =
            PIECES.register("realm", () -> (StructurePieceType.ContextlessType) RealmStructure.Piece::new);

    /**
     * Only keys: the structures are resolved at run time from the structure registry, and
     * RealmEvents.at skips any key that resolves to null.
     */
    public static final ResourceKey<Structure> VILLAGE =
            ResourceKey.create(Registries.STRUCTURE, Aoso.id("medieval_village"));
    public static final ResourceKey<Structure> KINGDOM =
            ResourceKey.create(Registries.STRUCTURE, Aoso.id("medieval_kingdom"));

    /**
     * A MISC-category mob 0.6 wide and 1.95 tall with eyes at 1.62; its attributes come from
     * attributes() below, which must be on the bus for spawning to work.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Townsfolk>> TOWNSFOLK =
            AosoEntities.ENTITIES.register("townsfolk", () -> EntityType.Builder.of(Townsfolk::new, MobCategory.MISC)
                    .sized(0.6f, 1.95f).eyeHeight(1.62f).clientTrackingRange(10)
                    .build(Ids.entity("townsfolk")));

    /**
     * The egg is given the deferred holder rather than the type, so the entity type is resolved
     * only when needed; the two hex values are the egg's colours.
     */
    public static final DeferredItem<DeferredSpawnEggItem> TOWNSFOLK_SPAWN_EGG =
            item("townsfolk_spawn_egg", () -> new DeferredSpawnEggItem(TOWNSFOLK, 0x8A5A32, 0xD8C08A, Ids.itemProps()));

    /**
     * Worth steps by nine per tier: 9 bits make a mark, 9 marks (81 bits) make a crown, so 2
     * crowns and 3 marks are 2×81 + 3×9 = 189 bits.
     */
    public static final DeferredItem<Item> COPPER_BIT =
            item("copper_bit", () -> new Coin(Ids.itemProps(), 1));
    public static final DeferredItem<Item> SILVER_MARK =
            item("silver_mark", () -> new Coin(Ids.itemProps(), 9));
    public static final DeferredItem<Item> GOLD_CROWN =
            item("gold_crown", () -> new Coin(Ids.itemProps().rarity(Rarity.UNCOMMON), 81));

    /** Two tavern drinks: cider grants speed, honey milk grants regeneration. */
    public static final DeferredItem<Item> CIDER = item("spiced_cider", () -> new Drink(Ids.itemProps()
            .stacksTo(16)
            .food(new FoodProperties.Builder().nutrition(4).saturationModifier(.5f).alwaysEdible().build(),
                    Consumables.defaultDrink()
                            .onConsume(new ApplyStatusEffectsConsumeEffect(
                                    new MobEffectInstance(MobEffects.SPEED, 900, 0), 1f))
                            .build())
            .usingConvertsTo(Items.GLASS_BOTTLE)));

    public static final DeferredItem<Item> HONEY_MILK = item("honey_milk", () -> new Drink(Ids.itemProps()
            .stacksTo(16)
            .food(new FoodProperties.Builder().nutrition(5).saturationModifier(.7f).alwaysEdible().build(),
                    Consumables.defaultDrink()
                            .onConsume(new ApplyStatusEffectsConsumeEffect(
                                    new MobEffectInstance(MobEffects.REGENERATION, 160, 0), 1f))
                            .build())
            .usingConvertsTo(Items.GLASS_BOTTLE)));

    /**
     * One deed per stack, since each use spawns a whole horse.
     */
    public static final DeferredItem<Item> HORSE_DEED =
            item("horse_deed", () -> new HorseDeed(Ids.itemProps().stacksTo(1).rarity(Rarity.UNCOMMON)));

    /**
     * Registers the item and records it in TAB in the same step, so no item made here can be
     * missed by the creative tab.
     */
    private static <I extends Item> DeferredItem<I> item(String name, Supplier<I> make) {
        DeferredItem<I> item = AosoItems.ITEMS.register(name, make);
        TAB.add(item);
        return item;
    }

    /**
     * Coin of a given worth.
     */
    public static class Coin extends Item {
        /**
         * Value in copper bits: 1, 9 or 81 for the three coins above.
         */
        final int worth;

        Coin(Properties props, int worth) {
            super(props);
            this.worth = worth;
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                    Consumer<Component> out, TooltipFlag flag) {
            // Tooltip lines come from Lore.add; coins and drinks pass false while the horse deed
            // passes true.
            Lore.add(stack, Dmg.list(out), false);
        }
    }

    /**
     * A tavern drink — quaffed, not munched, carried in a bottle when done.
     */
    public static class Drink extends Item {
        Drink(Properties props) {
            super(props);
        }

        @Override
        public ItemUseAnimation getUseAnimation(ItemStack stack) {
            // Makes holding use play the drinking animation instead of the default eating one.
            return ItemUseAnimation.DRINK;
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                    Consumer<Component> out, TooltipFlag flag) {
            Lore.add(stack, Dmg.list(out), false);
        }
    }

    /**
     * Spawns a tamed, saddled horse with a random variant and stats for the player.
     */
    public static class HorseDeed extends Item {
        HorseDeed(Properties props) {
            super(props);
        }

        @Override
        public InteractionResult useOn(UseOnContext ctx) {
            // On the client, or without a player, nothing is spawned; SUCCESS still lets the hand
            // swing while the server does the work.
            if (!(ctx.getLevel() instanceof ServerLevel level) || ctx.getPlayer() == null) {
                return InteractionResult.SUCCESS;
            }

            // The horse goes in the block next to the clicked face, not inside the clicked block.
            BlockPos spot = ctx.getClickedPos().relative(ctx.getClickedFace());
            Horse horse = EntityTypes.HORSE.create(level, EntitySpawnReason.EVENT);

            // Entity creation can return null, in which case the deed is kept and the use fails.
            if (horse == null) {
                return InteractionResult.FAIL;
            }

            // Centres the horse in the block (x + 0.5, z + 0.5) and turns it 180° from the
            // player's yaw, so it faces the player.
            horse.snapTo(spot.getX() + .5, spot.getY(), spot.getZ() + .5, ctx.getPlayer().getYRot() + 180f, 0f);

            Variant[] variants = Variant.values();
            Markings[] markings = Markings.values();

            // Every coat variant is equally likely: nextInt(n) picks an index from 0 to n − 1.
            horse.setComponent(DataComponents.HORSE_VARIANT, variants[level.getRandom().nextInt(variants.length)]);
            horse.setTamed(true);
            // setTamed alone does not give an owner; tameWithName ties the horse to the clicking
            // player.
            horse.tameWithName(ctx.getPlayer());

            // Clears any body armour and fits a saddle so the horse can be ridden at once.
            horse.setItemSlot(EquipmentSlot.BODY, ItemStack.EMPTY);
            horse.setItemSlot(EquipmentSlot.SADDLE, new ItemStack(Items.SADDLE));

            AttributeInstance speed = horse.getAttribute(Attributes.MOVEMENT_SPEED);

            if (speed != null) {
                // Base speed falls in 0.25 up to below 0.33; a roll of 0.5 gives 0.25 + 0.04 =
                // 0.29.
                speed.setBaseValue(.25 + level.getRandom().nextDouble() * .08);
            }

            AttributeInstance jump = horse.getAttribute(Attributes.JUMP_STRENGTH);

            if (jump != null) {
                // Jump strength falls in 0.6 up to below 0.85; a roll of 0.4 gives 0.6 + 0.1 =
                // 0.7.
                jump.setBaseValue(.6 + level.getRandom().nextDouble() * .25);
            }

            AttributeInstance health = horse.getAttribute(Attributes.MAX_HEALTH);

            if (health != null) {
                // nextInt(8) yields 0 to 7, so max health is a whole number from 22 to 29.
                health.setBaseValue(22 + level.getRandom().nextInt(8));
            }

            // Must follow the max-health change so the horse spawns at full health rather than at
            // its previous value.
            horse.setHealth(horse.getMaxHealth());
            // Keeps the horse from despawning like a wild mob.
            horse.setPersistenceRequired();

            level.addFreshEntity(horse);

            // A null player means every nearby player hears the sound, the user included.
            level.playSound(null, spot, SoundEvents.HORSE_AMBIENT, SoundSource.NEUTRAL, 1f, 1f);

            // Creative players keep the deed; everyone else spends one.
            if (!ctx.getPlayer().getAbilities().instabuild) {
                ctx.getItemInHand().shrink(1);
            }

            return markings.length == 0 ? InteractionResult.CONSUME : InteractionResult.CONSUME;
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                    Consumer<Component> out, TooltipFlag flag) {
            Lore.add(stack, Dmg.list(out), true);
        }
    }

    /**
     * Placed after the Underworld tab with the gold crown as icon; displayItems calls get() on
     * each TAB entry when the tab is built, so the items must be registered by then.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> CREATIVE_TAB =
            AosoCreativeTabs.TABS.register("realms", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.aoso.realms"))
                    .icon(() -> new ItemStack(GOLD_CROWN.get()))
                    .withTabsBefore(Underworld.CREATIVE_TAB.getKey())
                    .displayItems((params, out) -> TAB.forEach(entry -> out.accept(entry.get())))
                    .build());

    /**
     * Attaches only the structure type and piece registers; the others are attached elsewhere.
     */
    public static void init(IEventBus bus) {
        STRUCTURE_TYPES.register(bus);
        PIECES.register(bus);
    }

    /**
     * Gives townsfolk the attribute set from Townsfolk.createAttributes; without it the entity
     * type has no attributes.
     */
    public static void attributes(EntityAttributeCreationEvent event) {
        event.put(TOWNSFOLK.get(), Townsfolk.createAttributes().build());
    }
}
