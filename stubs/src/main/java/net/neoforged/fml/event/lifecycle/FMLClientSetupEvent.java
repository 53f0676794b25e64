// Stand-in of the host's API for this project: not the real host.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends Event implements IModBusEvent {
    /** Runs the work on the thread firing the event, the stand-in's main thread. */
    public void enqueueWork(Runnable work) {
        work.run();
    }
}
