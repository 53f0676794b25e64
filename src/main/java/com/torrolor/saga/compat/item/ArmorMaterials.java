package com.torrolor.saga.compat.item;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.neoforged.bus.api.IEventBus;

/**
 * Armor material registration entry points. Holders are built directly from the
 * supplied material and bus registration is a no-op.
 */
public final class ArmorMaterials {

    /** Builds a direct holder for the supplied material. */
    public Holder<ArmorMaterial> register(String name, Supplier<ArmorMaterial> material) {
        // The supplier is read right away, not lazily. Each call wraps a new direct holder, so
        // registering the same name twice gives two unrelated holders.
        return Holder.direct(material.get());
    }

    public void register(IEventBus modBus) {
        // No-op: nothing is registered on the bus.
    }
}
