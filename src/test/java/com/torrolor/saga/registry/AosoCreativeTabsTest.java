/*
 * Checks the mod's three creative tabs, and what it adds to the game's spawn-egg tab, inside the
 * running launcher. shown rebuilds a tab and returns its display list. The first test walks each
 * tab for empty or repeated stacks and for one known item. The second posts the build-contents
 * event on the mod bus and counts what the listeners add.
 */
package com.torrolor.saga.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AosoCreativeTabsTest {

    /**
     * One launcher is shared by every test and is fetched once before any of them run.
     */
    private static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.running();
    }

    private static List<ItemStack> shown(CreativeModeTab tab) {
        // The contents are rebuilt on every call before being read, so each call reflects what is
        // registered at that moment.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true));
        return tab.getDisplayItems();
    }

    @Test
    void eachTabShowsItsItemsOnceAndNoneEmpty() {
        for (CreativeModeTab tab : List.of(AosoCreativeTabs.PLANET.get(), AosoCreativeTabs.KORZ.get(), AosoCreativeTabs.ARSENAL.get())) {
            Set<Item> seen = new HashSet<>();
            // The host refuses an empty stack (a block without an item) and the same item twice.
            for (ItemStack stack : shown(tab)) {
                assertFalse(stack.isEmpty(), tab.getDisplayName().getString());
                // Set.add returns false the second time it sees an item, which fails the test with
                // the item and the tab's name.
                assertTrue(seen.add(stack.getItem()), stack.getItem() + " twice in " + tab.getDisplayName().getString());
            }
            // A tab that shows no items at all also fails.
            assertFalse(seen.isEmpty());
        }
        assertTrue(shown(AosoCreativeTabs.PLANET.get()).stream().anyMatch(s -> s.is(AosoItems.AOSO_GUIDE.get())));
        assertTrue(shown(AosoCreativeTabs.KORZ.get()).stream().anyMatch(s -> s.is(AosoItems.AIGORTHAL_SPAWN_EGG.get())));
        assertTrue(shown(AosoCreativeTabs.ARSENAL.get()).stream().anyMatch(s -> s.is(AosoItems.ENERGY_GREATSWORD.get())));
    }

    @Test
    void theSpawnEggTabGetsTheModsEggsAndOtherTabsNothing() {
        // post returns the event, and its entries are the items the mod's listeners added for the
        // spawn-egg tab: thirteen eggs, rotten and arash among them.
        List<ItemLike> eggs = launcher.modBus.post(new BuildCreativeModeTabContentsEvent(CreativeModeTabs.SPAWN_EGGS)).getEntries();
        assertEquals(13, eggs.size());
        assertTrue(eggs.contains(AosoItems.ROTTEN_SPAWN_EGG.get()) && eggs.contains(AosoItems.ARASH_SPAWN_EGG.get()));
        // The set has the same thirteen members as the list, so no egg was added twice.
        assertEquals(13, new HashSet<>(eggs).size());
        // The mod's own tab gets nothing through this event, even though shown above finds items
        // in it, so its contents must come from the tab itself.
        assertTrue(launcher.modBus.post(new BuildCreativeModeTabContentsEvent(AosoCreativeTabs.PLANET.getKey())).getEntries().isEmpty());
    }
}
