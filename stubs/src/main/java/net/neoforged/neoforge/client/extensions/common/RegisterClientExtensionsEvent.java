// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.client.extensions.common;

import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.fluids.FluidType;

/** Collects the client-side extensions of fluid types. */
public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    private final Map<FluidType, IClientFluidTypeExtensions> fluidTypes = new LinkedHashMap<>();

    public void registerFluidType(IClientFluidTypeExtensions extensions, FluidType... types) {
        for (FluidType type : types) {
            fluidTypes.put(type, extensions);
        }
    }

    public Map<FluidType, IClientFluidTypeExtensions> getFluidTypes() {
        return fluidTypes;
    }
}
