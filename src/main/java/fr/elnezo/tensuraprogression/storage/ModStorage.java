/*
 * Registers, under one mod id, the chest block, its item, its block entity type and its menu type.
 * capabilities() exposes each chest's own 108-slot handler, rather than its cluster, as the
 * item-handler capability. creativeTabs() adds the item to the functional blocks tab.
 */
package fr.elnezo.tensuraprogression.storage;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModStorage {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("tensura_progression_addon");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("tensura_progression_addon");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "tensura_progression_addon");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "tensura_progression_addon");

    /**
     * Hardness 6 and blast resistance 1200; drops require the correct tool; every state gives
     * light level 4.
     */
    public static final DeferredBlock<MagisteelChestBlock> MAGISTEEL_CHEST = BLOCKS.register("pure_magisteel_chest", () ->
        new MagisteelChestBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_CYAN).strength(6.0F, 1200.0F).requiresCorrectToolForDrops().sound(SoundType.NETHERITE_BLOCK).lightLevel(state -> 4)));
    public static final DeferredItem<Item> MAGISTEEL_CHEST_ITEM = ITEMS.register("pure_magisteel_chest", () ->
        new BlockItem(MAGISTEEL_CHEST.get(), new Item.Properties().fireResistant().rarity(Rarity.EPIC)) {
            @Override public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
                tooltip.add(Component.translatable("item.tensura_progression_addon.pure_magisteel_chest.tooltip").withStyle(ChatFormatting.GRAY));
            }
        });

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MagisteelChestBlockEntity>> MAGISTEEL_CHEST_ENTITY = BLOCK_ENTITIES.register("pure_magisteel_chest", () ->
        BlockEntityType.Builder.of(MagisteelChestBlockEntity::new, MAGISTEEL_CHEST.get()).build(null));
    public static final DeferredHolder<MenuType<?>, MenuType<MagisteelChestMenu>> MAGISTEEL_CHEST_MENU = MENUS.register("pure_magisteel_chest", () ->
        IMenuTypeExtension.create(MagisteelChestMenu::fromNetwork));

    private ModStorage() { }

    public static void capabilities(RegisterCapabilitiesEvent event) {
        // The side argument is ignored, so every face exposes the same single-chest handler.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, MAGISTEEL_CHEST_ENTITY.get(), (chest, side) -> chest.items);
    }

    public static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        // The item is added only to the functional blocks tab; other tabs are skipped.
        if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) event.accept(MAGISTEEL_CHEST_ITEM.get());
    }
}
