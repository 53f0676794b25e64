// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client.renderer.block.model;

/** Where a block model is shown. */
public final class BlockDisplayContext {
    private BlockDisplayContext() {
    }

    public static BlockDisplayContext create() {
        return new BlockDisplayContext();
    }
}
