// Stand-in for Minecraft's ItemCooldowns: per-item cooldowns counted in ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private record Instance(int start, int end) { }
    private final Map<Item, Instance> cooldowns = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) { return getCooldownPercent(item, 0.0F) > 0.0F; }
    public float getCooldownPercent(Item item, float partialTick) {
        Instance i = cooldowns.get(item);
        if (i == null) return 0.0F;
        float total = i.end - i.start, left = i.end - (tickCount + partialTick);
        return total <= 0 ? 0.0F : Math.max(0.0F, Math.min(1.0F, left / total));
    }
    /**
     * Minecraft's cooldown-started and cooldown-ended hooks, which subclasses use to sync, do not
     * exist in this stub.
     */
    public void addCooldown(Item item, int ticks) { cooldowns.put(item, new Instance(tickCount, tickCount + ticks)); }
    public void removeCooldown(Item item) { cooldowns.remove(item); }
    public void tick() { tickCount++; cooldowns.values().removeIf(i -> i.end <= tickCount); }
}
