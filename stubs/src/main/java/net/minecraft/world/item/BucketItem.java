// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.item;

import net.minecraft.world.level.material.Fluid;

public class BucketItem extends Item {
    public BucketItem(Fluid content, Properties properties) {
        super(properties);
    }
}
