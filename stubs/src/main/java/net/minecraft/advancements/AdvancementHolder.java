// Stand-in of the host's API for this project: not the real host.
package net.minecraft.advancements;

import java.util.List;
import net.minecraft.resources.Identifier;

/** A loaded advancement: its id and the names of its criteria. */
public record AdvancementHolder(Identifier id, List<String> criteria) {
}
