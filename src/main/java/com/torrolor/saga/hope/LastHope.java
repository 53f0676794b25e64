/*
 * Declares the deferred registrations for the sword, its materials, the balance block and its
 * block entity, three entity types and a recipe serializer, all as static fields created when the
 * class loads. Items go through item(), which also adds each one to the arsenal tab. register()
 * attaches only the serializer register to the given bus and hooks the crafting and entity-join
 * listeners on NeoForge's game bus; the item, block, block entity and entity registers used here
 * belong to other classes and are not attached by this one.
 */
package com.torrolor.saga.hope;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.compat.Ids;
import com.torrolor.saga.compat.item.SimpleTier;
import com.torrolor.saga.compat.item.SwordItem;
import com.torrolor.saga.compat.item.Tier;
import com.torrolor.saga.registry.AosoBlocks;
import com.torrolor.saga.registry.AosoEntities;
import com.torrolor.saga.registry.AosoItems;
import com.torrolor.saga.registry.AosoWorld;
import com.torrolor.saga.underworld.life.LoreItem;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registrations for the Last Hope: its recipe serializer, the sword and its materials, the
 * balance block, and the rend, black hole and undying item entities.
 */
public final class LastHope {
    private LastHope() {}

    /** Class-load hook. */
    public static void init() {}

    /**
     * Uses the aoso namespace; register() must attach this to the mod bus, or the recipe
     * serializer is never registered.
     */
    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS = DeferredRegister.create(Registries.RECIPE_SERIALIZER, "aoso");

    /**
     * Hands back the serializer instance held by LastHopeRecipe rather than building a new one.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<LastHopeRecipe>> RECIPE =
            SERIALIZERS.register("last_hope", () -> LastHopeRecipe.SERIALIZER);

    /**
     * Registers the item and puts it in the arsenal tab in one step, so the sword and every
     * material defined here appear in that tab.
     */
    private static <I extends Item> DeferredItem<I> item(String name, Supplier<I> factory) {
        DeferredItem<I> item = AosoItems.ITEMS.register(name, factory);
        AosoItems.ARSENAL_TAB.add(item);
        return item;
    }

    /** Tier of the Last Hope sword; it has no repair ingredient. */
    public static final Tier TIER = new SimpleTier(
            BlockTags.INCORRECT_FOR_NETHERITE_TOOL, 100_000, 16.0F, 0.0F, 30, () -> null);

    /** Total entity reach of the sword; the modifier adds the difference to the base range of 3. */
    public static final double REACH = 20.0;

    /**
     * With the base interaction range of 3, the modifier adds 20 − 3 = 17 while held in the main
     * hand; the unbreakable component means the tier's large durability is never used up.
     */
    public static final DeferredItem<LastHopeSwordItem> SWORD = item("last_hope", () -> new LastHopeSwordItem(TIER,
            Ids.itemProps().rarity(Rarity.EPIC).fireResistant()
                    .component(DataComponents.UNBREAKABLE, Unit.INSTANCE)
                    .attributes(SwordItem.createAttributes(TIER, 999, -2.4F)
                            .withModifierAdded(Attributes.ENTITY_INTERACTION_RANGE,
                                    new AttributeModifier(
                                            Aoso.id("last_hope_reach"), REACH - 3.0,
                                            AttributeModifier.Operation.ADD_VALUE),
                                    EquipmentSlotGroup.MAINHAND))));

    // ---- materials ----

    public static final DeferredItem<Item> HOPE_HEART = item("heart_of_last_hope",
            () -> new LoreItem(Ids.itemProps()
                    .stacksTo(1).rarity(Rarity.EPIC).fireResistant(), false));
    /**
     * Stacks to 16, unlike the single-stack heart of the last hope.
     */
    public static final DeferredItem<Item> HADES_HEART = item("heart_of_hades",
            () -> new LoreItem(Ids.itemProps()
                    .stacksTo(16).rarity(Rarity.EPIC).fireResistant(), false));
    /**
     * The food and consumable settings come from AmbrosiaItem.
     */
    public static final DeferredItem<AmbrosiaItem> AMBROSIA = item("hero_ambrosia",
            () -> new AmbrosiaItem(Ids.itemProps().stacksTo(16).rarity(Rarity.EPIC)
                    .food(AmbrosiaItem.FOOD, AmbrosiaItem.consumable())));

    /** The balance block: gold-like, non-occluding, light level 9. */
    public static final DeferredBlock<BalanceBlock> BALANCE = AosoBlocks.block(
            "balance", () -> new BalanceBlock(Ids.blockCopy(Blocks.GOLD_BLOCK)
                    .strength(6.0F, 1200.0F).noOcclusion().lightLevel(s -> 9)),
            AosoItems.ARSENAL_TAB);
    /**
     * The supplier calls BALANCE.get() only when the type is built, so it relies on the balance
     * block being registered first.
     */
    public static final DeferredHolder<BlockEntityType<?>,
            BlockEntityType<BalanceBlockEntity>> BALANCE_BE =
            AosoWorld.BLOCK_ENTITIES.register("balance",
                    () -> new BlockEntityType<>(BalanceBlockEntity::new, BALANCE.get()));

    /**
     * noSave keeps rends out of saved chunks; clients track them within 16 chunks and receive
     * position updates every 20 ticks.
     */
    public static final DeferredHolder<EntityType<?>,
            EntityType<RendEntity>> REND =
            AosoEntities.ENTITIES.register("rend", () -> EntityType.Builder
                    .of(RendEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F).noSave().clientTrackingRange(16).updateInterval(20)
                    .build(Ids.entity("rend")));

    /**
     * Also noSave, which is why BlackHoleEntity must discard its debris when it leaves the level;
     * it is fire-immune and tracked within 20 chunks.
     */
    public static final DeferredHolder<EntityType<?>,
            EntityType<BlackHoleEntity>> BLACK_HOLE =
            AosoEntities.ENTITIES.register("black_hole", () -> EntityType.Builder
                    .of(BlackHoleEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F).noSave().fireImmune().clientTrackingRange(20).updateInterval(20)
                    .build(Ids.entity("black_hole")));

    /**
     * Unlike the other two, this type is saved with its chunk; clients track it within 6 chunks.
     */
    public static final DeferredHolder<EntityType<?>,
            EntityType<UndyingItemEntity>> UNDYING_ITEM =
            AosoEntities.ENTITIES.register("undying_item", () -> EntityType.Builder
                    .of(UndyingItemEntity::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F).eyeHeight(0.2125F).fireImmune().clientTrackingRange(6).updateInterval(20)
                    .build(Ids.entity("undying_item")));

    /**
     * Pass the mod bus; the two listeners go on NeoForge's game bus because crafting and
     * entity-join events fire there.
     */
    public static void register(IEventBus bus) {
        SERIALIZERS.register(bus);
        NeoForge.EVENT_BUS.addListener(LastHopeRecipe::onCrafted);
        NeoForge.EVENT_BUS.addListener(UndyingItemEntity::onJoin);
    }
}
