// Stand-in for NeoForge, which no registry serves: posted before a player gains experience
// points or levels; listeners may change the amount or cancel the gain.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Extends Event directly in this stub, unlike NeoForge, where it extends PlayerEvent, so a
 * listener typed for PlayerEvent will not receive it.
 */
public abstract class PlayerXpEvent extends Event {
    private final Player player;

    protected PlayerXpEvent(Player player) {
        this.player = player;
    }

    public Player getEntity() {
        return player;
    }

    public static class XpChange extends PlayerXpEvent implements ICancellableEvent {
        private int amount;

        public XpChange(Player player, int amount) {
            super(player);
            this.amount = amount;
        }

        public int getAmount() {
            return amount;
        }

        public void setAmount(int amount) {
            this.amount = amount;
        }
    }

    public static class LevelChange extends PlayerXpEvent implements ICancellableEvent {
        private int levels;

        public LevelChange(Player player, int levels) {
            super(player);
            this.levels = levels;
        }

        public int getLevels() {
            return levels;
        }

        public void setLevels(int levels) {
            this.levels = levels;
        }
    }
}
