/*
 * Reacts to the death of any entity whose registry path is rimuru_tempest when a server player
 * caused it, and runs UUA's RIMURU_SLAYER genesis pipeline for that player. It acts only while the
 * guard option is on. A bounded set of recent entity UUIDs keeps one death from being handled
 * twice. With the once option on, a per-player flag in PlayerProgressData blocks later runs. That
 * flag is set only after the pipeline returns a result. Any runtime or linkage failure in UUA's
 * code is logged, not thrown.
 */
package fr.elnezo.tensuraprogression.compat;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.config.ProgressionConfig;
import fr.elnezo.tensuraprogression.progress.PlayerProgressData;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jj.ultiamte.com.skill.genesis.EventType;
import jj.ultiamte.com.skill.genesis.UltimateGenesisSystem;
import jj.ultiamte.com.ultimateultimateaddon;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/** Runs UUA's Rimuru genesis when a player kills Rimuru Tempest, optionally only once per player. */
public final class RimuruGenesisGuard {
    /**
     * Stored in the player's progress root; it is written only when the pipeline returns a
     * non-null result, so failed runs leave once-mode open.
     */
    private static final String FLAG = "uua_rimuru_genesis_done";
    /**
     * Insertion-ordered map that evicts its oldest entry past 512 UUIDs, so the set stays bounded
     * over a long-running server.
     */
    private static final Set<UUID> HANDLED = Collections.newSetFromMap(new LinkedHashMap<UUID, Boolean>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, Boolean> eldest) {
            return size() > 512;
        }
    });

    private RimuruGenesisGuard() {}

    public static void register() {
        // LOWEST priority places this after the other listeners of the death event.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, RimuruGenesisGuard::onDeath);
    }

    /**
     * While this is true the guard is off and onDeath returns without doing anything.
     */
    public static boolean letUuaRun() {
        return !ProgressionConfig.UUA_RIMURU_GENESIS_GUARD.get();
    }

    private static boolean isRimuru(LivingEntity entity) {
        // Only the path of the entity type key is compared, so a rimuru_tempest entity from any
        // namespace matches.
        return "rimuru_tempest".equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getPath());
    }

    private static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // The cheap checks run first, so the registry lookup and config read happen only on the
        // server side.
        if (entity.level().isClientSide() || !isRimuru(entity) || letUuaRun()) return;
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        // add returns false for a UUID already present, so a second death event for the same
        // entity is ignored even if once-mode is off.
        if (!HANDLED.add(entity.getUUID())) return;
        if (ProgressionConfig.UUA_RIMURU_GENESIS_ONCE.get()
                && PlayerProgressData.root(player).getBoolean(FLAG)) {
            player.displayClientMessage(Component.translatable(
                    "tensura_progression_addon.compat.rimuru_genesis_done").withStyle(ChatFormatting.GRAY), false);
            return;
        }
        try {
            // With no known skill IDs the method returns before setting the flag, so a later kill
            // can try again.
            if (ultimateultimateaddon.SKILL_KEYWORD_REGISTRY.getKnownSkillIds().isEmpty()) return;
            // The player's completed RIMURU_SLAYER event is cleared before the run, so each
            // qualifying kill starts the pipeline from a cleared state.
            UltimateGenesisSystem.clearCompletedEvent(player.getUUID(), EventType.RIMURU_SLAYER);
            if (UltimateGenesisSystem.runForAndComplete(
                    player, EventType.RIMURU_SLAYER, ultimateultimateaddon.SKILL_KEYWORD_REGISTRY) != null) {
                PlayerProgressData.root(player).putBoolean(FLAG, true);
                player.sendSystemMessage(Component.literal(
                        "Defeating Rimuru Tempest has triggered your Ultimate Genesis!")
                        .withStyle(ChatFormatting.GOLD));
                TensuraProgressionAddon.LOGGER.info(
                        "Rimuru genesis run once for {}", player.getGameProfile().getName());
            }
        } catch (RuntimeException | LinkageError exception) {
            TensuraProgressionAddon.LOGGER.warn("Rimuru genesis guard could not run UUA's pipeline", exception);
        }
    }
}
