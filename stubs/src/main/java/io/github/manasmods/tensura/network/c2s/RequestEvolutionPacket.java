// Stand-in for Tensura's RequestEvolutionPacket: client asks the server to track an evolution target.
package io.github.manasmods.tensura.network.c2s;

import dev.architectury.networking.NetworkManager;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public record RequestEvolutionPacket(ResourceLocation race) implements CustomPacketPayload {
    public static final Type<RequestEvolutionPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tensura", "request_evolution"));

    static {
        NetworkManager.registerC2SReceiver(TYPE, RequestEvolutionPacket::handle);
    }

    public static RequestEvolutionPacket getSetTrackedEvolutionPacket(ResourceLocation race) { return new RequestEvolutionPacket(race); }

    @Override
    public Type<RequestEvolutionPacket> type() { return TYPE; }

    /** On the server: the sender's tracked evolution becomes the race (none when the id is unknown). */
    private void handle(Player sender) {
        TensuraStorages.getPlayerDataFrom(sender).setTrackedEvolution(RaceAPI.getRaceRegistry().get(race));
        TensuraStorages.getPlayerDataFrom(sender).markDirty();
    }
}
