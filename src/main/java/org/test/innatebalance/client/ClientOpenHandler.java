/*
 * Client-side entry point that takes the technique, trait, recent-move and global multiplier data
 * from an open-config packet, wraps it in an InnateBalanceScreen and hands that to the Minecraft
 * client.
 */
package org.test.innatebalance.client;

import java.util.List;

import net.minecraft.client.Minecraft;

import org.test.innatebalance.network.OpenConfigS2CPacket;

public final class ClientOpenHandler {
    private ClientOpenHandler() {
    }

    public static void open(List<OpenConfigS2CPacket.TechniqueData> data,
                            List<OpenConfigS2CPacket.TraitData> traits,
                            List<OpenConfigS2CPacket.RecentMoveData> recentMoves,
                            double globalMultiplier) {
        Minecraft.m_91087_().m_91152_(new InnateBalanceScreen(data, traits, recentMoves, globalMultiplier));
    }
}
