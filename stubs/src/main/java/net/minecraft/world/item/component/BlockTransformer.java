// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.item.component;

/** What a tool does to a block it is used on (strip, till, flatten); the stand-in keeps only keys. */
public interface BlockTransformer {
}
