/*
 * Tests the structure compass and the Tempest structure in a running game. A locate request is
 * sent as a client payload, and the answer is read from the text of the rendered frame. The tests
 * check the target saved in the compass's custom data, along with the HUD, the needle angle, the
 * tooltip, the cooldown and the warp-point rules. Tempest generation is also tested, with its
 * residents, Rimuru's appearance and the rewards for his death. Before a Tempest is placed with
 * the tempest helper, the ground is always laid, and clientAt moves the shared client player with
 * a chosen yaw.
 */
package fr.elnezo.tensuraprogression.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.elnezo.tensuraprogression.Game;
import fr.elnezo.tensuraprogression.arena.LnChampion;
import fr.elnezo.tensuraprogression.client.StructureCompassScreen;
import fr.elnezo.tensuraprogression.item.ModItems;
import fr.elnezo.tensuraprogression.network.StructureCompassRequestPayload;
import fr.elnezo.tensuraprogression.progress.PlayerProgressData;
import fr.elnezo.tensuraprogression.quest.QuestDifficulty;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class CompassAndTempestJobsTest {
    /**
     * The structure id used both by place_structure and by locate requests.
     */
    private static final String TEMPEST = "tensura_progression_addon:tempest";

    /** Lays the nine ground samples at y around the middle of chunk (cx, cz), then places Tempest there. */
    private static void tempest(Launcher game, int cx, int cz, int y) {
        // The middle block of the chunk: chunk 8125 gives 8125 × 16 + 8 = 130008, and chunk 1875
        // gives 30008.
        int mx = cx * 16 + 8, mz = cz * 16 + 8;
        // Offsets of −20, 0 and 20 on each axis form a 3 × 3 grid, 20 blocks apart, around the
        // middle.
        for (int dx = -20; dx <= 20; dx += 20) for (int dz = -20; dz <= 20; dz += 20)
            game.line("place minecraft:grass_block " + (mx + dx) + " " + y + " " + (mz + dz));
        // Only x and z are given, so the command picks the structure's height.
        game.line("place_structure " + TEMPEST + " " + mx + " " + mz);
    }

    /**
     * moveTo sets the head yaw and setYBodyRot the body yaw, so both face the same way before the
     * tick.
     */
    private static ServerPlayer clientAt(double x, double y, double z, float yaw) {
        ServerPlayer p = Game.client();
        p.moveTo(x, y, z, yaw, 0);
        p.setYBodyRot(yaw);
        Game.launcher().line("tick");
        return p;
    }

    /**
     * Returns a copy of the compass's custom-data tag, or an empty tag if it has none.
     */
    private static CompoundTag target(ItemStack compass) {
        return compass.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    /** The client asks the server to locate; the answer's notice as the compass screen draws it. */
    private static String locate(String id) {
        PacketDistributor.sendToServer(new StructureCompassRequestPayload(id));
        // Rendering a frame fills lastFrame. Joining its lines lets contains find the notice
        // anywhere on screen.
        Game.launcher().frame();
        return String.join("\n", Game.launcher().lastFrame);
    }

    @Test
    void usingTheCompassListsStructuresAndLocateSetsTheTargetTheHudAndTheNeedle() {
        Launcher game = Game.launcher();
        // The player stands at z 29908.5 and Tempest's middle is at z 30008, 100 blocks south. Yaw
        // 90 faces west, so the target lies to the player's left.
        ServerPlayer p = clientAt(130008.5, 71, 29908.5, 90F);
        tempest(game, 8125, 1875, 70);
        game.line("give tensura_progression_addon:structure_compass");
        game.line("use");
        StructureCompassScreen screen = (StructureCompassScreen) Minecraft.getInstance().screen;
        game.frame();
        assertTrue(game.lastFrame.contains("Tempest"));
        game.line("click Locate");
        // 100 blocks is 30008 − 29908, from the player's block z.
        assertTrue(game.lastFrame.contains("Tempest found at 130008, 30008 (100 blocks away)."), game.lastFrame.toString());
        CompoundTag tag = target(p.getMainHandItem());
        assertEquals(TEMPEST, tag.getString(StructureCompassManager.TARGET_ID));
        assertEquals(130008, tag.getInt(StructureCompassManager.TARGET_X));
        assertEquals(30008, tag.getInt(StructureCompassManager.TARGET_Z));
        assertEquals("minecraft:overworld", tag.getString(StructureCompassManager.TARGET_DIMENSION));
        // Locating leaves the same compass screen open.
        assertTrue(screen == Minecraft.getInstance().screen);

        // Held with no screen open: the HUD shows the target; the needle points at it.
        Minecraft.getInstance().setScreen(null);
        game.line("tick");
        assertTrue(game.lastFrame.contains("Tempest"));
        // The HUD arrow ◀ points left, which fits the facing described above.
        assertTrue(game.lastFrame.contains("100 blocks \u25c0"), game.lastFrame.toString());
        float angle = ItemProperties.getProperty(p.getMainHandItem(), ResourceLocation.withDefaultNamespace("angle"))
                .call(p.getMainHandItem(), Minecraft.getInstance().level, p, 0);
        // The needle value for this position and facing, allowing a tolerance of 1e-4.
        assertEquals(0.75F, angle, 1e-4);
        // The tooltip shows the saved target.
        List<net.minecraft.network.chat.Component> lines = new java.util.ArrayList<>();
        // The tooltip is built with an empty context, and its first line names the saved target.
        p.getMainHandItem().getItem().appendHoverText(p.getMainHandItem(), net.minecraft.world.item.Item.TooltipContext.EMPTY, lines,
                net.minecraft.world.item.TooltipFlag.NORMAL);
        assertEquals("Target: Tempest", lines.get(0).getString());
    }

    @Test
    void locateAnswersCooldownInvalidNotFoundNotHeldAndWarpPoints() {
        Launcher game = Game.launcher();
        // Chunk 8150 gives x 130408, directly south of this player, who faces yaw 0.
        ServerPlayer p = clientAt(130408.5, 71, 29908.5, 0F);
        tempest(game, 8150, 1875, 70);
        game.line("give tensura_progression_addon:structure_compass");
        game.line("use");
        // Unknown or malformed ids are refused before the cooldown starts.
        assertTrue(locate("tensura_progression_addon:nothing").contains("Unknown structure."));
        assertTrue(locate("Not An Id!").contains("Unknown structure."));
        // Neither refusal starts the cooldown on the compass item.
        assertFalse(p.getCooldowns().isOnCooldown(ModItems.STRUCTURE_COMPASS.get()));
        // Without a spatial skill the target is set but no warp point is added.
        assertTrue(locate(TEMPEST).contains("Tempest found at 130408, 30008 (100 blocks away)."));
        // A second locate straight after a success hits the cooldown.
        assertTrue(locate(TEMPEST).contains("The compass is still recharging."));

        // With Spatial Motion a warp point is added (replacing an older compass point); full lists refuse it.
        p = clientAt(130408.5, 71, 29908.5, 0F);
        game.line("learn tensura:spatial_motion");
        game.line("give tensura_progression_addon:structure_compass");
        game.line("use");
        var data = TensuraStorages.getPlayerDataFrom(p);
        // Adds an existing compass warp point at 0, 64, 0 so that it can be replaced.
        data.addWarpPoint(CompassWarp.PREFIX + "Old", 0, 64, 0, Level.OVERWORLD);
        assertTrue(locate(TEMPEST).contains("A warp point was added."));
        // A single point after the add shows that "Old" was replaced, not kept beside the new one.
        assertEquals(1, data.getWarpPoints().size());
        assertEquals(CompassWarp.PREFIX + "Tempest", data.getWarpPoints().get(0).getName());
        // The stored x carries a half-block offset: 130408.5.
        assertEquals(130408.5, data.getWarpPoints().get(0).getX());
        // Runs 100 ticks before the next locate, which is no longer refused as recharging.
        game.line("tick 100");
        // With a limit of zero, even a single point is refused as full.
        data.setMaxWarpPoints(0);
        assertTrue(locate(TEMPEST).contains("Your warp points are full."));

        // Far from any Tempest: not found within the radius (128 chunks = 2048 blocks), cooldown still paid.
        p = clientAt(-190000.5, 71, 0.5, 0F);
        game.line("give tensura_progression_addon:structure_compass");
        game.line("use");
        assertTrue(locate(TEMPEST).contains("No Tempest found within 2048 blocks."));
        assertTrue(p.getCooldowns().isOnCooldown(ModItems.STRUCTURE_COMPASS.get()));
        // Not holding it.
        p = clientAt(-190000.5, 71, 0.5, 0F);
        assertTrue(locate(TEMPEST).contains("Hold the structure compass to search."));

        // In a dimension with a ceiling no warp point is added.
        p = Game.client();
        ServerLevel nether = game.server.getLevel(Level.NETHER);
        // The player is moved into the Nether near the Tempest placed next at chunk (0, −1), whose
        // middle is 8, −8 at y 40.
        p.teleportTo(nether, 0.5, 41, -99.5, 0F, 0F);
        game.line("tick");
        tempest(game, 0, -1, 40);
        game.line("learn tensura:spatial_motion");
        game.line("give tensura_progression_addon:structure_compass");
        game.line("use");
        assertTrue(locate(TEMPEST).contains("No warp point in this dimension."));
        // The target is still saved, with the Nether as its dimension.
        assertEquals("minecraft:the_nether", target(p.getMainHandItem()).getString(StructureCompassManager.TARGET_DIMENSION));
        assertTrue(TensuraStorages.getPlayerDataFrom(p).getWarpPoints().isEmpty());
    }

    @Test
    void displayNamesAreCapitalisedWords() {
        // The namespace is dropped and the path is split on "/" and "_", with each word
        // capitalised. A leading "_" does not give an empty word.
        assertEquals("Village Plains House", StructureCompassManager.displayName(ResourceLocation.parse("minecraft:village/plains_house")));
        assertEquals("Tempest", StructureCompassManager.displayName(ResourceLocation.parse("a:_tempest")));
    }

    @Test
    void tempestSettlesResidentsOnceRimuruAppearsAndHisDeathRewardsNearbyPlayers() {
        Launcher game = Game.launcher();
        // Ground below sea level or too uneven: Tempest does not generate.
        ServerPlayer p = clientAt(140008.5, 71, 140008.5, 0F);
        // Chunk (8750, 8850) has its middle at 140008, 141608. With ground at y 60 the test
        // expects no Tempest pieces there.
        tempest(game, 8750, 8850, 60);
        ServerLevel level = p.serverLevel();
        assertTrue(level.structureManager().getStructureWithPieceAt(new BlockPos(140008, 60, 141608), tempestStructure(level)).getPieces().isEmpty());

        tempest(game, 8750, 8750, 70);
        // Tempest built here: the block under the town's middle at y 69 is not air.
        assertFalse(level.getBlockState(new BlockPos(140008, 69, 140008)).isAir());
        // The test counts entities within 30 blocks of the town's middle.
        AABB town = new AABB(new BlockPos(140008, 70, 140008)).inflate(30);
        game.line("tick 40");
        List<TempestResident> residents = level.getEntitiesOfClass(TempestResident.class, town);
        // After 40 ticks the five residents are found in this order.
        assertEquals(List.of("shuna", "gobta", "rigurd", "hakurou", "kaijin"), residents.stream().map(TempestResident::residentName).toList());
        List<LnChampion> rimurus = level.getEntitiesOfClass(LnChampion.class, town);
        assertEquals(1, rimurus.size());
        assertEquals(LnChampion.Kind.RIMURU, rimurus.get(0).kind());
        assertTrue(p.getMessages().stream().anyMatch(m -> m.text().getString().equals("Rimuru Tempest has appeared in Tempest!")));
        game.line("tick 80");
        // After 80 more ticks the counts are unchanged, so neither the residents nor Rimuru were
        // spawned again.
        assertEquals(5, level.getEntitiesOfClass(TempestResident.class, town).size());
        assertEquals(1, level.getEntitiesOfClass(LnChampion.class, town).size());

        // Records the HARD seals and the experience before the kill, so the rewards can be checked
        // as differences.
        int seals = PlayerProgressData.seals(p, QuestDifficulty.HARD);
        int xp = p.totalExperience;
        LnChampion rimuru = rimurus.get(0);
        // A player attack of Float.MAX_VALUE kills him, and the player gains 3 HARD seals and 1500
        // experience.
        rimuru.hurt(level.damageSources().playerAttack(p), Float.MAX_VALUE);
        assertTrue(rimuru.isDeadOrDying());
        assertEquals(seals + 3, PlayerProgressData.seals(p, QuestDifficulty.HARD));
        assertEquals(xp + 1500, p.totalExperience);
        // Any drop is the katana; he does not return before three days.
        level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, town)
                .forEach(e -> assertTrue(e.getItem().is(ModItems.RIMURU_KATANA.get())));
        // After another 80 ticks no living champion is back in the town.
        game.line("tick 80");
        assertTrue(level.getEntitiesOfClass(LnChampion.class, town, e -> e.isAlive()).isEmpty());
    }

    /**
     * Looks up the Tempest Structure in the level's structure registry so the test can ask for its
     * pieces at a position.
     */
    private static net.minecraft.world.level.levelgen.structure.Structure tempestStructure(ServerLevel level) {
        return level.registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.STRUCTURE).get(ModStructures.TEMPEST);
    }
}
