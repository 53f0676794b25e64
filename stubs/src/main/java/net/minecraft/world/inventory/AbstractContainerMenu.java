// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.inventory;

/** A screen's worth of slots that a player has open. */
public abstract class AbstractContainerMenu {
    public final int containerId;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }
}
