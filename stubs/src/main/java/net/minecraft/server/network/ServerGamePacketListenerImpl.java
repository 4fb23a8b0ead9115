// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; only which player it serves (no networking).
package net.minecraft.server.network;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;
    private final MinecraftServer server;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) { this.server = server; this.player = player; }
    public ServerPlayer getPlayer() { return player; }
    public void disconnect(net.minecraft.network.chat.Component reason) { System.out.println("[" + player.getGameProfile().getName() + " disconnected] " + reason.getString()); }
}
