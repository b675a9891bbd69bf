// Stand-in for Minecraft, which no registry serves: a player's identity and experience. Points
// fill the bar of the current level, and each full bar is one giveExperienceLevels(1). Both
// methods first post NeoForge's XP events, as NeoForge's patched game does; on Fabric nothing
// listens to them.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;

public abstract class Player {
    public int experienceLevel;
    // How full the current level's bar is, from 0 to just under 1.
    public float experienceProgress;

    private final ServerLevel level;
    private final GameProfile gameProfile;

    protected Player(ServerLevel level, GameProfile gameProfile) {
        this.level = level;
        this.gameProfile = gameProfile;
    }

    public ServerLevel level() {
        return level;
    }

    public UUID getUUID() {
        return gameProfile.id();
    }

    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public void giveExperiencePoints(int points) {
        PlayerXpEvent.XpChange event = NeoForge.EVENT_BUS.post(new PlayerXpEvent.XpChange(this, points));
        if (event.isCanceled()) {
            return;
        }
        experienceProgress += event.getAmount() / (float) getXpNeededForNextLevel();
        while (experienceProgress >= 1.0F) {
            // The points past a full bar carry over into the next level's bar.
            float carried = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress = carried / getXpNeededForNextLevel();
        }
        // Taking points only empties the current bar.
        experienceProgress = Math.max(0.0F, experienceProgress);
    }

    public void giveExperienceLevels(int levels) {
        PlayerXpEvent.LevelChange event = NeoForge.EVENT_BUS.post(new PlayerXpEvent.LevelChange(this, levels));
        if (event.isCanceled()) {
            return;
        }
        experienceLevel = Math.max(0, experienceLevel + event.getLevels());
    }

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) {
            return 112 + (experienceLevel - 30) * 9;
        }
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }
}
