// Stand-in for Tensura's TensuraGameRules: the Tensura game rules the addon reads.
package io.github.manasmods.tensura.world;

import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

public final class TensuraGameRules {
    private TensuraGameRules() {}

    public static final GameRules.Key<GameRules.BooleanValue> EP_STEAL =
            GameRules.register("epSteal", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.BooleanValue> SKILL_GRIEF =
            GameRules.register("skillGriefing", GameRules.Category.MISC, GameRules.BooleanValue.create(true));

    public static boolean canEpSteal(Level level) { return level.getGameRules().getBoolean(EP_STEAL); }
    public static boolean canSkillGrief(Level level) { return level.getGameRules().getBoolean(SKILL_GRIEF); }
}
