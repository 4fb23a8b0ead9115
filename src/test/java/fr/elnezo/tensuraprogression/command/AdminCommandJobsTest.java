/*
 * Runs the admin blessing and skill grant commands through the launcher as the client player. The
 * tests check the replies, the stored player state and the queues kept for offline players. run()
 * notes how many messages the player already has, types the command and returns only the new ones,
 * so each assertion sees one command's reply. ep() sets the maximum and current magicule and aura
 * to half the EP each. offline() creates a player the server has seen with that EP and logs them
 * out. Queued entries live in PendingBlessings and PendingSkillGrants and are applied on a tick
 * after join.
 */
package fr.elnezo.tensuraprogression.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.elnezo.tensuraprogression.Game;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.Test;

/** /tpa blessed and /tpa skill, typed by the client's player in the launcher. */
class AdminCommandJobsTest {
    /**
     * Every helper and test types its lines through this launcher handle.
     */
    private final Launcher game = Game.launcher();

    private ServerPlayer op() {
        // The op line makes the client player an operator, so the permission-gated commands become
        // available to it.
        ServerPlayer admin = Game.client();
        game.line("op " + admin.getGameProfile().getName());
        return admin;
    }

    /** The text of everything the player was told from message index {@code from} on. */
    private static String said(ServerPlayer p, int from) {
        StringBuilder out = new StringBuilder();
        // Starts at index from, so messages received before the command are skipped; a start at or
        // past the end gives an empty string.
        for (int i = from; i < p.getMessages().size(); i++) out.append(p.getMessages().get(i).text().getString()).append('\n');
        return out.toString();
    }

    private String run(ServerPlayer admin, String command) {
        // The message count before the command is where said() starts reading.
        int from = admin.getMessages().size();
        game.line(command);
        return said(admin, from);
    }

    /** Gives a player the EP (half magicule, half aura) as the host's admin `set ep` does. */
    private static void ep(ServerPlayer p, double ep) {
        // For 200 EP, both maxima and both current pools become 100.
        p.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(ep / 2);
        p.getAttribute(TensuraAttributes.MAX_AURA).setBaseValue(ep / 2);
        IExistence existence = TensuraStorages.getExistenceFrom(p);
        existence.setMagicule(ep / 2);
        existence.setAura(ep / 2);
    }

    private static String name(ServerPlayer p) {
        return p.getGameProfile().getName();
    }

    /** A player known to the server who joined with this EP and left again. */
    private String offline(double ep) {
        // The player joins first so the server knows the profile and its EP, then leaves so the
        // command sees an offline player.
        ServerPlayer p = Game.other();
        ep(p, ep);
        game.line("leave " + name(p));
        return name(p);
    }

    private ManasSkillInstance skill(ServerPlayer p, String id) {
        // Null when the player lacks the skill, which the refusal tests assert.
        return SkillAPI.getSkillsFrom(p).getSkill(ResourceLocation.parse(id)).orElse(null);
    }

    @Test
    void blessingGivesAnOnlinePlayerAtOnceAndOnlyOnce() {
        ServerPlayer admin = op();
        ServerPlayer target = Game.other();
        // A second give reports the player as already blessed instead of blessing again.
        assertTrue(run(admin, "/tpa blessed give " + name(target)).contains(name(target) + " is now blessed."));
        assertTrue(TensuraStorages.getExistenceFrom(target).isBlessed());
        assertTrue(run(admin, "/tpa blessed give " + name(target)).contains(name(target) + " is already blessed."));
    }

