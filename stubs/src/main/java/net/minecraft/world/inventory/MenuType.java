// Stand-in for Minecraft's MenuType: builds menus, either plainly (MenuSupplier) or from the server's extra data (NeoForge IContainerFactory).
package net.minecraft.world.inventory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.IContainerFactory;

public class MenuType<T extends AbstractContainerMenu> {
    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> { T create(int containerId, Inventory inventory); }

    private final MenuSupplier<T> supplier;
    private final IContainerFactory<T> factory;

    public MenuType(MenuSupplier<T> supplier) { this.supplier = supplier; this.factory = null; }
    public MenuType(IContainerFactory<T> factory) { this.supplier = null; this.factory = factory; }

    public T create(int containerId, Inventory inventory) { return supplier != null ? supplier.create(containerId, inventory) : factory.create(containerId, inventory, null); }
    /** The client-side menu built from the extra data the server wrote when opening it. */
    public T create(int containerId, Inventory inventory, RegistryFriendlyByteBuf data) { return factory != null ? factory.create(containerId, inventory, data) : supplier.create(containerId, inventory); }
}
