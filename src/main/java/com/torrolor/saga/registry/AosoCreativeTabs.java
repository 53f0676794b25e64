/*
 * Registers three creative-mode tabs under the "aoso" namespace and appends this mod's spawn eggs
 * to the vanilla spawn-egg tab. The tabs sit in a chain: PLANET after the spawn-egg tab, KORZ
 * after PLANET, and ARSENAL after KORZ. Each tab's contents come from show(), which turns supplier
 * lists from AosoBlocks and AosoItems into a display generator. The suppliers are only resolved
 * when the game builds the tab contents.
 */
package com.torrolor.saga.registry;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AosoCreativeTabs {
    private AosoCreativeTabs() {
    }

    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "aoso");

    /**
     * Builds a generator that walks the lists in the order given and each list in its own order,
     * calling every supplier only when the display runs. Registry entries are therefore read after
     * registration, not when the class loads. An empty list adds nothing.
     */
    @SafeVarargs
    private static CreativeModeTab.DisplayItemsGenerator show(final List<Supplier<? extends ItemLike>>... lists) {
        return (parameters, output) -> {
            for (final var list : lists) {
                list.forEach(entry -> output.accept(entry.get()));
            }
        };
    }

    /**
     * The icon is also a supplier, so the sapphire item is only read once the tab is drawn.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> PLANET = TABS.register("aoso",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.aoso"))
                    .icon(() -> new ItemStack(AosoItems.KREKELS_SAPPHIRE.get()))
                    .withTabsBefore(CreativeModeTabs.SPAWN_EGGS)
                    .displayItems(show(AosoBlocks.PLANET, AosoItems.PLANET_TAB))
                    .build());

    /**
     * KORZ reads PLANET.getKey() while the class initializes, so PLANET has to be declared above
     * it; moving it below would make the field null at this point.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> KORZ = TABS.register("korz",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.aoso.korz"))
                    .icon(() -> new ItemStack(AosoBlocks.OBELISK_GLYPH.get()))
                    .withTabsBefore(PLANET.getKey())
                    .displayItems(show(AosoBlocks.KORZ, AosoItems.KORZ_TAB))
                    .build());

    /**
     * ARSENAL is chained after KORZ in the same way and lists only items, with no block list.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> ARSENAL = TABS.register("arsenal",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.aoso.arsenal"))
                    .icon(() -> new ItemStack(AosoItems.ENERGY_GREATSWORD.get()))
                    .withTabsBefore(KORZ.getKey())
                    .displayItems(show(AosoItems.ARSENAL_TAB))
                    .build());

    /**
     * Handles the contents event for every tab but acts only on the spawn-egg tab, adding the eggs
     * in the order written here. The == comparison works because ResourceKey instances are
     * interned.
     */
    public static void vanillaTabs(final BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(AosoItems.BLOOD_WOLF_SPAWN_EGG.get());
            event.accept(AosoItems.RUIN_WHISPERER_SPAWN_EGG.get());
            event.accept(AosoItems.ARMORED_WHISPERER_SPAWN_EGG.get());
            event.accept(AosoItems.ECHO_WHISPERER_SPAWN_EGG.get());
            event.accept(AosoItems.SILENT_WHISPERER_SPAWN_EGG.get());
            event.accept(AosoItems.THALAGHOR_SPAWN_EGG.get());
            event.accept(AosoItems.BLOOD_MUTANT_SPAWN_EGG.get());
            event.accept(AosoItems.MOUNTAIN_ENTITY_SPAWN_EGG.get());
            event.accept(AosoItems.FALKRETH_SPAWN_EGG.get());
            event.accept(AosoItems.PRIEST_SPAWN_EGG.get());
            event.accept(AosoItems.ARASH_SPAWN_EGG.get());
            event.accept(AosoItems.CHAINED_SMILE_SPAWN_EGG.get());
            event.accept(AosoItems.ROTTEN_SPAWN_EGG.get());
        }
    }
}
