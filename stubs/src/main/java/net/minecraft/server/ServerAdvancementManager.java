// Stand-in for Minecraft's ServerAdvancementManager: the known advancements by id.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }
    /**
     * Not in Minecraft, which loads advancements from data packs.
     */
    public AdvancementHolder add(ResourceLocation id) { return advancements.computeIfAbsent(id, AdvancementHolder::new); }
}
