// Stand-in for NeoForge's API: a loading event whose enqueued work runs on the main thread.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ParallelDispatchEvent extends Event implements IModBusEvent {
    /** The stand-in loads on one thread, so the work runs at once. */
    public void enqueueWork(Runnable work) {
        work.run();
    }
}
