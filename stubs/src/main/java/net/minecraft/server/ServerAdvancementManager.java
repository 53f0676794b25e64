// Stand-in of the host's API for this project: not the real host.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

/** The advancements the server knows, by id; none are loaded here, so the map starts empty. */
public class ServerAdvancementManager {
    private final Map<Identifier, AdvancementHolder> advancements = new HashMap<>();

    /** Null when no advancement has this id. */
    public AdvancementHolder get(Identifier id) {
        return advancements.get(id);
    }
}
