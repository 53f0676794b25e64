// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getHeight();

    int getMinY();

    /** The highest y a block can take. */
    default int getMaxY() {
        return getMinY() + getHeight() - 1;
    }

    /** The section y (block y / 16) of a section counted from the bottom. */
    default int getSectionYFromSectionIndex(int index) {
        return (getMinY() >> 4) + index;
    }

    default boolean isOutsideBuildHeight(int y) {
        return y < getMinY() || y > getMaxY();
    }
}
