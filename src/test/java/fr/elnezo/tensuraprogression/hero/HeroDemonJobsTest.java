/*
 * Drives a running game through console lines, menu clicks and direct form requests to check the
 * True Hero and True Demon Lord battle forms end to end. Each test moves the shared client player
 * to its own x (2000, 2100, 2200, 2300), so mobs summoned in one test stay far from the others.
 * The helpers all go through the launcher from Game. summon, use, openForm and closeScreens issue
 * text lines. send instead posts a BattleFormRequestPayload straight to the server and waits one
 * tick.
 */
package fr.elnezo.tensuraprogression.hero;

import static fr.elnezo.tensuraprogression.Game.drawn;
import static fr.elnezo.tensuraprogression.Game.told;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.elnezo.tensuraprogression.Game;
import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.client.BattleFormScreen;
import fr.elnezo.tensuraprogression.config.ProgressionConfig;
import fr.elnezo.tensuraprogression.network.BattleFormRequestPayload;
import fr.elnezo.tensuraprogression.network.BattleLook;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** The hero ritual and form, the demon lord path and form, their HUD cards. */
class HeroDemonJobsTest {
    /**
     * Resource ids of the two awakening skills. The ritual and the path choice must grant them
     * before use can trigger the forms.
     */
    private static final String HERO = "tensura_progression_addon:hero_awakening";
    private static final String DEMON = "tensura_progression_addon:demon_lord_awakening";

    private static Launcher game() { return Game.launcher(); }

    private static void line(String line) { game().line(line); }

    /**
     * True when the player's skill storage holds a skill under this id. parse throws on a
     * malformed id rather than returning false.
     */
    private static boolean knows(ServerPlayer p, String id) {
        return SkillAPI.getSkillsFrom(p).getSkill(ResourceLocation.parse(id)).isPresent();
    }

    /**
     * Runs the summon command at y 64, then returns the first living entity in the player's level
     * within 0.01 blocks of that spot, so the caller gets the very mob it asked for. A dead body
     * at the same spot is passed over, and an empty search fails the test.
     */
    private static LivingEntity summon(ServerPlayer p, String type, double x, double z) {
        line("summon " + type + " " + x + " 64 " + z);
        for (Entity e : p.serverLevel().getAllEntities())
            if (e instanceof LivingEntity l && l.isAlive() && e.position().distanceTo(new Vec3(x, 64, z)) < 0.01) return l;
        throw new AssertionError("nothing summoned");
    }

    /**
     * Presses and then releases the skill key with a mode number. Mode 0 enters the form in both
     * tests, and higher modes pick the form's other actions.
     */
    private static void use(String skill, int mode) {
        line("press " + skill + " " + mode);
        line("release " + skill);
    }

    /**
     * Opens the race evolutions menu by key, clicks the named card, then waits 10 ticks before
     * checking that the battle form screen is the one shown. The button clicks by label made
     * afterwards rely on this screen being open.
     */
    private static void openForm(String card) {
        line("key key.tensura_progression_addon.race_evolutions");
        line("tick");
        line("click " + card);
        line("tick 10");
        assertInstanceOf(BattleFormScreen.class, Minecraft.getInstance().screen);
    }

    /**
     * Clicks the Back and Close buttons by label, in that order, to leave the screen opened by
     * openForm.
     */
    private static void closeScreens() {
        line("click Back");
        line("click Close");
    }

    /**
     * Posts a form request as if a button had been pressed, with the default look, then ticks once
     * so the server has handled it before the caller asserts. The tests also send raw action
     * numbers (11, 12) that have no named constant here.
     */
    private static void send(int action, int kind) {
        PacketDistributor.sendToServer(new BattleFormRequestPayload(action, kind, BattleLook.DEFAULT));
        line("tick");
    }

    /**
     * Spawns a Charybdis and deals 1000 damage credited to the player's attack, so the kill is the
     * player's. It counts as a hero boss kill only if the tag line ran first and the player is a
     * True Hero.
     */
    private static void killBoss(ServerPlayer p, double x, double z) {
        LivingEntity boss = summon(p, "tensura:charybdis", x, z);
        boss.hurt(p.damageSources().playerAttack(p), 1000F);
    }

