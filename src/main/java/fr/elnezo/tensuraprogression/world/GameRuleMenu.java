/*
 * Builds the in-game rule menu's state for a player and applies the set or reset requests the menu
 * sends back. A fixed list of rule ids, each with a group, an integer range and a step, is matched
 * by id against every game rule the server has registered. Ids with no registered rule are left
 * out of both the state and request handling. keys() fills a shared map of rule keys and a map of
 * defaults on first use, so it must run before DEFAULTS is read. Every handled request ends by
 * sending the player a fresh state.
 */
package fr.elnezo.tensuraprogression.world;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.network.GameRuleRequestPayload;
import fr.elnezo.tensuraprogression.network.GameRuleStatePayload;
import fr.elnezo.tensuraprogression.network.Notice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.GameRules;
import net.neoforged.neoforge.network.PacketDistributor;

/** Addon and Tensura game rules reachable from the in-game menu. */
public final class GameRuleMenu {
    /** {@code group}: 0 = addon, 1 = tensura. */
    private record Spec(String id, int group, int min, int max, int step) {}

    /**
     * The order here is the order of entries in state(). Min, max and step only matter for integer
     * rules: boolean rules are always sent as 0 to 1 with step 1, and any non-zero value sets them
     * true.
     */
    private static final List<Spec> SPECS = List.of(
            new Spec("predationCopyUniqueSkills", 0, 0, 1, 1),
            new Spec("predationUniqueChance", 0, 0, 100, 5),
            new Spec("predationEnergyStealPercent", 0, 0, 100, 5),
            new Spec("epScaledTensuraSpawns", 0, 0, 1, 1),
            new Spec("epScaledSpawnRadius", 0, 24, 256, 8),
            new Spec("epScaledMobStats", 0, 0, 1, 1),
            new Spec("epScaledMobDensity", 0, 0, 1, 1),
            new Spec("hiddenUniqueDestinies", 0, 0, 1, 1),
            new Spec("skillGriefing", 1, 0, 1, 1),
            new Spec("skillSteal", 1, 0, 1, 1),
            new Spec("epSteal", 1, 0, 1, 1),
            new Spec("epGainMultiplier", 1, 0, 1000, 1),
            new Spec("epDeathPenalty", 1, 0, 100, 5),
            new Spec("mpSkillCost", 1, 0, 1000, 10),
            new Spec("demonLordSeed", 1, 0, 2000000000, 50000),
            new Spec("demonLordAwaken", 1, 0, 2000000000, 1));

    /**
     * Maps a rule id to its key. It is built once by keys() and is null until then.
     */
    private static Map<String, GameRules.Key<?>> keys;
    /**
     * Holds each rule's default as an int, with booleans stored as 1 or 0. It is written only
     * inside keys().
     */
    private static final Map<String, Integer> DEFAULTS = new HashMap<>();

    private GameRuleMenu() {}

    /**
     * Synchronized so that concurrent first calls build the maps only once. A fresh GameRules
     * instance holds each rule's registered default, which is read as that rule is visited. Every
     * boolean and integer rule type is visited, not only the ids in SPECS.
     */
    private static synchronized Map<String, GameRules.Key<?>> keys() {
        if (keys != null) return keys;
        Map<String, GameRules.Key<?>> found = new HashMap<>();
        GameRules defaults = new GameRules();
        GameRules.visitGameRuleTypes(new GameRules.GameRuleTypeVisitor() {
            @Override
            public void visitBoolean(GameRules.Key<GameRules.BooleanValue> key,
                                     GameRules.Type<GameRules.BooleanValue> type) {
                found.put(key.getId(), key);
                DEFAULTS.put(key.getId(), defaults.getBoolean(key) ? 1 : 0);
            }

            @Override
            public void visitInteger(GameRules.Key<GameRules.IntegerValue> key,
                                     GameRules.Type<GameRules.IntegerValue> type) {
                found.put(key.getId(), key);
                DEFAULTS.put(key.getId(), defaults.getInt(key));
            }
        });
        keys = found;
        return keys;
    }

