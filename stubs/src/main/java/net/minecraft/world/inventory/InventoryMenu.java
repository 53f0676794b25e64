// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.inventory;

/** The player's own inventory screen, always open underneath any other. */
public class InventoryMenu extends AbstractContainerMenu {
    private final CraftingContainer craftSlots = new CraftingContainer(2, 2);

    public InventoryMenu() {
        super(0);
    }

    public CraftingContainer getCraftSlots() {
        return craftSlots;
    }
}