    @Test
    void aTrueHeroDoesTheRitualTakesTheSeedAndUsesTheForm() {
        ServerPlayer p = Game.client();
        p.moveTo(2000.5, 64, 0.5, 0, 0);
        // Meets the ritual's needs in turn: True Hero status, base EP above 2,000,000, Charybdis
        // tagged as a hero boss before it dies, and later the village hero effect.
        line("set hero true");
        line("set ep 4000000");
        line("tag tensura:boss_for_hero tensura:charybdis");
        killBoss(p, 2003.5, 0.5);
        // 1/1 means one boss kill against a requirement of one.
        assertTrue(told(p, "Hero boss defeated: 1/1"));
        line("effect minecraft:hero_of_the_village 600");
        openForm("True Hero");
        assertTrue(drawn("Hero bosses defeated: 1/1"));
        line("click Double Awakening Ritual");
        line("tick");
        assertTrue(HeroManager.hasDoubleEgg(p));
        assertTrue(told(p, "The Double Awakening Ritual is complete"));
        // The max magicule bonus must be a permanent modifier, the kind saved with the player,
        // under a fixed id.
        AttributeInstance magicule = p.getAttribute(TensuraAttributes.MAX_MAGICULE);
        assertTrue(magicule.getPermanentModifiers().contains(magicule.getModifier(TensuraProgressionAddon.id("hero_double_egg_magicule"))));
        // With 4,000,000 EP the ritual raises both max magicule and max aura to 2,300,000 and
        // leaves 1,000,000 current magicule. The refusal test shows that 999,999 is not enough for
        // it while 2,000,000 is.
        assertEquals(2_300_000, p.getAttributeValue(TensuraAttributes.MAX_MAGICULE), 1e-3);
        assertEquals(2_300_000, p.getAttributeValue(TensuraAttributes.MAX_AURA), 1e-3);
        IExistence ex = TensuraStorages.getExistenceFrom(p);
        assertEquals(1_000_000, ex.getMagicule(), 1e-3);
        assertTrue(knows(p, HERO) && knows(p, "tensura:hero_haki"));
        line("click Take the Demon Lord Seed");
        line("tick");
        assertTrue(ex.isDemonLordSeed());
        closeScreens();

        use(HERO, 0);
        assertTrue(HeroManager.isActive(p));
        assertTrue(told(p, "The hero awakens!"));
        // Entering charges five seconds of upkeep up front: 5 × 2,300 = 11,500, leaving 988,500.
        // The form also gives 8 armor.
        assertEquals(1_000_000 - 5 * 2_300, ex.getMagicule(), 1e-3);
        assertEquals(8, p.getAttributeValue(Attributes.ARMOR), 1e-6);
        // 20 ticks is one second, so one more 2,300 is paid: 1,000,000 − 13,800 = 986,200. The HUD
        // card then shows that rate.
        line("tick 20");
        assertEquals(1_000_000 - 6 * 2_300, ex.getMagicule(), 1e-3);
        assertTrue(drawn("Hero Form") && drawn("-2,300/s"));

        // The player faces +Z from z 0.5, so this zombie stands 8 blocks straight ahead, within
        // the slash's reach.
        LivingEntity target = summon(p, "minecraft:zombie", 2000.5, 8.5);
        use(HERO, 1);
        assertTrue(target.isDeadOrDying());
        assertTrue(told(p, "Hero slash hit 1 target(s)."));
        // Poison is added first so the courage action can be seen both to cure it and to grant
        // strength.
        p.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
        use(HERO, 2);
        assertTrue(p.hasEffect(MobEffects.DAMAGE_BOOST));
        assertFalse(p.hasEffect(MobEffects.POISON));
        assertTrue(told(p, "Courage granted to 1 ally(ies)."));

        // the upkeep ends the form once the player is no longer a True Hero
        line("set hero false");
        // The next per-second upkeep check sees the lost status and ends the form, taking the
        // armor back to 0.
        line("tick 20");
        assertFalse(HeroManager.isActive(p));
        assertTrue(told(p, "Your hero aura calms down."));
        assertEquals(0, p.getAttributeValue(Attributes.ARMOR), 1e-6);
    }

