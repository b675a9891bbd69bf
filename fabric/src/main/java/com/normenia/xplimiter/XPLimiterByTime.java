/*
 * Serves as the mod's Fabric entrypoint. It loads the configuration from Fabric's config
 * directory, registers the chat commands, and ties XpLimitManager's start, stop and per-tick
 * handlers to the server lifecycle. LOGGER is shared with LimiterConfig for its error reports.
 */
package com.normenia.xplimiter;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class XPLimiterByTime implements ModInitializer {
    public static final String MOD_ID = "xp-limiter-by-time";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        // Runs before any server-start or tick callback is registered, so the settings are already
        // loaded when XpLimitManager first runs.
        LimiterConfig.initialize(FabricLoader.getInstance().getConfigDir());

        CommandRegistrationCallback.EVENT.register((dispatcher, buildContext, environment) ->
                XpLimitCommands.register(dispatcher)
        );

        ServerLifecycleEvents.SERVER_STARTED.register(XpLimitManager::start);
        ServerLifecycleEvents.SERVER_STOPPING.register(XpLimitManager::stop);
        ServerTickEvents.END_SERVER_TICK.register(XpLimitManager::tick);
        LOGGER.info("XP Limiter by Time initialized");
    }
}
