// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.item.component;

/** Which parts of a tooltip are shown: the stand-in shows all. */
public record TooltipDisplay(boolean hideTooltip) {
}
