// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.inventory.tooltip;

/** Extra tooltip content beside the text lines. */
public interface TooltipComponent {
}