    @Test
    void theHeroRitualSeedAndFormRefuseWhatIsMissing() {
        ServerPlayer p = Game.client();
        p.moveTo(2100.5, 64, 0.5, 0, 0);
        // Before the hero flag is set, even a direct request with no screen open is refused.
        send(BattleFormRequestPayload.RITUAL, 1);
        assertTrue(told(p, "This form is reserved for True Heroes."));
        line("set hero true");
        line("set ep 1000000");
        openForm("True Hero");
        send(BattleFormRequestPayload.SEED, 1);
        assertTrue(drawn("You need the double hero egg first."));
        // Each requirement is then met one at a time, exposing the next refusal in order: base EP,
        // boss kills, the raid, then current magicule.
        send(BattleFormRequestPayload.RITUAL, 1);
        assertTrue(drawn("You need 2,000,000 base EP for the ritual."));
        line("set ep 4000000");
        send(BattleFormRequestPayload.RITUAL, 1);
        assertTrue(drawn("You must defeat 1 hero bosses first."));
        // only a True Hero's kills of tagged bosses count
        summon(p, "minecraft:zombie", 2103.5, 0.5).hurt(p.damageSources().playerAttack(p), 1000F);
        line("tag tensura:boss_for_hero tensura:charybdis");
        // Nothing is counted yet, because the zombie was never a tagged boss.
        assertEquals(0, HeroManager.bossKills(p));
        killBoss(p, 2104.5, 2.5);
        assertEquals(1, HeroManager.bossKills(p));
        send(BattleFormRequestPayload.RITUAL, 1);
        assertTrue(drawn("You must defend a village from a raid first."));
        line("effect minecraft:hero_of_the_village 600");
        IExistence ex = TensuraStorages.getExistenceFrom(p);
        // 999,999 is refused with nothing charged and no egg, while 2,000,000 passes just below.
        ex.setMagicule(999_999);
        send(BattleFormRequestPayload.RITUAL, 1);
        assertTrue(drawn("Not enough magicule."));
        assertFalse(HeroManager.hasDoubleEgg(p));
        assertEquals(999_999, ex.getMagicule(), 1e-6);
        ex.setMagicule(2_000_000);
        send(BattleFormRequestPayload.RITUAL, 1);
        assertTrue(HeroManager.hasDoubleEgg(p));
        send(BattleFormRequestPayload.RITUAL, 1);
        assertTrue(drawn("You already hold the double hero egg."));
        // A repeated ritual must not stack: there is still exactly one max magicule modifier.
        assertEquals(1, p.getAttribute(TensuraAttributes.MAX_MAGICULE).getModifiers().size());
        // The config is restored in finally so a failed assertion cannot leave the seed disabled
        // for later tests.
        ProgressionConfig.HERO_ALLOW_SEED.set(false);
        try {
            send(BattleFormRequestPayload.SEED, 1);
            assertTrue(drawn("The Demon Lord Seed is disabled on this server."));
        } finally {
            ProgressionConfig.HERO_ALLOW_SEED.set(true);
        }
        line("set seed true");
        send(BattleFormRequestPayload.SEED, 1);
        assertTrue(drawn("You already carry a Demon Lord Seed."));
        // the form's entry toll is five seconds of upkeep
        ex.setMagicule(1_000);
        send(BattleFormRequestPayload.TOGGLE, 1);
        assertTrue(drawn("Not enough magicule."));
        assertFalse(HeroManager.isActive(p));
        ex.setMagicule(1_000_000);
        send(BattleFormRequestPayload.TOGGLE, 1);
        assertTrue(HeroManager.isActive(p));
        // With 1,000 left while active, the next second's 2,300 cannot be paid, so the form ends
        // on its own.
        ex.setMagicule(1_000);
        line("tick 20");
        assertFalse(HeroManager.isActive(p));
        assertTrue(told(p, "Your magicule is exhausted: the form ends."));
    }

