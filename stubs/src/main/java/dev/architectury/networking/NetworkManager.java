// Stand-in for Architectury's NetworkManager: hands client-to-server payloads to their receiver in this process.
package dev.architectury.networking;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NetworkManager {
    private static final Map<CustomPacketPayload.Type<?>, BiConsumer<CustomPacketPayload, Player>> C2S = new ConcurrentHashMap<>();

    private NetworkManager() {}

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void registerC2SReceiver(CustomPacketPayload.Type<T> type, BiConsumer<T, Player> receiver) {
        C2S.put(type, (payload, player) -> receiver.accept((T) payload, player));
    }

    /** Runs the payload's server receiver with the connected player as sender (nothing when not connected). */
    public static void sendToServer(CustomPacketPayload payload) {
        ServerPlayer sender = PacketDistributor.connectedServerPlayer();
        BiConsumer<CustomPacketPayload, Player> receiver = C2S.get(payload.type());
        if (sender != null && receiver != null) receiver.accept(payload, sender);
    }
}
