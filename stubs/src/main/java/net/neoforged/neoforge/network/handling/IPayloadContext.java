// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

/** Where a payload arrived: the receiving player, and a way to run work on the main thread. */
public interface IPayloadContext {
    Player player();

    void enqueueWork(Runnable work);
}
