// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class MudBlock extends Block {
    public MudBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