    @Test
    void aTrueDemonLordChoosesAPathAndUsesTheForm() {
        ServerPlayer p = Game.client();
        p.moveTo(2200.5, 64, 0.5, 0, 0);
        line("set demon_lord true");
        line("set ep 4000000");
        openForm("True Demon Lord");
        // Domination is path 1. After choosing, max magicule is 2,400,000 and max aura 2,200,000,
        // carried by a single permanent modifier, and the awakening skill is granted.
        line("click Path of Domination");
        line("tick");
        assertEquals(1, DemonLordManager.path(p));
        assertTrue(told(p, "You walk the Path of Domination."));
        assertEquals(2_400_000, p.getAttributeValue(TensuraAttributes.MAX_MAGICULE), 1e-3);
        assertEquals(2_200_000, p.getAttributeValue(TensuraAttributes.MAX_AURA), 1e-3);
        assertEquals(1, p.getAttribute(TensuraAttributes.MAX_MAGICULE).getPermanentModifiers().size());
        assertTrue(knows(p, DEMON));
        // the path is chosen once and for all
        send(BattleFormRequestPayload.CHOOSE, BattleFormRequestPayload.DEMON);
        assertTrue(drawn("You have already chosen a path."));
        assertEquals(1, DemonLordManager.path(p));
        // The refused second choice also leaves no demon_path_destruction attack modifier behind.
        assertNull(p.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(TensuraProgressionAddon.id("demon_path_destruction")));
        closeScreens();

        IExistence ex = TensuraStorages.getExistenceFrom(p);
        use(DEMON, 0);
        assertTrue(DemonLordManager.isActive(p));
        // The entry toll is 5 × 2,400 = 12,000 taken from 2,000,000. Attack damage goes from the
        // base 1 to 1.5 while the form lasts.
        assertEquals(2_000_000 - 5 * 2_400, ex.getMagicule(), 1e-3);
        assertEquals(1.5, p.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-6);
        line("tick 20");
        assertTrue(drawn("Demon Lord Form") && drawn("-2,400/s"));

        // The actions are aimed by position: mode 2 reaches a zombie 6 blocks ahead, and mode 1
        // reaches one 5 blocks to the side, with the message counting 1 target.
        LivingEntity burnt = summon(p, "minecraft:zombie", 2200.5, 6.5);
        use(DEMON, 2);
        assertTrue(burnt.isDeadOrDying());
        LivingEntity feared = summon(p, "minecraft:zombie", 2205.5, 0.5);
        use(DEMON, 1);
        assertTrue(feared.isDeadOrDying());
        assertTrue(told(p, "Demon lord haki struck 1 target(s)."));
        // Harvest takes only the weak one: the zombie at 2 health dies, the full-health one does
        // not, and the player heals from 10 to 11 for the one soul.
        LivingEntity weak = summon(p, "minecraft:zombie", 2196.5, 0.5);
        LivingEntity healthy = summon(p, "minecraft:zombie", 2195.5, 3.5);
        weak.setHealth(2F);
        p.setHealth(10F);
        use(DEMON, 3);
        assertTrue(weak.isDeadOrDying());
        assertFalse(healthy.isDeadOrDying());
        assertTrue(told(p, "Harvested 1 soul(s)."));
        assertEquals(11F, p.getHealth(), 1e-4);

        // Losing the flag ends the form at the next upkeep second, and attack damage returns to 1.
        line("set demon_lord false");
        line("tick 20");
        assertFalse(DemonLordManager.isActive(p));
        assertTrue(told(p, "Your demonic aura calms down."));
        assertEquals(1, p.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-6);
    }

    @Test
    void theDemonLordRefusesAndItsPathBonusOutlivesLoginAndRespawn() {
        ServerPlayer p = Game.client();
        String name = p.getGameProfile().getName();
        p.moveTo(2300.5, 64, 0.5, 0, 0);
        // Raw action 11 with kind DEMON is refused before the flag is set, and no path is recorded
        // (-1).
        send(11, BattleFormRequestPayload.DEMON);
        assertTrue(told(p, "This form is reserved for True Demon Lords."));
        assertEquals(-1, DemonLordManager.path(p));
        line("set demon_lord true");
        openForm("True Demon Lord");
        // Without the awakening skill the toggle is refused. Raw action 12 then sets path 2,
        // taking max health from 20 to 26.
        send(BattleFormRequestPayload.TOGGLE, BattleFormRequestPayload.DEMON);
        assertTrue(drawn("You do not have the Demon Lord Awakening skill."));
        send(12, BattleFormRequestPayload.DEMON);
        assertEquals(26, p.getMaxHealth(), 1e-4);
        line("set ep 4000000");
        // The path choice granted the skill, so this refusal comes from magicule alone.
        TensuraStorages.getExistenceFrom(p).setMagicule(1_000);
        send(BattleFormRequestPayload.TOGGLE, BattleFormRequestPayload.DEMON);
        assertTrue(drawn("Not enough magicule."));
        assertFalse(DemonLordManager.isActive(p));
        closeScreens();

        // the permanent bonus is re-applied at login without stacking
        line("leave " + name);
        line("join " + name);
        // Rejoining gives a new player object, fetched again from the launcher. Its path, its 26
        // max health and its single modifier show the bonus came back once.
        ServerPlayer back = game().player;
        assertEquals(2, DemonLordManager.path(back));
        assertEquals(26, back.getMaxHealth(), 1e-4);
        assertEquals(1, back.getAttribute(Attributes.MAX_HEALTH).getModifiers().size());
        // a respawned body starts from base values: the refresh gives the bonus back
        line("respawn");
        // Respawn replaces the player object again, so the checks read game().player afresh.
        ServerPlayer fresh = game().player;
        assertEquals(26, fresh.getMaxHealth(), 1e-4);
        assertEquals(1, fresh.getAttribute(Attributes.MAX_HEALTH).getModifiers().size());
    }
}
