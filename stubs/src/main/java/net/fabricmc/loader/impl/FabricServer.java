// Stand-in for a Fabric dedicated server, which no registry serves: runs each mod's "main"
// entrypoints, then the stand-in server, firing Fabric API's command, lifecycle and tick events.
// Start it with MixinAgent as a java agent; the arguments name the players online.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.mojang.brigadier.CommandDispatcher;

import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;

public final class FabricServer extends MinecraftServer {
    private FabricServer(List<String> playerNames) {
        super(playerNames);
    }

    public static void main(String[] arguments) throws Exception {
        for (JsonObject mod : MixinAgent.mods()) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints != null && entrypoints.has("main")) {
                for (JsonElement entrypoint : entrypoints.getAsJsonArray("main")) {
                    ((ModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
                }
            }
        }
        new FabricServer(List.of(arguments)).run(System.in);
    }

    @Override
    protected void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext(), Commands.CommandSelection.DEDICATED);
    }

    @Override
    protected void started() {
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    @Override
    protected void tickEnded() {
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    @Override
    protected void stopping() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
    }
}