    private static boolean canEdit(ServerPlayer player) {
        // Requires game master permission level, the level vanilla asks for the gamerule command.
        return player.hasPermissions(Commands.LEVEL_GAMEMASTERS);
    }

    /**
     * Lists each registered rule with its current value and default, plus whether this player may
     * edit. A null message becomes an empty string.
     */
    public static GameRuleStatePayload state(ServerPlayer player, String message) {
        GameRules gameRules = player.server.getGameRules();
        List<GameRuleStatePayload.Entry> entries = new ArrayList<>();
        for (Spec spec : SPECS) {
            GameRules.Key<?> key = keys().get(spec.id());
            // An id without a registered rule is skipped rather than sent with an invented value.
            if (key == null) continue;
            GameRules.Value<?> value = gameRules.getRule(key);
            // This is read after keys() above, which is what fills DEFAULTS. It falls back to 0 if
            // the id has no recorded default.
            int defaultInt = DEFAULTS.getOrDefault(spec.id(), 0);
            if (value instanceof GameRules.BooleanValue booleanValue) {
                entries.add(new GameRuleStatePayload.Entry(spec.id(), spec.group(), true,
                        booleanValue.get() ? 1 : 0, 0, 1, 1, defaultInt));
            } else if (value instanceof GameRules.IntegerValue integerValue) {
                entries.add(new GameRuleStatePayload.Entry(spec.id(), spec.group(), false,
                        integerValue.get(), spec.min(), spec.max(), spec.step(), defaultInt));
            }
        }
        return new GameRuleStatePayload(canEdit(player), entries, message == null ? "" : message);
    }

    /** Action 1 sets a rule to the requested value, action 2 resets it to its default. */
    public static void handle(ServerPlayer player, GameRuleRequestPayload request) {
        String message = "";
        // Any other action changes nothing and only resends the state with an empty message, so it
        // works as a refresh.
        if (request.action() == 1 || request.action() == 2) {
            Spec spec = SPECS.stream()
                    .filter(candidate -> candidate.id().equals(request.id()))
                    .findFirst()
                    .orElse(null);
            // An id outside SPECS yields no key, so the request is dropped even for a game master.
            GameRules.Key<?> key = spec == null ? null : keys().get(spec.id());
            if (!canEdit(player)) {
                message = "tensura_progression_addon.gamerules.no_permission";
            } else if (key != null) {
                MinecraftServer server = player.server;
                GameRules.Value<?> value = server.getGameRules().getRule(key);
                // A reset sends the stored default down the same path as a set, so an integer
                // default is still clamped to the spec range.
                int requested = request.action() == 2
                        ? DEFAULTS.getOrDefault(spec.id(), 0)
                        : request.value();
                if (value instanceof GameRules.BooleanValue booleanValue) {
                    booleanValue.set(requested != 0, server);
                    message = Notice.of("tensura_progression_addon.gamerules.changed",
                            spec.id(), requested != 0 ? "true" : "false");
                } else if (value instanceof GameRules.IntegerValue integerValue) {
                    // Out-of-range values are pulled into the spec range: demonLordSeed at
                    // 2,100,000,000 is stored as 2,000,000,000, and predationUniqueChance at -5 as
                    // 0. The step is not enforced here.
                    int clamped = Mth.clamp(requested, spec.min(), spec.max());
                    integerValue.set(clamped, server);
                    message = Notice.of("tensura_progression_addon.gamerules.changed", spec.id(), clamped);
                }
                // This is logged for any permitted request with a known key, resets included.
                TensuraProgressionAddon.LOGGER.info("{} set gamerule {} from the addon menu",
                        player.getGameProfile().getName(), spec.id());
            }
        }
        // Sent on every path, including refused and unknown requests, so the menu shows the
        // server's current values.
        PacketDistributor.sendToPlayer(player, state(player, message));
    }
}
