/*
 * Checks the energy steal enchantment and the addon's energy drain: a landing hit moves a share of
 * the victim's max EP to the attacker. For steal, that share comes from a per-level table summed
 * over hands and armour and capped at 25%, and a 20-tick cooldown applies per attacker. Energy
 * drain instead takes 8% on a chance, with no cooldown.
 */
package fr.elnezo.tensuraprogression.enchantment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.elnezo.tensuraprogression.Game;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.Test;

class EnergyStealJobsTest {

    /**
     * Levels are written as an "Enchantments" map of id to level inside the stack's custom data,
     * which getEquippedPercentage reads.
     */
    private static ItemStack enchanted(String id, int level) {
        ItemStack stack = new ItemStack(Items.IRON_SWORD);
        CompoundTag enchantments = new CompoundTag();
        enchantments.putInt(id, level);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.put("Enchantments", enchantments));
        return stack;
    }

    /** A client player at x with the given EP, and a zombie with 10,000 EP three blocks ahead. */
    private static Zombie setUp(Launcher game, int x, String give) {
        // The player gets 2,000 EP and the item; the zombie is found in a box around (x, 64, 3)
        // and then set to 10,000 EP by entity id.
        ServerPlayer p = Game.client();
        p.teleportTo(x + 0.5, 64, 0.5);
        game.line("set ep 2000");
        game.line(give);
        game.line("summon minecraft:zombie " + (x + 0.5) + " 64 3.5");
        Zombie z = p.level().getEntitiesOfClass(Zombie.class, new AABB(new BlockPos(x, 64, 3)).inflate(1)).get(0);
        game.line("set ep 10000 " + z.getId());
        return z;
    }

    @Test
    void aHitWithEnergyStealDrainsTheVictimToTheAttackerWithAPerAttackerCooldown() {
        Launcher game = Game.launcher();
        Zombie z = setUp(game, 121000, "give minecraft:iron_sword 1 tensura:energy_steal=3");
        ServerPlayer p = game.player;
        // Level 3 takes 4%: 10,000 × 0.04 = 400, so the zombie drops to 9,600 and the player rises
        // from 2,000 to 2,400.
        game.line("attack minecraft:zombie");
        // Level 3 takes 4%.
        assertEquals(9_600, EnergyHelper.getMaxEP(z), 1e-6);
        assertEquals(2_400, EnergyHelper.getMaxEP(p), 1e-6);
        // A second landing hit within 20 ticks drains nothing.
        game.line("tick 11");
        float health = z.getHealth();
        game.line("attack minecraft:zombie");
        assertTrue(z.getHealth() < health);
        assertEquals(9_600, EnergyHelper.getMaxEP(z), 1e-6);
        game.line("tick 11");
        game.line("attack minecraft:zombie");
        assertEquals(9_216, EnergyHelper.getMaxEP(z), 1e-6);
    }

    @Test
    void theLevelTableSumsHandsAndArmourUpToAQuarter() {
        Launcher game = Game.launcher();
        ServerPlayer p = Game.client();
        String steal = "tensura:energy_steal";
        // Percent per level 0 to 6; levels 5 and 6 both give 8.
        int[] percent = {0, 1, 3, 4, 6, 8, 8};
        for (int level = 0; level <= 6; level++) {
            p.setItemSlot(EquipmentSlot.MAINHAND, enchanted(steal, level));
            assertEquals(percent[level] / 100.0, EnergyStealHandler.getEquippedPercentage(p), 1e-9);
        }
        p.setItemSlot(EquipmentSlot.OFFHAND, enchanted(steal, 5));
        // Main hand level 6 (8%) plus off hand level 5 (8%) gives 16%.
        assertEquals(0.16, EnergyStealHandler.getEquippedPercentage(p), 1e-9);
        for (EquipmentSlot slot : List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET))
            p.setItemSlot(slot, enchanted(steal, 4));
        assertEquals(0.25, EnergyStealHandler.getEquippedPercentage(p), 1e-9);
        // The addon's own energy drain does not count toward the steal.
        p.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        p.setItemSlot(EquipmentSlot.OFFHAND, enchanted("tensura_progression_addon:energy_drain", 5));
        // The armour alone remains: 4 × 6% = 24%.
        assertEquals(0.24, EnergyStealHandler.getEquippedPercentage(p), 1e-9);
        game.line("leave " + p.getGameProfile().getName());
    }

    @Test
    void energyDrainOnTheMainHandStealsEightPercentOnAChance() {
        Launcher game = Game.launcher();
        Zombie z = setUp(game, 121100, "give minecraft:iron_sword 1 tensura_progression_addon:energy_drain=1");
        List<Double> seen = new ArrayList<>();
        // Twelve hits 11 ticks apart; each ratio of max EP after to before is either 1.0 or 0.92,
        // and at least one drain must occur.
        for (int i = 0; i < 12; i++) {
            double before = EnergyHelper.getMaxEP(z);
            game.line("attack minecraft:zombie");
            seen.add(EnergyHelper.getMaxEP(z) / before);
            game.line("tick 11");
        }
        // Each landing hit either drains 8% (no cooldown here) or nothing.
        assertTrue(seen.stream().allMatch(r -> Math.abs(r - 1.0) < 1e-9 || Math.abs(r - 0.92) < 1e-9), seen.toString());
        assertTrue(seen.stream().anyMatch(r -> Math.abs(r - 0.92) < 1e-9), seen.toString());
    }
}
