// Stand-in for Minecraft's PlayerAdvancements: one player's progress per advancement.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;

public class PlayerAdvancements {
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) { return progress.computeIfAbsent(advancement, a -> new AdvancementProgress()); }

    /** Completes the advancement; returns false if it was already done. */
    public boolean award(AdvancementHolder advancement) {
        AdvancementProgress p = getOrStartProgress(advancement);
        if (p.isDone()) return false;
        p.grant();
        return true;
    }
}
