/*
 * Scrollable client screen for the Magisteel chest menu, showing a fixed window of storage rows
 * above the player inventory. The screen draws its own panel, slot frames and scroll bar; the
 * current row lives in the menu. Any row change, from the wheel or from dragging the bar, goes
 * through scrollTo(), which updates the menu locally and sends the new row with the container id
 * to the server. The header shows the chest count and the capacity, formatted with French digit
 * grouping. Registration binds the menu type to this screen.
 */
package fr.elnezo.tensuraprogression.client;

import fr.elnezo.tensuraprogression.network.ChestScrollPayload;
import fr.elnezo.tensuraprogression.storage.MagisteelChestMenu;
import fr.elnezo.tensuraprogression.storage.ModStorage;

import java.text.NumberFormat;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Le coffre Magisteel en écran à défilement : grille de 9 colonnes sur 6 rangées,
 *  molette/poignée pour parcourir le stockage. */
public final class MagisteelChestScreen extends AbstractContainerScreen<MagisteelChestMenu> {
    /**
     * Colours are ARGB with full alpha.
     */
    private static final int BG = 0xFF1A1C22;
    private static final int EDGE = 0xFF3A4452;
    private static final int SLOT = 0xFF0E1014;
    private static final int SLOT_EDGE = 0xFF2A3340;
    private static final int RUNE = 0xFF5AC8E8;
    /**
     * Set by a left click on the scroll bar and cleared on any mouse release; while it is set,
     * drag events move the storage window.
     */
    private boolean draggingBar;

