// Stand-in for Minecraft, which no registry serves: a player online on the server, whose chat
// and action bar print on the server's output.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerPlayer(MinecraftServer server, GameProfile gameProfile) {
        super(new ServerLevel(server), gameProfile);
    }

    public void sendSystemMessage(Component message) {
        MinecraftServer.print(getGameProfile().name() + " chat", message.getString());
    }

    public void sendOverlayMessage(Component message) {
        MinecraftServer.print(getGameProfile().name() + " action bar", message.getString());
    }
}
