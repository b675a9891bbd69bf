// Stand-in for Minecraft, which no registry serves: the online players and the operators.
package net.minecraft.server.players;

import net.minecraft.server.level.ServerPlayer;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PlayerList {
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    private final Set<UUID> operators = new HashSet<>();

    public void add(ServerPlayer player) {
        players.put(player.getGameProfile().name(), player);
    }

    /**
     * The name must match exactly in case, while Minecraft's lookup ignores case.
     */
    public ServerPlayer getPlayerByName(String name) {
        return players.get(name);
    }

    public Collection<ServerPlayer> getPlayers() {
        return players.values();
    }

    public boolean isOp(NameAndId player) {
        return operators.contains(player.id());
    }

    public void op(NameAndId player) {
        operators.add(player.id());
    }

    public void deop(NameAndId player) {
        operators.remove(player.id());
    }
}
