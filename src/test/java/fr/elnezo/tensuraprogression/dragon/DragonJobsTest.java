/*
 * Drives a running game through scripted launcher lines (commands, key presses, clicks, ticks) and
 * checks what is drawn on screen, what players are told, their inventories, race, attributes and
 * stored progress. It covers the True Dragon evolution, both through the evolution screen and
 * through the addon's hooks called by reflection around the host's evolveRace. It also covers the
 * report of missing requirements, and the reserving and returning of items. The rest covers the
 * dragon form skill's drain, attacks, refusals and upkeep, and the look screen and sync to
 * watchers. Each test stands its player at its own x so summoned entities do not meet, and any
 * shared registry or config change is undone in a finally block.
 */
package fr.elnezo.tensuraprogression.dragon;

import static fr.elnezo.tensuraprogression.Game.drawn;
import static fr.elnezo.tensuraprogression.Game.told;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.elnezo.tensuraprogression.Game;
import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.client.DragonEvolutionScreen;
import fr.elnezo.tensuraprogression.client.DragonFormRenderer;
import fr.elnezo.tensuraprogression.client.DragonFormScreen;
import fr.elnezo.tensuraprogression.config.ProgressionConfig;
import fr.elnezo.tensuraprogression.mixin.DivineDragonLordEvolutionMixin;
import fr.elnezo.tensuraprogression.mixin.RaceHelperEvolutionMixin;
import fr.elnezo.tensuraprogression.mixin.TrueDragonRaceMixin;
import fr.elnezo.tensuraprogression.network.DragonFormRequestPayload;
import fr.elnezo.tensuraprogression.progress.PlayerProgressData;
import io.github.dranyas.trorigins.race.true_dragon.DragonElement;
import io.github.dranyas.trorigins.storage.OriginsStorages;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.race.RaceHelper;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Dragon evolution, dragon form (skill, key, look screen, sync), form HUD. */
class DragonJobsTest {
    /**
     * Skill id used with the press and release lines; the number after it picks the mode: 0
     * toggles the form, while 1, 2 and 3 are the three attacks below.
     */
    private static final String FORM = "tensura_progression_addon:dragon_form";

    private static Launcher game() { return Game.launcher(); }

    private static void line(String line) { game().line(line); }

    /**
     * Counts every stack in the player's inventory that matches the item id, using the same
     * matcher the evolution code uses.
     */
    private static int count(ServerPlayer p, String item) { return DragonEvolution.count(p, item); }

    /**
     * True only when the player's skill storage holds the addon skill with this path.
     */
    private static boolean knows(ServerPlayer p, String path) {
        return SkillAPI.getSkillsFrom(p).getSkill(TensuraProgressionAddon.id(path)).isPresent();
    }

    /**
     * Summons at exact coordinates, then returns the live zombie within 0.01 block of them;
     * failing that it throws, so the test stops at setup instead of working with null.
     */
    private static Zombie zombie(ServerPlayer p, double x, double y, double z) {
        line("summon minecraft:zombie " + x + " " + y + " " + z);
        for (Entity e : p.serverLevel().getAllEntities())
            if (e instanceof Zombie zb && !zb.isRemoved() && zb.isAlive() && e.position().distanceTo(new net.minecraft.world.phys.Vec3(x, y, z)) < 0.01) return zb;
        throw new AssertionError("no zombie");
    }

    /** A client player on its own spot, a Divine Dragon Lord with the given EP. */
    private static ServerPlayer dragonLord(double x, double ep) {
        // Yaw and pitch 0 make the player face +z; callers pass a distinct x for each test.
        ServerPlayer p = Game.client();
        p.moveTo(x, 64, 0.5, 0, 0);
        line("set race trnightmare:divine_dragon_lord");
        line("set ep " + ep);
        return p;
    }

    /**
     * One tick lets the key open the menu, and 20 ticks after the tab click let the screen load
     * its state before its type is checked.
     */
    private static void openEvolutionScreen() {
        line("key key.tensura_progression_addon.race_evolutions");
        line("tick");
        line("click True Dragons");
        line("tick 20");
        assertInstanceOf(DragonEvolutionScreen.class, Minecraft.getInstance().screen);
    }

