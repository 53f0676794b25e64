// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.item;

public enum ItemUseAnimation {
    NONE,
    EAT,
    DRINK,
    BOW,
    BLOCK,
    TRIDENT
}
