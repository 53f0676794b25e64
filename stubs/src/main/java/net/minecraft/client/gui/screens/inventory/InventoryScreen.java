// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.LivingEntity;

public class InventoryScreen {
    /** Draws an entity in a box, turned toward the mouse: the stand-in draws nothing. */
    public static void renderEntityInInventoryFollowsMouse(GuiGraphicsExtractor graphics, int x1, int y1, int x2,
            int y2, int scale, float yOffset, float mouseX, float mouseY, LivingEntity entity) {
    }
}
