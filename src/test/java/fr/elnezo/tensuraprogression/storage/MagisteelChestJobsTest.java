/*
 * Tests the pure magisteel chest inside a running game, driven by text commands through the
 * launcher. The tests check that neighbouring chests open as one scrolling menu, that items
 * shift-move between that menu and the player, and that breaking a chest drops its items and
 * closes the menu. They also cover the cluster size limit and order, the capability of a single
 * chest, limits on scroll packets and the creative tab entry. Each test first moves the shared
 * client player with playerAt to its own distant x coordinate (150000 or 151000).
 */
package fr.elnezo.tensuraprogression.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.elnezo.tensuraprogression.Game;
import fr.elnezo.tensuraprogression.client.MagisteelChestScreen;
import fr.elnezo.tensuraprogression.network.ChestScrollPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class MagisteelChestJobsTest {
    /**
     * The block id that the place commands use.
     */
    private static final String CHEST = "tensura_progression_addon:pure_magisteel_chest";

    /**
     * The player is centred on the block at y 64, and one game tick runs before it is returned.
     */
    private static ServerPlayer playerAt(int x, int z) {
        ServerPlayer p = Game.client();
        p.teleportTo(x + 0.5, 64, z + 0.5);
        Game.launcher().line("tick");
        return p;
    }

    /**
     * Reads the item-handler capability of the block entity at pos from its top face. The second
     * test shows that this is the single chest's 108 slots.
     */
    private static IItemHandler handler(ServerPlayer p, BlockPos pos) {
        return Capabilities.ItemHandler.BLOCK.getCapability(p.level().getBlockEntity(pos), Direction.UP);
    }

    @Test
    void placedChestsOpenAsOneScrollingMenuAndBreakingOneDropsItAndClosesTheMenu() {
        Launcher game = Game.launcher();
        ServerPlayer p = playerAt(150000, 0);
        game.line("place " + CHEST + " 150002 64 0");
        game.line("place " + CHEST + " 150003 64 0");
        // The eyes go straight into the second chest through its capability, without using the
        // menu.
        handler(p, new BlockPos(150003, 64, 0)).insertItem(0, new ItemStack(Items.ENDER_EYE, 5), false);
        game.line("useblock 150002 64 0");

        MagisteelChestMenu menu = (MagisteelChestMenu) p.containerMenu;
        // Worked numbers: 2 chests × 108 slots = 216 slots, which is 24 rows of 9. A maxRow of 18
        // means the window shows 24 − 18 = 6 rows.
        assertEquals(2, menu.chests);
        assertEquals(216, menu.totalSlots());
        assertEquals(18, menu.maxRow());
        // The second chest's slot 0 is combined slot 108: row 12 of the window.
        assertTrue(menu.getSlot(0).getItem().isEmpty());
        MagisteelChestScreen screen = (MagisteelChestScreen) Minecraft.getInstance().screen;
        // Each scroll of −1 moves one row, so twelve scrolls reach row 12, where window slot 0
        // shows combined slot 108.
        for (int i = 0; i < 12; i++) screen.mouseScrolled(0, 0, 0, -1);
        assertEquals(12, menu.row());
        assertEquals(5, menu.getSlot(0).getItem().getCount());

        // Shift-move to the player, then back into the combined storage.
        assertFalse(menu.quickMoveStack(p, 0).isEmpty());
        assertTrue(menu.getSlot(0).getItem().isEmpty());
        assertEquals(5, p.getInventory().countItem(Items.ENDER_EYE));
        int invSlot = -1;
        // Menu slots from VISIBLE upwards belong to the player; the loop keeps the last one that
        // holds ender eyes.
        for (int i = MagisteelChestMenu.VISIBLE; i < menu.slots.size(); i++) if (menu.getSlot(i).getItem().is(Items.ENDER_EYE)) invSlot = i;
        assertFalse(menu.quickMoveStack(p, invSlot).isEmpty());
        assertEquals(0, p.getInventory().countItem(Items.ENDER_EYE));
        // Moving the eyes back fills the first free combined slot, slot 0 of the first chest, not
        // slot 108 where they came from.
        assertEquals(5, handler(p, new BlockPos(150002, 64, 0)).getStackInSlot(0).getCount());

        game.line("break 150002 64 0");
        // The closed menu, the cleared screen and the dropped stack of 5 are checked only after
        // this tick.
        game.line("tick");
        assertSame(p.inventoryMenu, p.containerMenu);
        assertEquals(null, Minecraft.getInstance().screen);
        assertEquals(5, p.level().getEntitiesOfClass(ItemEntity.class, new AABB(new BlockPos(150002, 64, 0)).inflate(2))
                .stream().filter(e -> e.getItem().is(Items.ENDER_EYE)).mapToInt(e -> e.getItem().getCount()).sum());
        // Removes the remaining chest of the pair.
        game.line("break 150003 64 0");
    }

    @Test
    void clusterRowAndScrollLimitsCapabilityAndCreativeTab() {
        Launcher game = Game.launcher();
        ServerPlayer p = playerAt(151000, 0);
        // 65 chests in a line: the cluster stops at 64.
        for (int i = 0; i < 65; i++) game.line("place " + CHEST + " " + (151000 + i) + " 65 2");
        var first = (MagisteelChestBlockEntity) p.level().getBlockEntity(new BlockPos(151000, 65, 2));
        // MAX_CLUSTER is the limit given in the comment above, so the 65th chest is left out.
        assertEquals(MagisteelChestBlockEntity.MAX_CLUSTER, first.cluster().size());
        // The order is Y, X, Z whichever chest starts the search.
        var middle = (MagisteelChestBlockEntity) p.level().getBlockEntity(new BlockPos(151003, 65, 2));
        // Starting the search from the fourth chest still puts the chest at x 151000 first.
        assertEquals(new BlockPos(151000, 65, 2), middle.cluster().get(0).getBlockPos());
        // The capability is the chest's own 108 slots, not the cluster.
        assertEquals(MagisteelChestBlockEntity.SLOTS, handler(p, new BlockPos(151000, 65, 2)).getSlots());

        // This chest is at a different y and z from the row of 65, so it stands alone: 108 / 9 =
        // 12 rows, 12 − 6 visible = maxRow 6.
        game.line("place " + CHEST + " 151000 64 0");
        game.line("useblock 151000 64 0");
        MagisteelChestMenu menu = (MagisteelChestMenu) p.containerMenu;
        assertEquals(12, menu.totalRows());
        assertEquals(6, menu.maxRow());
        // Rows are clamped to the menu; a scroll for another window is dropped.
        PacketDistributor.sendToServer(new ChestScrollPayload(menu.containerId, 50));
        assertEquals(6, menu.row());
        PacketDistributor.sendToServer(new ChestScrollPayload(menu.containerId + 1, 2));
        assertEquals(6, menu.row());
        // The row goes from 6 to 0, not 2, so the payload sets an absolute row, which is clamped
        // at 0.
        PacketDistributor.sendToServer(new ChestScrollPayload(menu.containerId, -4));
        assertEquals(0, menu.row());
        // A chest joining the cluster while the menu is open closes it (slot count no longer matches).
        game.line("place " + CHEST + " 151001 64 0");
        game.line("tick");
        assertSame(p.inventoryMenu, p.containerMenu);

        // Posts the creative tab event on the mod bus by hand, then looks for the chest item among
        // the collected entries.
        BuildCreativeModeTabContentsEvent tab = new BuildCreativeModeTabContentsEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS);
        game.modBus.post(tab);
        assertTrue(tab.getEntries().stream().anyMatch(s -> s.is(ModStorage.MAGISTEEL_CHEST_ITEM.get())));
    }
}
