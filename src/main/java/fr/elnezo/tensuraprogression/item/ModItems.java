/*
 * Registers the mod's items under the tensura_progression_addon namespace and adds them to two
 * vanilla creative tabs when those tabs are built.
 */
package fr.elnezo.tensuraprogression.item;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    /**
     * The suppliers given to this register run only when it fills the item registry, not when the
     * class loads.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("tensura_progression_addon");

    /**
     * Stack size is capped at one, so every compass holds its own custom data.
     */
    public static final DeferredItem<Item> STRUCTURE_COMPASS = ITEMS.register("structure_compass",
            () -> new StructureCompassItem(new Item.Properties().stacksTo(1)));

    // The Light Novel weapons; see LightNovelWeapons.
    public static final DeferredItem<Item> BENITORA = ITEMS.register("benitora", LightNovelWeapons.Benitora::new);
    public static final DeferredItem<Item> HAKUROU_CANE = ITEMS.register("hakurou_cane", LightNovelWeapons.HakurouCane::new);
    public static final DeferredItem<Item> GORIKI_MARU = ITEMS.register("goriki_maru", LightNovelWeapons.GorikiMaru::new);
    public static final DeferredItem<Item> RIMURU_KATANA = ITEMS.register("rimuru_katana", LightNovelWeapons.RimuruKatana::new);

    private ModItems() {
    }

    /**
     * Called once for each tab being built. Tabs other than tools and combat get nothing, and the
     * combat tab receives the four weapons in the order below.
     */
    public static void addToCreativeTabs(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
            event.accept(STRUCTURE_COMPASS);
        }
        if (event.getTabKey() == CreativeModeTabs.COMBAT) {
            event.accept(BENITORA);
            event.accept(HAKUROU_CANE);
            event.accept(GORIKI_MARU);
            event.accept(RIMURU_KATANA);
        }
    }
}
