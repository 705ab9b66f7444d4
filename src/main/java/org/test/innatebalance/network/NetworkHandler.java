/*
 * Creates the mod's one network channel and registers its two packets. One packet carries
 * configuration from server to client, and the other carries edits back. init must run before
 * either packet is sent, and getChannel hands out the shared channel.
 */
package org.test.innatebalance.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkHandler {
    /**
     * Both acceptance predicates compare against this exact string, so the channel only matches a
     * remote side that also reports "4".
     */
    private static final String VERSION = "4";
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("innatebalance", "main"),
            () -> VERSION,
            version -> VERSION.equals(version),
            version -> VERSION.equals(version)
    );

    private static boolean initialized;

    private NetworkHandler() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        // IDs follow registration order, 0 for the open packet and 1 for the update packet, so
        // both sides must register in this same order.
        int packetId = 0;
        CHANNEL.registerMessage(packetId++, OpenConfigS2CPacket.class, OpenConfigS2CPacket::encode, OpenConfigS2CPacket::decode, OpenConfigS2CPacket::handle);
        CHANNEL.registerMessage(packetId, UpdateMultiplierC2SPacket.class, UpdateMultiplierC2SPacket::encode, UpdateMultiplierC2SPacket::decode, UpdateMultiplierC2SPacket::handle);
    }

    public static SimpleChannel getChannel() {
        return CHANNEL;
    }
}
