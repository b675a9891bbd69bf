/*
 * Connects the limiter to NeoForge. The constructor loads the configuration and registers this
 * object on the game event bus. The handlers pass command registration, server start, stop and
 * end-of-tick events on to XpLimitCommands and XpLimitManager. The two XP handlers run at lowest
 * priority, so they see the amount left by other listeners and replace it with the limiter's
 * answer. They also share a per-thread counter, so levels gained from points already accepted pass
 * through instead of being charged a second time.
 */
package com.normenia.xplimiter;

import com.mojang.logging.LogUtils;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Main NeoForge mod entrypoint.
 */
@Mod(XPLimiterbytime.MODID)
public final class XPLimiterbytime {
    public static final String MODID = "xplimiterbytime";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Levels predicted from an accepted point award, so the level changes that
     * award triggers are not filtered a second time.
     */
    private static final ThreadLocal<Integer> PENDING_POINT_LEVELS = ThreadLocal.withInitial(() -> 0);

    public XPLimiterbytime(IEventBus modEventBus, ModContainer modContainer) {
        LimiterConfig.initialize(FMLPaths.CONFIGDIR.get());
        NeoForge.EVENT_BUS.register(this);
        LOGGER.info("XP Limiter by Time initialized");
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        XpLimitCommands.register(event.getDispatcher());
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        XpLimitManager.start(event.getServer());
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        XpLimitManager.stop(event.getServer());
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        XpLimitManager.tick(event.getServer());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onExperiencePoints(PlayerXpEvent.XpChange event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        int accepted = XpLimitManager.filterExperiencePoints(player, event.getAmount());
        event.setAmount(accepted);
        // Records how many level-ups the accepted points are predicted to cause. When no points
        // are accepted, or they cross no level, any leftover count from an earlier award is
        // cleared.
        int acceptedLevels = accepted > 0 ? XpLimitManager.predictedCrossings(player, accepted) : 0;
        if (acceptedLevels > 0) {
            PENDING_POINT_LEVELS.set(acceptedLevels);
        } else {
            PENDING_POINT_LEVELS.remove();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onExperienceLevels(PlayerXpEvent.LevelChange event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        int pending = PENDING_POINT_LEVELS.get();
        // Example: with 3 pending, a +2 level event passes unfiltered and leaves 1; a following +1
        // passes and clears the counter. Level losses do not match here and fall through.
        if (pending > 0 && event.getLevels() > 0) {
            int remaining = Math.max(0, pending - event.getLevels());
            if (remaining == 0) {
                PENDING_POINT_LEVELS.remove();
            } else {
                PENDING_POINT_LEVELS.set(remaining);
            }
            return;
        }

        // A level change that does not match pending points clears the counter and is filtered as
        // a direct level award.
        PENDING_POINT_LEVELS.remove();
        event.setLevels(XpLimitManager.filterExperienceLevels(player, event.getLevels()));
    }
}
