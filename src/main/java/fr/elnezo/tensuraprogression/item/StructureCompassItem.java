/*
 * A compass whose right-click, on the server, has StructureCompassManager build a state packet
 * that is sent to the user. Its tooltip shows a target read back from TPAStructure keys in the
 * stack's custom data, which this class only reads and never writes.
 */
package fr.elnezo.tensuraprogression.item;

import fr.elnezo.tensuraprogression.structure.StructureCompassManager;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CompassItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

public final class StructureCompassItem extends CompassItem {
    public StructureCompassItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the server side with a ServerPlayer builds and sends the packet, passing an empty
        // string and an empty list.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayer(serverPlayer, StructureCompassManager.state(serverPlayer, stack, "", List.of()));
        }
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // An absent component falls back to CustomData.EMPTY, which gives an empty tag, so the
        // hint line is shown.
        CompoundTag tag = stack.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!tag.contains("TPAStructureId")) {
            tooltip.add(Component.translatable("item.tensura_progression_addon.structure_compass.hint").withStyle(ChatFormatting.GRAY));
            return;
        }
        // Only TPAStructureId is checked, so a missing name, X, Z or dimension reads as
        // CompoundTag's empty string or 0.
        tooltip.add(Component.translatable("item.tensura_progression_addon.structure_compass.target", tag.getString("TPAStructureName"))
                .withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable("item.tensura_progression_addon.structure_compass.coordinates",
                tag.getInt("TPAStructureX"), tag.getInt("TPAStructureZ")).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.tensura_progression_addon.structure_compass.dimension", tag.getString("TPAStructureDimension"))
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
