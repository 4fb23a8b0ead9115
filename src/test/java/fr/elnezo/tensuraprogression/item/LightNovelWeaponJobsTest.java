/*
 * Plays three named weapons in a running game and checks each one's on-hit passive and its use
 * art: damage, magicule cost, cooldown and action bar text. Every case goes through setUp, which
 * places the client player at its own far x, sets magicule, gives the weapon and returns the
 * zombie summoned 3 blocks ahead. The art is triggered with the use line and read back through
 * magicule and actionBar. A last test reads one weapon's tooltip from the item alone.
 */
package fr.elnezo.tensuraprogression.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.elnezo.tensuraprogression.Game;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.Test;

class LightNovelWeaponJobsTest {

    /** A client player at x facing +Z holding the weapon, with the given magicule, and a zombie 3 blocks ahead. */
    private static Zombie setUp(Launcher game, int x, String weapon, double magicule) {
        ServerPlayer p = Game.client();
        p.moveTo(x + 0.5, 64, 0.5, 0F, 0F);
        // magicule is a double, so the command receives text such as 30000.0.
        game.line("set magicule " + magicule);
        game.line("give tensura_progression_addon:" + weapon);
        game.line("summon minecraft:zombie " + (x + 0.5) + " 64 3.5");
        // Finds the zombie in the box of block (x, 64, 3) grown by 1, which holds the summon point
        // x + 0.5, 3.5.
        return p.level().getEntitiesOfClass(Zombie.class, new AABB(new BlockPos(x, 64, 3)).inflate(1)).get(0);
    }

    private static double magicule(ServerPlayer p) {
        return TensuraStorages.getExistenceFrom(p).getMagicule();
    }

    private static String actionBar(ServerPlayer p) {
        // Returns the last message the player received, taken as the art's action bar line. With
        // no messages the index is -1 and get throws.
        var messages = p.getMessages();
        return messages.get(messages.size() - 1).text().getString();
    }

    @Test
    void benitoraIgnitesOnHitAndItsCrimsonArtPaysCostAndCooldown() {
        Launcher game = Game.launcher();
        Zombie z = setUp(game, 160000, "benitora", 30_000);
        ServerPlayer p = game.player;
        // A melee hit sets the zombie on fire.
        game.line("attack minecraft:zombie");
        assertTrue(z.isOnFire());
        game.line("tick 11");
        // Health is read just before the art, so the 8 checked below excludes the earlier hit and
        // the burning.
        float health = z.getHealth();
        game.line("use");
        // The beam hits for max(4, attack) x 2 and costs 20,000 magicule, then 160 ticks of cooldown.
        assertEquals(health - 8F, z.getHealth(), 1e-4);
        assertEquals("Crimson Slash: 1 target(s) hit.", actionBar(p));
        // 30,000 − 20,000 = 10,000.
        assertEquals(10_000, magicule(p), 1e-6);
        assertTrue(p.getCooldowns().isOnCooldown(ModItems.BENITORA.get()));
        // 160 ticks clears the cooldown, so the refusal that follows comes from 10,000 being under
        // the 20,000 cost.
        game.line("tick 160");
        // Too little magicule: refused, nothing paid, no cooldown.
        game.line("use");
        assertEquals(10_000, magicule(p), 1e-6);
        assertFalse(p.getCooldowns().isOnCooldown(ModItems.BENITORA.get()));
        // Creative pays nothing but still gets the cooldown.
        p.getAbilities().instabuild = true;
        game.line("use");
        assertEquals(10_000, magicule(p), 1e-6);
        assertTrue(p.getCooldowns().isOnCooldown(ModItems.BENITORA.get()));
        p.getAbilities().instabuild = false;
    }

    @Test
    void oboroDashesAndSlowsGorikiPushesAndSmashesRimuruKatanaDrains() {
        Launcher game = Game.launcher();
        // Oboro: an 8-block dash along the look, hitting (and slowing) what lies on the path.
        Zombie z = setUp(game, 160100, "hakurou_cane", 15_000);
        ServerPlayer p = game.player;
        game.line("use");
        // Starting at z 0.5, the 8-block dash ends at z 8.5. The zombie at 3.5 lay on the path and
        // lost 10 of its 20 health, and the full 15,000 magicule was spent.
        assertEquals(8.5, p.getZ(), 1e-6);
        assertTrue(z.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        assertEquals(20F - 10F, z.getHealth(), 1e-4);
        assertEquals(0, magicule(p), 1e-6);

        // Goriki Maru: the hit pushes the target away; Splitter hits around the point ahead.
        z = setUp(game, 160200, "goriki_maru", 20_000);
        p = game.player;
        game.line("attack minecraft:zombie");
        // The zombie is pushed along +Z, the facing direction, and lifted.
        assertTrue(z.getDeltaMovement().z > 0 && z.getDeltaMovement().y > 0);
        game.line("tick 11");
        game.line("use");
        assertEquals("Splitter: 1 target(s) hit.", actionBar(p));

        // Rimuru's katana: the hit drains 1/200 of the target's magicule; Predation 1/50 more.
        z = setUp(game, 160300, "rimuru_katana", 10_000);
        p = game.player;
        // Gives the zombie 20,000 magicule by entity id so the drains have a known base. The hit
        // leaves 20,000 × 199/200 = 19,900, then Predation leaves × 49/50 = 19,502.
        game.line("set magicule 20000 " + z.getId());
        game.line("attack minecraft:zombie");
        assertEquals(20_000 * (1 - 1 / 200.0), TensuraStorages.getExistenceFrom(z).getMagicule(), 1e-6);
        game.line("tick 11");
        game.line("use");
        assertEquals(20_000 * (1 - 1 / 200.0) * (1 - 1 / 50.0), TensuraStorages.getExistenceFrom(z).getMagicule(), 1e-6);
        assertEquals("Predation: 1 target(s) drained.", actionBar(p));
    }

    @Test
    void tooltipsShowLorePassiveAndArt() {
        List<Component> lines = new ArrayList<>();
        // The lines come in a fixed order (lore, passive, art), and each is compared as plain
        // text.
        ModItems.HAKUROU_CANE.get().appendHoverText(new net.minecraft.world.item.ItemStack(ModItems.HAKUROU_CANE.get()),
                Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        assertEquals(List.of("The old swordmaster's blade, hidden in a cane.", "Passive: 25% chance to slow the target.",
                "Art (use): Oboro, a dash that cuts along its path."), lines.stream().map(Component::getString).toList());
    }
}