    @Test
    void blessingRefusesNonOpsPlayersBelowTheMinimumAndBadInput() {
        ServerPlayer user = Game.client();
        ServerPlayer target = Game.other();
        ep(target, 50);
        // Without op the command fails its permission requirement, so the dispatcher answers as it
        // does for an unknown command.
        assertTrue(run(user, "/tpa blessed give " + name(target)).contains("Unknown or incomplete command"));
        assertFalse(TensuraStorages.getExistenceFrom(target).isBlessed());

        ServerPlayer admin = op();
        // Online and below the minimum: refused, and nothing is queued for later.
        assertTrue(run(admin, "/tpa blessed give " + name(target) + " ep 100")
                .contains(name(target) + " does not meet the requirement of 100.0 EP."));
        assertFalse(TensuraStorages.getExistenceFrom(target).isBlessed());
        assertNull(PendingBlessings.get(game.server).minimum(target.getUUID()));
        // The EP argument rejects values below 0.
        assertTrue(run(admin, "/tpa blessed give " + name(target) + " ep -1").contains("must not be less than 0.0"));
        assertTrue(run(admin, "/tpa blessed give NobodyKnown").contains("That player does not exist"));
        // With 50 EP a minimum of 50 is met, so the comparison includes equality.
        assertTrue(run(admin, "/tpa blessed give " + name(target) + " ep 50").contains("is now blessed."));
    }

    @Test
    void blessingQueuesAnOfflinePlayerUntilLoginWithEnoughEp() {
        String absent = offline(500);
        // The UUID is built the way Minecraft names offline-mode players, so the queue can be read
        // without the player online.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + absent).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        ServerPlayer admin = op();
        assertTrue(run(admin, "/tpa blessed give " + absent + " ep 1000").contains(absent + " will be blessed on login once they have 1000.0 EP."));
        assertTrue(run(admin, "/tpa blessed pending " + absent).contains(absent + " has a queued blessing (minimum 1000.0 EP)."));
        // Only one blessing is queued per player; this second give leaves the 1000 EP minimum in
        // place.
        assertTrue(run(admin, "/tpa blessed give " + absent + " ep 100").contains("A blessing is already queued for this player."));
        assertEquals(1000.0, PendingBlessings.get(game.server).minimum(id));

        // Logging in with 500 EP leaves the 1000 EP blessing waiting.
        game.line("join " + absent);
        // The tick runs the login check; 500 of the 1000 EP needed leaves the blessing queued.
        game.line("tick");
        assertFalse(TensuraStorages.getExistenceFrom(game.online.get(absent)).isBlessed());
        assertEquals(1000.0, PendingBlessings.get(game.server).minimum(id));
        game.line("leave " + absent);

        assertTrue(run(admin, "/tpa blessed cancel " + absent).contains("The queued blessing for " + absent + " was cancelled."));
        assertTrue(run(admin, "/tpa blessed pending " + absent).contains("No blessing is queued for " + absent + "."));
        // A second cancel finds nothing and reports the empty queue.
        assertTrue(run(admin, "/tpa blessed cancel " + absent).contains("No blessing is queued for " + absent + "."));
        // A 400 EP minimum is below the player's 500, so the next login blesses them and removes
        // the entry.
        run(admin, "/tpa blessed give " + absent + " ep 400");
        game.line("join " + absent);
        game.line("tick");
        assertTrue(TensuraStorages.getExistenceFrom(game.online.get(absent)).isBlessed());
        assertNull(PendingBlessings.get(game.server).minimum(id));
    }

    @Test
    void skillGrantTeachesAnOnlinePlayerWithEnoughEpPermanentlyAtMasteryZero() {
        ServerPlayer admin = op();
        ServerPlayer target = Game.other();
        ep(target, 200);
        // 200 EP meets the 100 EP minimum, so the online player gets the skill at once.
        assertTrue(run(admin, "/tpa skill give " + name(target) + " tensura:gourmet ep 100")
                .contains("tensura:gourmet was given to " + name(target) + " (minimum 100.0 EP)."));
        ManasSkillInstance learned = skill(target, "tensura:gourmet");
        // Granted at mastery 0, as a permanent skill, without the tag that waives magicule cost.
        assertEquals(0, learned.getMastery());
        assertFalse(learned.isTemporarySkill());
        assertFalse(learned.getOrCreateTag().contains("NoMagiculeCost"));
    }

