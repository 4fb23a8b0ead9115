// Stand-in for Minecraft's ServerPlayer: a player on the server; messages are kept and printed to stdout, menus opened are kept, teleports move it between levels.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    /** One chat line as the player was told it. */
    public record Message(Component text, boolean actionBar) { }

    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private final List<Message> messages = new ArrayList<>();
    private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private float respawnAngle;
    private boolean respawnForced, spectator;
    private int containerCounter;
    /** The extra data written by the last openMenu(provider, writer) call (the client builds its menu from it). */
    public RegistryFriendlyByteBuf lastMenuData;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level == null ? BlockPos.ZERO : level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    @Override public MinecraftServer getServer() { return server; }
    public PlayerAdvancements getAdvancements() { return advancements; }
    @Override public boolean isSpectator() { return spectator; }
    public void setSpectator(boolean v) { spectator = v; }

    // --- messages ---
    @Override public void displayClientMessage(Component message, boolean actionBar) {
        messages.add(new Message(message, actionBar));
        System.out.println("[" + getGameProfile().getName() + (actionBar ? " actionbar] " : " chat] ") + message.getString());
    }
    @Override public void sendSystemMessage(Component message) { displayClientMessage(message, false); }
    public void sendSystemMessage(Component message, boolean overlay) { displayClientMessage(message, overlay); }
    /** Every message this player was told, oldest first. */
    public List<Message> getMessages() { return messages; }

    // --- teleport / respawn ---
    public void teleportTo(ServerLevel dest, double x, double y, double z, float yRot, float xRot) {
        teleportTo(dest, x, y, z, Set.<RelativeMovement>of(), yRot, xRot);
        setYHeadRot(yRot);
    }
    public BlockPos getRespawnPosition() { return respawnPosition; }
    public ResourceKey<Level> getRespawnDimension() { return respawnDimension; }
    public float getRespawnAngle() { return respawnAngle; }
    public boolean isRespawnForced() { return respawnForced; }
    public void setRespawnPosition(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        if (pos == null) { respawnPosition = null; respawnDimension = Level.OVERWORLD; respawnAngle = 0; respawnForced = false; return; }
        // The sendMessage argument is ignored here, while the game tells the player that the spawn
        // point is set when it is true and the point has changed.
        respawnDimension = dimension; respawnPosition = pos; respawnAngle = angle; respawnForced = forced;
    }
    /** Copies what survives a respawn (everything when keepEverything, as after leaving the End) from the old player object. */
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        // Inventory and experience are copied on every respawn here, while the game copies them
        // only when keepEverything is true, the keepInventory rule is on or the old player was a
        // spectator.
        getInventory().replaceWith(old.getInventory());
        getAbilities().copyFrom(old.getAbilities());
        getPersistentData().merge(old.getPersistentData());
        setPermissionLevel(old.getPermissionLevel());
        experienceLevel = old.experienceLevel; totalExperience = old.totalExperience; experienceProgress = old.experienceProgress;
        getAttributes().assignBaseValues(old.getAttributes());
        if (keepEverything) {
            getAttributes().assignAllValues(old.getAttributes());
            setHealth(old.getHealth());
            old.getActiveEffects().forEach(e -> forceAddEffect(new net.minecraft.world.effect.MobEffectInstance(e), null));
        }
        respawnPosition = old.respawnPosition; respawnDimension = old.respawnDimension; respawnAngle = old.respawnAngle; respawnForced = old.respawnForced;
        messages.addAll(old.messages);
        getTags().addAll(old.getTags());
    }

    // --- menus ---
    public int nextContainerCounter() { containerCounter = containerCounter % 100 + 1; return containerCounter; }
    public java.util.OptionalInt openMenu(MenuProvider provider) { return openMenu(provider, (RegistryFriendlyByteBuf) null); }
    public java.util.OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
        extraData.accept(buf);
        lastMenuData = buf;
        return openMenu(provider, buf);
    }
    /** Opens the menu on the server, then its copy on the client with a copy of the extra data (null: none). */
    private java.util.OptionalInt openMenu(MenuProvider provider, RegistryFriendlyByteBuf extraData) {
        if (provider == null) return java.util.OptionalInt.empty();
        int id = nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(id, getInventory(), this);
        if (menu == null) return java.util.OptionalInt.empty();
        // Any menu already open is replaced here without closeContainer, while the game closes it
        // first so that the old menu's removed() runs.
        containerMenu = menu;
        System.out.println("[" + getGameProfile().getName() + " menu] " + provider.getDisplayName().getString());
        openOnClient(menu, provider.getDisplayName(), extraData == null ? null : new RegistryFriendlyByteBuf(extraData.unwrap().copy(), registryAccess()));
        return java.util.OptionalInt.of(id);
    }
    /** The open-screen packet: the local client builds its own menu (from the extra data) and opens its registered screen. */
    private void openOnClient(AbstractContainerMenu menu, Component title, RegistryFriendlyByteBuf data) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (this != net.neoforged.neoforge.network.PacketDistributor.connectedServerPlayer() || mc.player == null || menu.getType() == null) return;
        AbstractContainerMenu client = menu.getType().create(menu.containerId, mc.player.getInventory(), data);
        mc.player.containerMenu = client;
        mc.setScreen(net.minecraft.client.gui.screens.MenuScreens.create(menu.getType(), client, mc.player.getInventory(), title));
    }
    public java.util.OptionalInt openMenu(MenuProvider provider, BlockPos pos) { return openMenu(provider, buf -> buf.writeBlockPos(pos)); }
    @Override public void closeContainer() {
        int id = containerMenu.containerId;
        containerMenu.removed(this);
        super.closeContainer();
        // The close packet: the local client closes its screen over that menu.
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (this == net.neoforged.neoforge.network.PacketDistributor.connectedServerPlayer() && mc.player != null && mc.player.containerMenu.containerId == id && mc.player.containerMenu != mc.player.inventoryMenu) {
            mc.player.containerMenu = mc.player.inventoryMenu;
            if (mc.screen instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?>) mc.setScreen(null);
        }
    }
}
