// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.core.Holder;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Collects the model each fluid is drawn with. */
public class RegisterFluidModelsEvent extends Event implements IModBusEvent {
    private final Map<Holder<Fluid>, FluidModel.Unbaked> models = new LinkedHashMap<>();

    @SafeVarargs
    public final void register(FluidModel.Unbaked model, Holder<Fluid>... fluids) {
        for (Holder<Fluid> fluid : fluids) {
            models.put(fluid, model);
        }
    }

    public Map<Holder<Fluid>, FluidModel.Unbaked> getModels() {
        return models;
    }
}
