// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.saveddata;

/** Data a level keeps under a name in its data storage. */
public abstract class SavedData {
    private boolean dirty;

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
