// Stand-in for NeoForge, which no registry serves: server tick events; Post follows every tick.
package net.neoforged.neoforge.event.tick;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.event.server.ServerLifecycleEvent;

public abstract class ServerTickEvent extends ServerLifecycleEvent {
    protected ServerTickEvent(MinecraftServer server) {
        super(server);
    }

    public static class Post extends ServerTickEvent {
        public Post(MinecraftServer server) {
            super(server);
        }
    }
}
