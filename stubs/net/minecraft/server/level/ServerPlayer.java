// Stand-in for Minecraft's ServerPlayer: a player of the server level with an op level and a connection.
package net.minecraft.server.level;

import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl f_8906_ = new ServerGamePacketListenerImpl(new Connection());
    public int permissionLevel;

    public ServerPlayer(ServerLevel level) {
        super(level);
        // Joins the level at construction, unlike Minecraft.
        level.m_6907_().add(this);
    }

    @Override
    public boolean m_20310_(int level) {
        return permissionLevel >= level;
    }
}
