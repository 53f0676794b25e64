// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Collects the special model renderers, by the type name models use. */
public class RegisterSpecialModelRendererEvent extends Event implements IModBusEvent {
    private final Map<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked<?>>> renderers = new LinkedHashMap<>();

    public void register(Identifier id, MapCodec<? extends SpecialModelRenderer.Unbaked<?>> codec) {
        renderers.put(id, codec);
    }

    public Map<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked<?>>> getRenderers() {
        return renderers;
    }
}
