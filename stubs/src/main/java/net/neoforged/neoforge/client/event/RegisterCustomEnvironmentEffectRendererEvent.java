// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.CustomSkyboxRenderer;

/** Collects the sky renderers of the dimensions, by dimension effects id. */
public class RegisterCustomEnvironmentEffectRendererEvent extends Event implements IModBusEvent {
    private final Map<Identifier, CustomSkyboxRenderer> skyboxRenderers = new LinkedHashMap<>();

    public void registerSkyboxRenderer(Identifier effects, CustomSkyboxRenderer renderer) {
        skyboxRenderers.put(effects, renderer);
    }

    public Map<Identifier, CustomSkyboxRenderer> getSkyboxRenderers() {
        return skyboxRenderers;
    }
}
