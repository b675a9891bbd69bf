// Stand-in for Minecraft, which no registry serves: who runs a command, the console (permission
// level 4) or a player (4 if an operator, else 0), and where its replies go.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;

    /** A null player means the server console. */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    public boolean hasPermission(int level) {
        return level <= (player == null || server.getPlayerList().isOp(new NameAndId(player.getGameProfile())) ? 4 : 0);
    }

    public PermissionSet permissions() {
        return permission -> hasPermission(permission.level());
    }

    /** A broadcast also reaches the other operators and, for a player's command, the console. */
    public void sendSuccess(Supplier<Component> message, boolean broadcast) {
        Component text = message.get();
        send(text.getString());
        if (!broadcast) {
            return;
        }
        String relayed = "[" + (player == null ? "Server" : player.getGameProfile().name()) + ": " + text.getString() + "]";
        for (ServerPlayer operator : server.getPlayerList().getPlayers()) {
            if (operator != player && server.getPlayerList().isOp(new NameAndId(operator.getGameProfile()))) {
                operator.sendSystemMessage(Component.literal(relayed));
            }
        }
        if (player != null) {
            MinecraftServer.print("console", relayed);
        }
    }

    public void sendFailure(Component message) {
        send("failure: " + message.getString());
    }

    private void send(String text) {
        if (player == null) {
            MinecraftServer.print("console", text);
        } else {
            player.sendSystemMessage(Component.literal(text));
        }
    }
}
