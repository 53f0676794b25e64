// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    NONE,
    THIRD_PERSON_RIGHT_HAND,
    GUI,
    FIXED
}
