// Stand-in for Minecraft's ServerLevel: the server's level with its players.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final List<ServerPlayer> players = new ArrayList<>();

    /**
     * Takes no server, dimension or storage, unlike Minecraft's constructor.
     */
    public ServerLevel() {
        super(false);
    }

    public List<ServerPlayer> m_6907_() {
        return players;
    }

    @Override
    public Player m_46003_(UUID uuid) {
        return players.stream().filter(player -> player.m_20148_().equals(uuid)).findFirst().orElse(null);
    }
}
