/*
 * Sorts an entity's race into the dragon line by substring matches on the lowercased race path,
 * which is the part after any namespace colon. True-dragon status is delegated to DragonEvolution
 * and also forces the top tier.
 */
package fr.elnezo.tensuraprogression.dragon;

import java.util.Locale;

import net.minecraft.world.entity.LivingEntity;

public final class DragonLine {
    private DragonLine() {}

    /**
     * For example, "Mod:Red_Dragon" becomes "red_dragon". A race with no colon is used whole.
     */
    private static String path(LivingEntity entity) {
        String race = DragonEvolution.race(entity).toLowerCase(Locale.ROOT);
        int colon = race.indexOf(':');
        return colon >= 0 ? race.substring(colon + 1) : race;
    }

    public static boolean isTrueDragon(LivingEntity entity) {
        return DragonEvolution.isTrueDragon(entity);
    }

    // Races whose name contains "dragonoid".
    public static boolean isDragonoid(LivingEntity entity) {
        return path(entity).contains("dragonoid");
    }

    // Any rung of the dragon line at all. Dragonoid and dragonewt races share "dragon" in their
    // names but are not counted.
    public static boolean isDragon(LivingEntity entity) {
        String path = path(entity);
        if (path.isEmpty() || path.contains("dragonoid") || path.contains("dragonewt")) return false;
        return path.contains("dragon") || path.contains("wyrm") || path.contains("drake");
    }

    // 1..5 by position on the line.
    public static int tier(LivingEntity entity) {
        // The checks run from the top tier down, and the first match wins. "lesser_drake" matches
        // "lesser" and is tier 1 before "drake" is tested. "dragon_lord" is tier 4, and a plain
        // "dragon" falls through to 3.
        String path = path(entity);
        if (isTrueDragon(entity) || path.contains("divine") || path.contains("origin")
                || path.contains("saint") || path.contains("true"))
            return 5;
        if (path.contains("lord") || path.contains("emperor") || path.contains("tyrant")
                || path.contains("prince") || path.contains("ruin"))
            return 4;
        if (path.contains("lesser")) return 1;
        if (path.contains("medium") || path.contains("drake")) return 2;
        return 3;
    }
}
