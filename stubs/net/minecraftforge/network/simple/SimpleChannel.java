// Stand-in for Forge's SimpleChannel in one integrated game: every message goes through its encoder and decoder.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public class SimpleChannel {
    private final Map<Class<?>, IndexedMessageCodec.MessageHandler<?>> handlers = new HashMap<>();

    public <M> IndexedMessageCodec.MessageHandler<M> registerMessage(int index, Class<M> messageType,
                                                                     BiConsumer<M, FriendlyByteBuf> encoder,
                                                                     Function<FriendlyByteBuf, M> decoder,
                                                                     BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        IndexedMessageCodec.MessageHandler<M> handler = new IndexedMessageCodec.MessageHandler<>(index, encoder, decoder, messageConsumer);
        handlers.put(messageType, handler);
        return handler;
    }

    public <M> void sendTo(M message, Connection connection, NetworkDirection direction) {
        // Ignores connection and direction; handled at once here with a null sender rather than
        // sent to that client.
        handlerFor(message).deliver(message, null);
    }

    public <M> void sendToServer(M message) {
        // Handled at once here, with the client's player as sender.
        handlerFor(message).deliver(message, Minecraft.m_91087_().player);
    }

    @SuppressWarnings("unchecked")
    private <M> IndexedMessageCodec.MessageHandler<M> handlerFor(M message) {
        IndexedMessageCodec.MessageHandler<M> handler = (IndexedMessageCodec.MessageHandler<M>) handlers.get(message.getClass());
        if (handler == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName());
        }
        return handler;
    }
}
