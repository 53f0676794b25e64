/*
 * Sets up each content area and attaches the shared deferred registers to the mod event bus passed
 * in, so their entries are created when the bus fires its registration events. The calls run
 * strictly in the order written.
 */
package com.torrolor.saga.registry;

import com.torrolor.saga.abyss.Abyss;
import com.torrolor.saga.cosmos.Cosmos;
import com.torrolor.saga.everglow.Everglow;
import com.torrolor.saga.hope.LastHope;
import com.torrolor.saga.realm.Realm;
import com.torrolor.saga.sivaros.Sivaros;
import com.torrolor.saga.steam.SteamCity;
import com.torrolor.saga.underworld.Underworld;

import net.neoforged.bus.api.IEventBus;

/** Single entry point: wires every deferred-register into the mod event bus. */
public final class AosoRegistries {
  private AosoRegistries() {}

  public static void register(IEventBus bus) {
    Cosmos.init();
    Underworld.init(bus);
    Everglow.init();
    SteamCity.init();
    Realm.init(bus);
    AosoFluids.register(bus);
    AosoBlocks.BLOCKS.register(bus);
    AosoParticles.PARTICLES.register(bus);
    AosoComponents.COMPONENTS.register(bus);
    Abyss.init();
    LastHope.init();
    // LastHope takes two steps, unlike the other areas: init() runs first, then register(bus)
    // attaches it to the bus.
    LastHope.register(bus);
    Sivaros.init();
    AosoItems.ITEMS.register(bus);
    AosoArmorMaterials.register(bus);
    AosoEntities.ENTITIES.register(bus);
    AosoSounds.SOUNDS.register(bus);
    AosoEffects.EFFECTS.register(bus);
    AosoCreativeTabs.TABS.register(bus);
    AosoWorld.register(bus);
  }
}
