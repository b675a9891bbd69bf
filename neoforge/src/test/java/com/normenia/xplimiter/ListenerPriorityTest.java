/*
 * Checks on NeoForge that the cap applies to the amount left after a highest-priority listener has
 * multiplied it. The test constructs the mod with a new bus, registers the multiplier on
 * NeoForge's bus, gives a new player points, and reads back the player's level and bar progress.
 */
package com.normenia.xplimiter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;

import org.junit.jupiter.api.Test;

class ListenerPriorityTest {
    @Test
    void theLimiterTrimsTheAmountThatHigherPriorityListenersLeft() {
        new XPLimiterbytime(BusBuilder.builder().build(), null);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (PlayerXpEvent.XpChange event) -> event.setAmount(event.getAmount() * 100));
        ServerPlayer player = new ServerPlayer(null, new GameProfile(UUID.randomUUID(), "Alice"));

        // 10 points become 1000, of which the default cap of 5 levels lets 71 through.
        player.giveExperiencePoints(10);
        assertEquals(5, player.experienceLevel);
        // Progress is a fraction of the bar, so multiplying it by the bar's size and rounding
        // gives the points held.
        assertEquals(16, Math.round(player.experienceProgress * player.getXpNeededForNextLevel()));
    }
}
