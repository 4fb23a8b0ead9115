// Stand-in for Ultimate Ultimate Addon's mod class: its keyword registry and its Rimuru death handler.
package jj.ultiamte.com;

import jj.ultiamte.com.skill.genesis.EventType;
import jj.ultiamte.com.skill.genesis.SkillKeywordRegistry;
import jj.ultiamte.com.skill.genesis.UltimateGenesisSystem;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public class ultimateultimateaddon {
    public static final SkillKeywordRegistry SKILL_KEYWORD_REGISTRY = new SkillKeywordRegistry();

    /** A player who kills Rimuru Tempest runs the Rimuru Slayer genesis. */
    public void onRimuruDeath(LivingDeathEvent event) {
        ResourceLocation id = EntityType.getKey(event.getEntity().getType());
        if (id != null && "rimuru_tempest".equals(id.getPath()) && event.getSource().getEntity() instanceof ServerPlayer player)
            UltimateGenesisSystem.runForAndComplete(player, EventType.RIMURU_SLAYER, SKILL_KEYWORD_REGISTRY);
    }
}
