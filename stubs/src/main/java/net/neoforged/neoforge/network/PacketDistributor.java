// Stand-in for NeoForge's PacketDistributor: encodes each payload with its StreamCodec, decodes it and hands it to
// the other side's handler in this same process (single player: one client, its player connected to the server).
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private static ServerPlayer connectedServerPlayer;
    private static Player clientPlayer;

    private PacketDistributor() { }

    /** Set by the launcher: the server-side player of the local client, and that client's own player object. */
    public static void connect(ServerPlayer serverPlayer, Player client) {
        connectedServerPlayer = serverPlayer;
        clientPlayer = client;
    }

    public static void disconnect() { connect(null, null); }

    public static ServerPlayer connectedServerPlayer() { return connectedServerPlayer; }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        deliver(payload, false, connectedServerPlayer);
        for (CustomPacketPayload p : payloads) deliver(p, false, connectedServerPlayer);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Player target = isConnected(player) ? clientPlayer : null;
        deliver(payload, true, target);
        for (CustomPacketPayload p : payloads) deliver(p, true, target);
    }

    /** To the entity itself if it is the connected player, and to the connected player when it is in the same level. */
    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        boolean reaches = connectedServerPlayer != null
                && (isConnected(entity) || connectedServerPlayer.level() == entity.level());
        Player target = reaches ? clientPlayer : null;
        deliver(payload, true, target);
        for (CustomPacketPayload p : payloads) deliver(p, true, target);
    }

    private static boolean isConnected(Entity entity) {
        return entity != null && connectedServerPlayer != null
                && (entity == connectedServerPlayer || entity.getUUID().equals(connectedServerPlayer.getUUID()));
    }

    /** Encodes and decodes the payload (even with no receiver), then runs the receiving side's handler if any. */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(CustomPacketPayload payload, boolean toClient, Player receiver) {
        PayloadRegistrar.Entry<T> entry = (PayloadRegistrar.Entry<T>) PayloadRegistrar.get(payload.type().id());
        if (entry == null) return;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILTIN);
        entry.codec().encode(buf, (T) payload);
        T copy = entry.codec().decode(buf);
        IPayloadHandler<T> handler = toClient ? entry.clientHandler() : entry.serverHandler();
        if (handler == null || receiver == null) return;
        handler.handle(copy, new Context(receiver));
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}
