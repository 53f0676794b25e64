// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Collects the special effects of the dimensions, by effects id. */
public class RegisterDimensionSpecialEffectsEvent extends Event implements IModBusEvent {
    private final Map<Identifier, DimensionSpecialEffects> effects = new LinkedHashMap<>();

    public void register(Identifier id, DimensionSpecialEffects effects) {
        this.effects.put(id, effects);
    }

    public Map<Identifier, DimensionSpecialEffects> getEffects() {
        return effects;
    }
}