    public MagisteelChestScreen(MagisteelChestMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 194; // grille + barre de défilement
        this.imageHeight = 222;
        // 222 - 94 = 128, just above the player inventory, which starts at y + 140.
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        // One-pixel border around the panel, drawn before the panel fill covers its inside.
        graphics.fill(x - 1, y - 1, x + imageWidth + 1, y + imageHeight + 1, EDGE);
        graphics.fill(x, y, x + imageWidth, y + imageHeight, BG);
        graphics.fill(x, y, x + imageWidth, y + 1, RUNE); // filet runique

        // Grille visible : les slots au-delà de la capacité du stockage sont assombris.
        for (int vis = 0; vis < MagisteelChestMenu.VISIBLE; vis++) {
            // The -1 offsets draw an 18-px frame around the 16-px item area at x + 8 + col * 18, y
            // + 18 + row * 18.
            int sx = x + 8 + (vis % MagisteelChestMenu.COLS) * 18 - 1;
            int sy = y + 18 + (vis / MagisteelChestMenu.COLS) * 18 - 1;
            // menu.index(vis) maps the visible position to a storage index for the current row.
            // Indexes at or past totalSlots() get the darker colours.
            boolean inCapacity = menu.index(vis) < menu.totalSlots();
            graphics.fill(sx, sy, sx + 18, sy + 18, inCapacity ? SLOT_EDGE : 0xFF15181E);
            graphics.fill(sx + 1, sy + 1, sx + 17, sy + 17, inCapacity ? SLOT : 0xFF101216);
        }

        // Inventaire joueur + hotbar.
        int invY = y + 140;
        // Three rows of nine for the main inventory; the hotbar below is offset by 58 (54 for the
        // rows plus a 4-px gap).
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                slotBg(graphics, x + 8 + col * 18, invY + row * 18);
            }
        }
        for (int col = 0; col < 9; col++) {
            slotBg(graphics, x + 8 + col * 18, invY + 58);
        }

        // Barre de défilement.
        int barX = x + 174;
        int barY = y + 17;
        // The values 174, 17 and 108 are repeated in mouseClicked() and dragBar(), so they must
        // change together.
        int barH = 108;
        graphics.fill(barX, barY, barX + 12, barY + barH, SLOT);
        graphics.fill(barX, barY, barX + 12, barY + 1, SLOT_EDGE);
        graphics.fill(barX, barY + barH - 1, barX + 12, barY + barH, SLOT_EDGE);
        int maxRow = menu.maxRow();
        // Without scrolling, the handle fills the track. Otherwise its height is proportional to
        // visible rows over total rows, at least 10 px. If ROWS is 6 and totalRows() is 24, that
        // is 106 * 6 / 24 = 26.
        int handleH = maxRow == 0 ? barH - 2 : Math.max(10, (barH - 2) * MagisteelChestMenu.ROWS / Math.max(1, menu.totalRows()));
        // The offset scales with row / maxRow, so at the last row the handle's bottom meets the
        // track's bottom edge. Integer division rounds it down.
        int handleY = barY + 1 + (maxRow == 0 ? 0 : (barH - 2 - handleH) * menu.row() / maxRow);
        // When nothing can scroll, the handle is drawn in the dim edge colour instead of the rune
        // colour.
        graphics.fill(barX + 1, handleY, barX + 11, handleY + handleH, maxRow == 0 ? SLOT_EDGE : RUNE);
    }

    private void slotBg(GuiGraphics graphics, int x, int y) {
        graphics.fill(x - 1, y - 1, x + 17, y + 17, SLOT_EDGE);
        graphics.fill(x, y, x + 16, y + 16, SLOT);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, titleLabelX, titleLabelY, 0xFFE8F4FF, false);
        // French locale, so large capacities get French digit grouping; menu.chests is the first
        // argument of the size text.
        String capacity = NumberFormat.getIntegerInstance(Locale.FRANCE).format(menu.totalSlots());
        var size = Component.translatable("tensura_progression_addon.chest.size", menu.chests, capacity);
        // Right-aligned, 8 px from the panel's right edge.
        graphics.drawString(font, size, imageWidth - 8 - font.width(size), titleLabelY, RUNE, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFFA0A8B4, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Drawn after super.render() so the hovered item's tooltip sits on top.
        renderTooltip(graphics, mouseX, mouseY);
    }

    // --- Défilement ---

    private void scrollTo(int row) {
        // Clamped to [0, maxRow]. An unchanged row returns early, so scrolling past either end
        // sends no packet.
        int clamped = Mth.clamp(row, 0, menu.maxRow());
        if (clamped == menu.row()) {
            return;
        }
        // The local menu is updated first so the client shows the new window at once; the server
        // receives the same row for this containerId.
        menu.setRow(clamped);
        PacketDistributor.sendToServer(new ChestScrollPayload(menu.containerId, clamped));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (menu.maxRow() > 0) {
            // signum moves exactly one row per wheel event, whatever the delta; wheel up
            // (positive) lowers the row.
            scrollTo(menu.row() - (int) Math.signum(scrollY));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int barX = leftPos + 174;
        int barY = topPos + 17;
        int barH = 108;
        // Only a left click inside the 12 x 108 track starts a drag, and only when scrolling is
        // possible. The click also jumps immediately to the clicked position.
        if (button == 0 && mouseX >= barX && mouseX < barX + 12 && mouseY >= barY && mouseY < barY + barH && menu.maxRow() > 0) {
            draggingBar = true;
            dragBar(mouseY);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void dragBar(double mouseY) {
        int barY = topPos + 17;
        int barH = 108;
        int handleH = 10;
        // Maps the cursor to 0..1 over the track minus a fixed 10-px handle centred on the cursor,
        // regardless of the drawn handle height. With maxRow 18 and the mouse 54 px below barY:
        // (54 - 5) / 98 = 0.5, so the row is 9.
        float ratio = Mth.clamp((float) (mouseY - barY - handleH / 2.0) / (barH - handleH), 0.0F, 1.0F);
        scrollTo(Math.round(ratio * menu.maxRow()));
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingBar) {
            dragBar(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Cleared on any button release, not only the left button.
        draggingBar = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @EventBusSubscriber(modid = "tensura_progression_addon", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void screens(RegisterMenuScreensEvent event) {
            event.register(ModStorage.MAGISTEEL_CHEST_MENU.get(), MagisteelChestScreen::new);
        }
    }
}