    @Test
    void skillGrantRefusesNonOpsLowEpUnknownSkillsAndSkillsAlreadyOwned() {
        ServerPlayer user = Game.client();
        ServerPlayer target = Game.other();
        ep(target, 50);
        assertTrue(run(user, "/tpa skill give " + name(target) + " tensura:gourmet ep 10").contains("Unknown or incomplete command"));
        assertNull(skill(target, "tensura:gourmet"));

        ServerPlayer admin = op();
        // Online and below the minimum: refused with the player's EP in the reply, and nothing is
        // queued.
        assertTrue(run(admin, "/tpa skill give " + name(target) + " tensura:gourmet ep 100")
                .contains(name(target) + " has 50.0 EP, below the minimum of 100.0."));
        assertNull(skill(target, "tensura:gourmet"));
        assertTrue(PendingSkillGrants.get(game.server).forPlayer(target.getUUID()).isEmpty());
        assertTrue(run(admin, "/tpa skill give " + name(target) + " tensura:no_such_skill ep 10").contains("Unknown skill: tensura:no_such_skill"));
        // Exactly 50 EP meets a 50 EP minimum, so this grant succeeds and the next one finds the
        // skill owned.
        run(admin, "/tpa skill give " + name(target) + " tensura:gourmet ep 50");
        assertTrue(run(admin, "/tpa skill give " + name(target) + " tensura:gourmet ep 10")
                .contains(name(target) + " already has tensura:gourmet."));
    }

    @Test
    void skillGrantQueuesForAnOfflinePlayerUpToSixtyFourAndDeliversAtLogin() {
        String absent = offline(500);
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + absent).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        ServerPlayer admin = op();
        assertTrue(run(admin, "/tpa skill give " + absent + " tensura:gourmet ep 100")
                .contains("tensura:gourmet will be given to " + absent + " on login once they have 100.0 EP."));
        run(admin, "/tpa skill give " + absent + " tensura:starved ep 1000");
        // A second grant of the same skill for the same player is refused while the first is
        // queued.
        assertTrue(run(admin, "/tpa skill give " + absent + " tensura:starved ep 10").contains("The grant could not be queued"));
        String pending = run(admin, "/tpa skill pending " + absent);
        assertTrue(pending.contains(absent + " has 2 pending skill grant(s):"));
        assertTrue(pending.contains("tensura:gourmet : EP >= 100.0") && pending.contains("tensura:starved : EP >= 1000.0"));
        assertTrue(run(admin, "/tpa skill cancel " + absent + " tensura:starved").contains("The pending grant of tensura:starved to " + absent + " was cancelled."));
        assertTrue(run(admin, "/tpa skill cancel " + absent + " tensura:starved").contains("No such grant is pending."));

        // 64 grants per player at most: with 63 more queued (e.g. skills of a removed mod), a new one is refused.
        PendingSkillGrants queue = PendingSkillGrants.get(game.server);
        // Only tensura:gourmet is left after the cancel, so these 63 entries bring the list to 64.
        for (int i = 0; i < 63; i++) queue.add(id, ResourceLocation.fromNamespaceAndPath("gone", "skill_" + i), 1);
        try {
            assertTrue(run(admin, "/tpa skill give " + absent + " tensura:starved ep 1000").contains("The grant could not be queued"));
        } finally {
            // The filler entries are removed in finally, so the list is back to one entry even if
            // the assertion fails.
            for (int i = 0; i < 63; i++) queue.remove(id, ResourceLocation.fromNamespaceAndPath("gone", "skill_" + i));
        }
        // With room again, tensura:starved is queued once more at 1000 EP.
        run(admin, "/tpa skill give " + absent + " tensura:starved ep 1000");

        game.line("join " + absent);
        ServerPlayer back = game.online.get(absent);
        // Messages are counted after the join but before the tick that delivers grants, so said()
        // returns only the delivery messages.
        int from = back.getMessages().size();
        game.line("tick");
        // 500 EP meets gourmet's 100 minimum but not starved's 1000, so only gourmet is given and
        // starved stays as the one queued entry.
        assertEquals(0, skill(back, "tensura:gourmet").getMastery());
        assertNull(skill(back, "tensura:starved"));
        String told = said(back, from);
        assertTrue(told.contains("You received the skill tensura:gourmet."));
        assertTrue(told.contains("The skill tensura:starved waits for you: reach 1000.0 EP."));
        assertEquals(1, PendingSkillGrants.get(game.server).forPlayer(id).size());
    }
}
