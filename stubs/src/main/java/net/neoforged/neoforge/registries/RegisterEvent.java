// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

/** Fired on the mod bus once per registry while content is registered: the registers of that registry add their entries. */
public class RegisterEvent extends Event implements IModBusEvent {
    /** Registries whose content others' constructors read, ahead of the rest: sounds and fluids before blocks, blocks before items. */
    private static final List<ResourceKey<? extends Registry<?>>> ORDER = List.of(
            Registries.SOUND_EVENT, NeoForgeRegistries.Keys.FLUID_TYPES, Registries.FLUID, Registries.MOB_EFFECT,
            Registries.BLOCK, Registries.PARTICLE_TYPE, Registries.DATA_COMPONENT_TYPE, Registries.ENTITY_TYPE,
            Registries.BLOCK_ENTITY_TYPE, Registries.ITEM);
    private static final Set<ResourceKey<? extends Registry<?>>> HOOKED = new LinkedHashSet<>();

    private final ResourceKey<? extends Registry<?>> registryKey;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
        this.registryKey = registryKey;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    static synchronized void hooked(ResourceKey<? extends Registry<?>> registryKey) {
        HOOKED.add(registryKey);
    }

    /** The host's registration: posts the event on the bus for every registry a register was hooked for, in order. */
    public static void postAll(IEventBus modBus) {
        List<ResourceKey<? extends Registry<?>>> keys = new ArrayList<>(ORDER);
        synchronized (RegisterEvent.class) {
            keys.retainAll(HOOKED);
            for (ResourceKey<? extends Registry<?>> key : HOOKED) {
                if (!keys.contains(key)) {
                    keys.add(key);
                }
            }
        }
        for (ResourceKey<? extends Registry<?>> key : keys) {
            modBus.post(new RegisterEvent(key));
        }
    }
}
