// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;

/** Collects the GUI layers, in drawing order: those below all first, those above all last. */
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final List<Layer> below = new ArrayList<>();
    private final List<Layer> above = new ArrayList<>();

    public void registerBelowAll(Identifier id, GuiLayer layer) {
        below.add(0, new Layer(id, layer));
    }

    public void registerAboveAll(Identifier id, GuiLayer layer) {
        above.add(new Layer(id, layer));
    }

    /** The layers registered, bottom to top, around the game's own. */
    public List<Layer> getLayers() {
        List<Layer> all = new ArrayList<>(below);
        all.addAll(above);
        return all;
    }

    public record Layer(Identifier id, GuiLayer layer) {
    }
}
