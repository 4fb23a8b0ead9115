// Stand-in for NeoForge's IPayloadContext: who sent a payload and a way to run work on the receiving side.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The sending ServerPlayer on the server side; the client's own player on the client side. */
    Player player();

    /** Runs the work at once (sender and receiver share the main thread here). */
    CompletableFuture<Void> enqueueWork(Runnable work);
}
