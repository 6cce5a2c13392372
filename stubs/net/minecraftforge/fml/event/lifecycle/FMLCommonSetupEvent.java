// Stand-in for Forge's FMLCommonSetupEvent. The stand-in loader has a single thread, so the
// enqueued work runs at once.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

public class FMLCommonSetupEvent extends Event {
    public CompletableFuture<Void> enqueueWork(final Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
