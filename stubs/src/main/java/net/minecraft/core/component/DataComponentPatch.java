// Stand-in of the host's API for this project: not the real host.
package net.minecraft.core.component;

/** Changes to an item's default data. */
public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch();

    private DataComponentPatch() {
    }
}
