// Stand-in for Great Sage's GreatSageGameRules: the rule that enables the Sage's tools.
package dev.dedek.greatsage;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;

public final class GreatSageGameRules {
    private GreatSageGameRules() {}

    public static final GameRules.Key<GameRules.BooleanValue> TOOLS =
            GameRules.register("greatSageTools", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));

    public static boolean tools(ServerPlayer player) { return player.level().getGameRules().getBoolean(TOOLS); }
}
