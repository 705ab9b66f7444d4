// Stand-in for Forge's IndexedMessageCodec: a registered message type with its encoder, decoder and handler.
package net.minecraftforge.network.simple;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class IndexedMessageCodec {
    private IndexedMessageCodec() {
    }

    public record MessageHandler<M>(int index, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        // Encodes the message as it would be sent, decodes it as the other side would, and handles it there
        void deliver(M message, ServerPlayer sender) {
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            buf.m_130130_(index);
            encoder.accept(message, buf);
            if (buf.m_130242_() != index) {
                throw new IllegalStateException("Wrong message index");
            }
            NetworkEvent.Context context = new NetworkEvent.Context(sender);
            messageConsumer.accept(decoder.apply(buf), () -> context);
        }
    }
}
