// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.item;

public class BucketItem extends Item {
    public BucketItem(Properties properties) {
        super(properties);
    }
}
