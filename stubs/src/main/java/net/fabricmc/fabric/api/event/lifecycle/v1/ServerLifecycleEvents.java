// Stand-in for Fabric API, which no registry serves: server start and stop events.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/**
 * Only the started and stopping events exist here, whereas Fabric API also offers starting,
 * stopped and reload events.
 */
public final class ServerLifecycleEvents {
    public static final Event<ServerStarted> SERVER_STARTED = new Event<>(callbacks -> server ->
            callbacks.forEach(callback -> callback.onServerStarted(server)));
    public static final Event<ServerStopping> SERVER_STOPPING = new Event<>(callbacks -> server ->
            callbacks.forEach(callback -> callback.onServerStopping(server)));

    private ServerLifecycleEvents() {
    }

    @FunctionalInterface
    public interface ServerStarted {
        void onServerStarted(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopping {
        void onServerStopping(MinecraftServer server);
    }
}
