// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;

public record ItemStackTemplate(Holder<Item> item, int count, DataComponentPatch components) {
}