    /**
     * The host's three-argument evolveRace as the game runs it with the addon's mixins woven in: the player's
     * Divine Dragon Lord lists what DivineDragonLordEvolutionMixin adds at the RETURN of its getNextEvolutions,
     * and RaceHelperEvolutionMixin's HEAD gate and RETURN hook run around the call (a HEAD cancel skips the rest).
     */
    private static boolean evolveAsWoven(ServerPlayer p, ManasRace race) throws ReflectiveOperationException {
        // The hooks are looked up by name and exact parameter list, so a rename or signature
        // change fails here with NoSuchMethodException.
        Method next = DivineDragonLordEvolutionMixin.class.getDeclaredMethod("tensuraProgression$addTrueDragon",
                ManasRaceInstance.class, LivingEntity.class, CallbackInfoReturnable.class);
        Method gate = RaceHelperEvolutionMixin.class.getDeclaredMethod("tensuraProgression$gate",
                LivingEntity.class, ManasRace.class, boolean.class, boolean.class, CallbackInfoReturnable.class);
        Method finish = RaceHelperEvolutionMixin.class.getDeclaredMethod("tensuraProgression$finish",
                LivingEntity.class, ManasRace.class, boolean.class, boolean.class, CallbackInfoReturnable.class);
        // The handlers are declared methods and may not be public, so access is opened before
        // invoke.
        for (Method m : List.of(next, gate, finish)) m.setAccessible(true);
        // An anonymous subclass supplies an instance for the instance hook; the gate and finish
        // hooks are invoked with null, as static methods.
        DivineDragonLordEvolutionMixin woven = new DivineDragonLordEvolutionMixin() { };
        // The player's real race instance, kept so the finally block can put it back.
        ManasRaceInstance plain = RaceAPI.getRaceFrom(p).getRace().orElseThrow();
        // The wrapper imitates a RETURN injection: the host computes its list, the hook may extend
        // or replace it, and the hook's return value is what callers see.
        ManasRaceInstance ddl = new ManasRaceInstance(plain.getRace()) {
            @Override
            public List<ManasRace> getNextEvolutions(LivingEntity entity) {
                CallbackInfoReturnable<List<ManasRace>> cir = new CallbackInfoReturnable<>("getNextEvolutions", true, super.getNextEvolutions(entity));
                try {
                    next.invoke(woven, this, entity, cir);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                return cir.getReturnValue();
            }
        };
        // Installed on the player so RaceHelper.evolveRace reads the woven evolution list.
        RaceAPI.getRaceFrom(p).setRace(ddl);
        try {
            // A cancellable HEAD callback with no value yet; if the gate cancels, its return value
            // becomes the result and the host call and finish hook never run.
            CallbackInfoReturnable<Boolean> head = new CallbackInfoReturnable<>("evolveRace", true);
            gate.invoke(null, p, race, true, false, head);
            if (head.isCancelled()) return head.getReturnValue();
            boolean evolved = RaceHelper.evolveRace(p, race, true);
            // The finish hook sees the host's real outcome as the return value, so it can tell
            // success from failure.
            finish.invoke(null, p, race, true, false, new CallbackInfoReturnable<>("evolveRace", false, Boolean.valueOf(evolved)));
            return evolved;
        } finally {
            // After a successful evolution the player's race is already the new one, not ddl, and
            // it is left in place.
            if (RaceAPI.getRaceFrom(p).getRace().orElse(null) == ddl) RaceAPI.getRaceFrom(p).setRace(plain); // the weave ends with the call
        }
    }

    @Test
    void aDivineDragonLordEvolvesIntoTheTrueDragonOfTheChosenElement() throws ReflectiveOperationException {
        // Kept so the finally block restores the unwoven race for later tests.
        ManasRace plainTarget = DragonEvolution.targetRace();
        // The True Dragon as the game weaves it: TrueDragonRaceMixin's requirements from a Divine Dragon Lord.
        RaceAPI.getRaceRegistry().register(DragonEvolution.TARGET, new TrueDragonRaceMixin() { });
        try {
            evolveWithTheWovenHooks();
        } finally {
            RaceAPI.getRaceRegistry().register(DragonEvolution.TARGET, plainTarget);
        }
    }

    private static void evolveWithTheWovenHooks() throws ReflectiveOperationException {
        // 20,000,000 EP is above the 10,000,000 minimum reported elsewhere, so only the items can
        // block; the watcher is a second player used to check the broadcast.
        ServerPlayer p = dragonLord(1000.5, 20_000_000);
        ServerPlayer watcher = Game.other();
        // Seven fire cores are one short of the 8 shown later as "8/8"; five dragon essences
        // already meet "5/5".
        line("give tensura:element_core_fire 7");
        line("give tensura:dragon_essence 5");
        openEvolutionScreen();
        line("click Scorch");
        line("tick 10");
        assertTrue(drawn("You do not carry enough element essences."));
        // One core short: the gate refuses the host's call and reserves nothing.
        assertFalse(evolveAsWoven(p, DragonEvolution.targetRace()));
        assertTrue(told(p, "You do not carry enough element essences."));
        assertEquals(7, count(p, "tensura:element_core_fire"));
        assertEquals("trnightmare:divine_dragon_lord", DragonEvolution.race(p));

        // The eighth core makes the Scorch branch ready; Refresh and ten ticks let the screen
        // redraw its status.
        line("give tensura:element_core_fire 1");
        line("click Refresh");
        line("tick 10");
        assertTrue(drawn("Ready to evolve."));
        assertTrue(drawn("8/8") && drawn("5/5"));
        // Evolve asks for confirmation, so it needs a second click.
        line("click Evolve");
        line("click Click again");
        line("tick 10");
        // Without the mixins the host's Divine Dragon Lord has no next evolution: the screen's native call refuses.
        assertTrue(drawn("The evolution was refused."));
        // The refused attempt consumes nothing and keeps the stored choice "scorch" for the next
        // attempt.
        assertEquals(8, count(p, "tensura:element_core_fire"));
        assertEquals("scorch", PlayerProgressData.root(p).getString("dragon_choice"));
        // The requirements TrueDragonRaceMixin gives the True Dragon from a Divine Dragon Lord are met.
        assertEquals(100F, RaceAPI.getRaceFrom(p).getRace().orElseThrow().getEvolutionProgress(p, DragonEvolution.targetRace()), 1e-4);

        // Through the hooks the evolution succeeds: the race changes, Scorch gets this owner,
        // cores and essences drop to 0, the breath skill is granted, watchers are told and the
        // stored choice is cleared.
        assertTrue(evolveAsWoven(p, DragonEvolution.targetRace()));
        assertFalse(DragonEvolution.isEvolving(p));
        assertEquals("trorigins:true_dragon", DragonEvolution.race(p));
        assertEquals(p.getUUID(), OriginsStorages.getTrueDragonStorageFrom(p.getServer().overworld()).getOwner(DragonElement.SCORCH));
        assertEquals("scorch", DragonEvolution.elementOf(p));
        assertEquals(0, count(p, "tensura:element_core_fire"));
        assertEquals(0, count(p, DragonEvolution.DRAGON_ESSENCE));
        assertTrue(knows(p, "true_dragon_breath"));
        assertTrue(told(watcher, "has become the True Dragon of Scorch"));
        assertFalse(PlayerProgressData.root(p).contains("dragon_choice"));
        // With the element now owned, a refresh reports that instead of readiness.
        line("click Refresh");
        line("tick 5");
        assertTrue(drawn("You already own a true dragon element."));
    }

    @Test
    void theEvolutionReportsWhatIsMissingAndReturnsReservedItems() {
        // No race is set, so the screen's first check fails; each later refresh clears one problem
        // and shows the next: race, EP (5,000,000 is below 10,000,000), element essences, dragon
        // essences, then ownership.
        ServerPlayer p = Game.client();
        p.moveTo(1100.5, 64, 0.5, 0, 0);
        openEvolutionScreen();
        assertTrue(drawn("Only a Divine Dragon Lord can become a True Dragon."));
        line("set race trnightmare:divine_dragon_lord");
        line("set ep 5000000");
        line("click Refresh");
        line("tick 2");
        assertTrue(drawn("You need at least 10,000,000 EP."));
        line("set ep 20000000");
        line("click Refresh");
        line("tick 2");
        assertTrue(drawn("You do not carry enough element essences."));
        line("give tensura:element_core_earth 8");
        line("click Earth");
        line("click Refresh");
        line("tick 10");
        assertTrue(drawn("You do not carry enough dragon essences."));
        line("give tensura:dragon_essence 5");
        ServerPlayer rival = Game.other();
        // A rival is registered as the Earth owner only for this check, then removed from the map
        // so the rest of the test sees it free.
        OriginsStorages.getTrueDragonStorageFrom(p.getServer().overworld()).addTrueDragon(DragonElement.EARTH, rival.getUUID(), p.getServer());
        line("click Refresh");
        line("tick 2");
        assertTrue(drawn("Another player already owns this element."));
        OriginsStorages.getTrueDragonStorageFrom(p.getServer().overworld()).getTrueDragonMap().remove(DragonElement.EARTH);

        // Two ready branches and no choice: the host's evolution is refused and the player is told to choose.
        line("give tensura:element_core_water 8");
        // With earth and water both at 8 cores and no choice made, the gate refuses and asks the
        // player to choose.
        assertFalse(DragonEvolution.beforeNativeEvolution(p));
        assertTrue(told(p, "Several elements are ready"));
        // One ready branch: the items are reserved, then given back when the native evolution fails.
        p.getInventory().getItem(firstSlot(p, "tensura:element_core_water")).setCount(0);
        assertEquals(0, count(p, "tensura:element_core_water"));
        // A true result means the earth cores were taken out of the inventory and held.
        assertTrue(DragonEvolution.beforeNativeEvolution(p));
        assertEquals(0, count(p, "tensura:element_core_earth"));
        // A failed native evolution gives the held items back, so counts return to 8 and 5 and
        // nothing else changes.
        DragonEvolution.afterNativeEvolution(p, false);
        assertEquals(8, count(p, "tensura:element_core_earth"));
        assertEquals(5, count(p, DragonEvolution.DRAGON_ESSENCE));
        assertEquals("trnightmare:divine_dragon_lord", DragonEvolution.race(p));
        assertFalse(knows(p, "true_dragon_breath"));

        // The requirements TrueDragonRaceMixin returns for a Divine Dragon Lord: EP then essences, 50 each.
        line("set ep 5000000");
        ManasRaceInstance ddl = RaceAPI.getRaceFrom(p).getRace().orElseThrow();
        Map<EvolutionRequirement, Float> req = TrueDragonRequirements.fromDivineDragonLord();
        // Index 0 is taken as the EP requirement and index 1 as the essences, which relies on the
        // map's iteration order.
        List<EvolutionRequirement> keys = List.copyOf(req.keySet());
        assertEquals(List.of(50F, 50F), List.copyOf(req.values()));
        assertEquals(0.5F, keys.get(0).getProgress(ddl, p), 1e-6);
        // Four earth cores remain with five dragon essences; against 8 cores + 5 essences = 13
        // needed, progress is (4 + 5) / 13.
        p.getInventory().getItem(firstSlot(p, "tensura:element_core_earth")).shrink(4);
        assertEquals((4 + 5) / 13F, keys.get(1).getProgress(ddl, p), 1e-6);
    }

    /**
     * Returns the first matching slot, or -1 when no stack matches.
     */
    private static int firstSlot(ServerPlayer p, String item) {
        for (int i = 0; i < p.getInventory().getContainerSize(); i++)
            if (DragonEvolution.matches(p.getInventory().getItem(i), item)) return i;
        return -1;
    }

    @Test
    void theDragonFormSkillTransformsDrainsAndAttacks() {
        // 200 ticks let the dragon race grant its skill; only dragon_form is granted, not the
        // battle form.
        ServerPlayer p = dragonLord(1200.5, 20_000_000);
        line("tick 200");
        assertTrue(knows(p, "dragon_form"));
        assertFalse(knows(p, "dragon_battle_form"));
        IExistence ex = TensuraStorages.getExistenceFrom(p);
        line("press " + FORM + " 0");
        line("release " + FORM);
        assertTrue(DragonForm.isActive(p));
        assertTrue(told(p, "You transformed into a dragon! EP +50%."));
        // five seconds of drain up front: 10,000,000 max magicule at 1 per mille
        assertEquals(9_950_000, ex.getMagicule(), 1e-6);
        // The scale modifier is the body scale minus 1 (3.65 − 1 = 2.65), and max magicule gains
        // 50%: 10,000,000 × 1.5 = 15,000,000.
        assertEquals(2.65, p.getAttribute(Attributes.SCALE).getModifier(TensuraProgressionAddon.id("dragon_form_scale")).amount(), 1e-5);
        assertEquals(15_000_000, p.getAttributeValue(TensuraAttributes.MAX_MAGICULE), 1e-3);
        assertEquals(11, p.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-6);
        assertEquals(40, p.getMaxHealth(), 1e-6);
        assertEquals(1, p.getAttributeValue(NeoForgeMod.CREATIVE_FLIGHT), 1e-6);
        assertTrue(DragonFormRenderer.isTransformed(p));
        line("tick 20");
        // One second of upkeep now costs 1 per mille of the raised 15,000,000 max, so 9,950,000 −
        // 15,000 = 9,935,000, the rate the HUD shows.
        assertEquals(9_935_000, ex.getMagicule(), 1e-6);
        // the upkeep's HUD card
        assertTrue(drawn("Dragon Form"));
        assertTrue(drawn("-15,000/s"));

        // Mode 1 hits the zombie 5 blocks ahead on +z, mode 2 one 3 blocks aside on +x, and mode
        // 3, the dive, one 8 blocks toward −x.
        Zombie cone = zombie(p, 1200.5, 64, 5.5);
        line("press " + FORM + " 1");
        line("release " + FORM);
        assertTrue(cone.isDeadOrDying());
        Zombie swept = zombie(p, 1203.5, 64, 0.5);
        line("press " + FORM + " 2");
        line("release " + FORM);
        assertTrue(swept.isDeadOrDying());
        Zombie crushed = zombie(p, 1192.5, 64, 0.5);
        line("press " + FORM + " 3");
        line("release " + FORM);
        ManasSkillInstance skill = SkillAPI.getSkillsFrom(p).getSkill(TensuraProgressionAddon.id("dragon_form")).orElseThrow();
        // Using mode 3 sets its cooldown to 8.
        assertEquals(8, skill.getCoolDown(3));
        line("place minecraft:stone ~ ~-1 ~"); // a floor: the dive lands on it
        line("tick 3");
        assertTrue(crushed.isDeadOrDying());

        // Sixty ticks pass, then mode 0 toggles the form off, which removes the scale modifier,
        // restores the 10,000,000 max and leaves magicule no higher than it.
        line("tick 60");
        line("press " + FORM + " 0");
        line("release " + FORM);
        assertFalse(DragonForm.isActive(p));
        assertNull(p.getAttribute(Attributes.SCALE).getModifier(TensuraProgressionAddon.id("dragon_form_scale")));
        assertEquals(10_000_000, p.getAttributeValue(TensuraAttributes.MAX_MAGICULE), 1e-3);
        assertTrue(ex.getMagicule() <= 10_000_000);
        assertFalse(DragonFormRenderer.isTransformed(p));
    }

    @Test
    void theDragonFormRefusesAndEndsWhenItsUpkeepFails() {
        // This player has no race yet, so the form key is refused before anything else is checked.
        ServerPlayer p = Game.client();
        p.moveTo(1300.5, 64, 0.5, 0, 0);
        line("key key.tensura_progression_addon.dragon_form");
        line("tick");
        assertTrue(told(p, "Only a dragon race can take the dragon form."));
        line("set race trnightmare:divine_dragon_lord");
        // 2,000,000 EP gives a 1,000,000 max magicule, as the final assertion shows; 200 ticks
        // grant the skill.
        line("set ep 2000000");
        line("tick 200");
        IExistence ex = TensuraStorages.getExistenceFrom(p);
        // an attack needs the form and sets no cooldown when refused
        line("press " + FORM + " 1");
        line("release " + FORM);
        assertTrue(told(p, "This attack needs the dragon form."));
        // A refused attack sets no cooldown on mode 1.
        assertEquals(0, SkillAPI.getSkillsFrom(p).getSkill(TensuraProgressionAddon.id("dragon_form")).orElseThrow().getCoolDown(1));
        // The config switch is global, so it is turned back on in finally whatever happens.
        ProgressionConfig.DRAGON_FORM_ENABLED.set(false);
        try {
            line("key key.tensura_progression_addon.dragon_form");
            line("tick");
            assertTrue(told(p, "The dragon form is disabled on this server."));
        } finally {
            ProgressionConfig.DRAGON_FORM_ENABLED.set(true);
        }
        // Five seconds up front at 1 per mille of 1,000,000 is 5,000, more than 4,000, so the form
        // is refused and nothing is drained.
        ex.setMagicule(4_000);
        line("key key.tensura_progression_addon.dragon_form");
        line("tick");
        assertTrue(told(p, "Not enough magicule."));
        assertEquals(4_000, ex.getMagicule(), 1e-6);
        // A block 3 above the feet leaves too little room; the refusal also takes no magicule from
        // the 1,000,000.
        line("place minecraft:stone 1300 67 0");
        ex.setMagicule(1_000_000);
        line("key key.tensura_progression_addon.dragon_form");
        line("tick");
        assertTrue(told(p, "There is not enough space to transform."));
        assertEquals(1_000_000, ex.getMagicule(), 1e-6);
        line("break 1300 67 0");
        line("key key.tensura_progression_addon.dragon_form");
        line("tick");
        assertTrue(DragonForm.isActive(p));
        // less than a second of drain left: the upkeep ends the form
        ex.setMagicule(100);
        // In form the max is 1,500,000, so a second costs 1,500; 100 cannot pay it, the form ends,
        // the max falls back to 1,000,000 and the 100 stays untaken.
        line("tick 20");
        assertFalse(DragonForm.isActive(p));
        assertTrue(told(p, "Your magicule is exhausted: the form ends."));
        assertEquals(1_000_000, p.getAttributeValue(TensuraAttributes.MAX_MAGICULE), 1e-3);
        assertEquals(100, ex.getMagicule(), 1e-6);
    }

    @Test
    void theLookScreenSavesAndTheFormIsSyncedToWatchers() {
        ServerPlayer p = dragonLord(1400.5, 20_000_000);
        line("key key.tensura_progression_addon.race_evolutions");
        line("tick");
        line("click Dragon Form");
        line("tick 10");
        assertInstanceOf(DragonFormScreen.class, Minecraft.getInstance().screen);
        // The preview reports the tier, body scale and EP bonus before anything is saved.
        assertTrue(drawn("Tier 5, scale x3.65, EP +50%"));
        line("click Inferno");
        line("click Spike");
        line("click Save");
        line("tick");
        assertTrue(drawn("Dragon form saved."));
        // The saved look is stored under "dragon_form" in the player's progress data as a primary
        // colour, a horn count and a spikes flag.
        var look = PlayerProgressData.root(p).getCompound("dragon_form");
        assertEquals(0x8C1F2A, look.getInt("primary"));
        assertEquals(2, look.getInt("horns"));
        assertFalse(look.getBoolean("spikes"));
        line("click Back");
        line("click Close");
        // the screen's toggle request (action 2) answers with the state; the size preference scales the body
        PacketDistributor.sendToServer(new DragonFormRequestPayload(DragonFormRequestPayload.TOGGLE, 0, 0, 0, 0, 0, 100, true));
        assertTrue(DragonForm.isActive(p));
        assertEquals(3.65 - 1, p.getAttribute(Attributes.SCALE).getModifier(TensuraProgressionAddon.id("dragon_form_scale")).amount(), 1e-4);
        // an out-of-range save is clamped, and the live body follows it
        PacketDistributor.sendToServer(new DragonFormRequestPayload(DragonFormRequestPayload.SAVE, -1, 0, 0, 9, 9, 500, false));
        assertEquals(0xFFFFFF, PlayerProgressData.root(p).getCompound("dragon_form").getInt("primary"));
        assertEquals(2, PlayerProgressData.root(p).getCompound("dragon_form").getInt("horns"));
        assertEquals(3.65 * 1.2 - 1, p.getAttribute(Attributes.SCALE).getModifier(TensuraProgressionAddon.id("dragon_form_scale")).amount(), 1e-4);

        // another dragon in the same level toggles through its skill key: the client sees its form
        ServerPlayer other = Game.other();
        // Ten blocks from the first player in the same level, so the client receives its updates.
        other.moveTo(1410.5, 64, 0.5, 0, 0);
        RaceAPI.getRaceFrom(other).setRace(DragonEvolution.targetRace().createDefaultInstance());
        TensuraStorages.getExistenceFrom(other).setMagicule(1_000_000);
        // Ticks run directly for 200 ticks so the True Dragon race grants the skill to this
        // player.
        for (int i = 0; i < 200; i++) game().tick();
        ManasSkillInstance form = SkillAPI.getSkillsFrom(other).getSkill(TensuraProgressionAddon.id("dragon_form")).orElseThrow();
        assertFalse(DragonFormRenderer.isTransformed(other));
        // A server-side press of mode 0; the client renderer then sees the form, and the bounding
        // box height matches the dragon dimensions at the current scale.
        SkillAPI.getSkillsFrom(other).handleSkillPress(form, 0, 0);
        assertTrue(DragonFormRenderer.isTransformed(other));
        assertTrue(DragonForm.inDragonShape(other));
        assertEquals(DragonForm.dragonDimensions(other.getScale()).height(), other.getBbHeight(), 1e-4);
    }
}
