/*
 * Bootstraps the addon when NeoForge constructs the @Mod class. The constructor hands each
 * deferred registry and setup listener to the mod event bus, registers the common and client
 * config specs, and subscribes the feature managers' static handlers to the game event bus,
 * picking priorities where ordering matters. It also hooks Tensura's SKILL_PLUNDER event to
 * onSkillPlunder, which refuses, passes or queues a plundered skill based on the target's existing
 * skills, two game rules and a random roll. The id helper builds resource locations in the MOD_ID
 * namespace for other code.
 */
package fr.elnezo.tensuraprogression;

import dev.architectury.event.EventResult;

import fr.elnezo.tensuraprogression.arena.BossArenaManager;
import fr.elnezo.tensuraprogression.arena.ModEntities;
import fr.elnezo.tensuraprogression.command.BlessedCommand;
import fr.elnezo.tensuraprogression.command.ConditionalSkillCommand;
import fr.elnezo.tensuraprogression.compat.RimuruGenesisGuard;
import fr.elnezo.tensuraprogression.config.ProgressionClientConfig;
import fr.elnezo.tensuraprogression.config.ProgressionConfig;
import fr.elnezo.tensuraprogression.item.ModItems;
import fr.elnezo.tensuraprogression.network.ProgressionNetwork;
import fr.elnezo.tensuraprogression.quest.BattlewillQuestManager;
import fr.elnezo.tensuraprogression.quest.QuestManager;
import fr.elnezo.tensuraprogression.skill.AbsoluteDefenseSkill;
import fr.elnezo.tensuraprogression.skill.DragonNovaSkill;
import fr.elnezo.tensuraprogression.skill.ModSkills;
import fr.elnezo.tensuraprogression.skill.NovaSounds;
import fr.elnezo.tensuraprogression.skill.OwnerSkills;
import fr.elnezo.tensuraprogression.skill.PredationAnalysis;
import fr.elnezo.tensuraprogression.skill.SkillFxHooks;
import fr.elnezo.tensuraprogression.skill.TimeStopSkill;
import fr.elnezo.tensuraprogression.storage.ModStorage;
import fr.elnezo.tensuraprogression.structure.ModStructures;
import fr.elnezo.tensuraprogression.structure.TempestManager;
import fr.elnezo.tensuraprogression.world.PredationEnergyStealHandler;
import fr.elnezo.tensuraprogression.world.ProgressionGameRules;
import fr.elnezo.tensuraprogression.world.SpawnScaling;
import fr.elnezo.tensuraprogression.world.SpawnScalingHandler;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.event.TensuraSkillEvents;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point of the addon: registers content, configs, networking and event listeners.
 */
@Mod(TensuraProgressionAddon.MOD_ID)
public final class TensuraProgressionAddon {

    public static final String MOD_ID = "tensura_progression_addon";

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * NeoForge injects the mod-specific bus and container here. Listeners added to modEventBus
     * handle loading-time work such as registries, attributes, creative tabs and payloads, while
     * those on NeoForge.EVENT_BUS receive in-game events for the whole session.
     */
    public TensuraProgressionAddon(final IEventBus modEventBus, final ModContainer modContainer) {
        // Invoked directly rather than through a bus listener, so the game rules are set up before
        // any other registration in this constructor runs.
        ProgressionGameRules.register();

        // Deferred registers only create their entries if registered on the mod bus during
        // construction; adding one later would leave its entries unregistered.
        ModItems.ITEMS.register(modEventBus);

        ModStorage.BLOCKS.register(modEventBus);
        ModStorage.ITEMS.register(modEventBus);
        ModStorage.BLOCK_ENTITIES.register(modEventBus);
        ModStorage.MENUS.register(modEventBus);
        // Storage blocks and menus get their capability and creative-tab hookups from these two
        // mod-bus listeners.
        modEventBus.addListener(ModStorage::capabilities);
        modEventBus.addListener(ModStorage::creativeTabs);

        ModSkills.SKILLS.register(modEventBus);
        NovaSounds.SOUNDS.register(modEventBus);

        ModEntities.ENTITIES.register(modEventBus);

        ModStructures.TYPES.register(modEventBus);
        ModStructures.PIECES.register(modEventBus);

        // Runs at default priority, unlike the death listener below it.
        NeoForge.EVENT_BUS.addListener(TempestManager::tick);
        // LOWEST priority so the death is observed after the other handlers.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, TempestManager::death);

        // Supplies attributes for the entity types registered by ModEntities.ENTITIES above;
        // living entity types registered without them cannot be created.
        modEventBus.addListener(ModEntities::attributes);

        modEventBus.addListener(ModItems::addToCreativeTabs);

        // COMMON values are shared by both sides, while the CLIENT spec holds settings that only
        // the client side loads.
        modContainer.registerConfig(ModConfig.Type.COMMON, ProgressionConfig.SPEC);
        modContainer.registerConfig(ModConfig.Type.CLIENT, ProgressionClientConfig.SPEC);

        // Payload types must be declared during the mod-bus registration event before either side
        // can send them.
        modEventBus.addListener(ProgressionNetwork::register);

        // Command trees are registered on the game bus each time commands are rebuilt, not once at
        // startup.
        NeoForge.EVENT_BUS.addListener(ConditionalSkillCommand::register);
        NeoForge.EVENT_BUS.addListener(BlessedCommand::register);
        // LOWEST priority so these run after the other login handlers.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, BlessedCommand::login);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ConditionalSkillCommand::login);

        // Predation hook: may refuse a plundered skill or queue a unique one for Permanent Predation.
        TensuraSkillEvents.SKILL_PLUNDER.register(TensuraProgressionAddon::onSkillPlunder);

        // Default priority, so any cancellation by a higher-priority listener of the same event
        // happens before spawn scaling sees the entity.
        NeoForge.EVENT_BUS.addListener(SpawnScalingHandler::onEntityJoinLevel);

        // LOWEST so kills are counted after the other death handlers.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, BattlewillQuestManager::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(QuestManager::onPlayerLoggedIn);

        NeoForge.EVENT_BUS.addListener(fr.elnezo.tensuraprogression.quest.ChronicleManager::tick);
        NeoForge.EVENT_BUS.addListener(fr.elnezo.tensuraprogression.destiny.UniqueDestinyManager::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(fr.elnezo.tensuraprogression.destiny.UniqueDestinyManager::onPlayerLoggedIn);

        NeoForge.EVENT_BUS.addListener(
                fr.elnezo.tensuraprogression.enchantment.EnergyStealHandler::onLivingDamage);
        NeoForge.EVENT_BUS.addListener(
                fr.elnezo.tensuraprogression.arena.BossArenaManager::onPlayerLoggedOut);
        NeoForge.EVENT_BUS.addListener(
                fr.elnezo.tensuraprogression.arena.BossArenaManager::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(
                fr.elnezo.tensuraprogression.arena.BossArenaManager::serverTick);
        NeoForge.EVENT_BUS.addListener(
                fr.elnezo.tensuraprogression.skill.DragonBattleFormSkill::tick);
        NeoForge.EVENT_BUS.addListener(
                fr.elnezo.tensuraprogression.skill.DragonBattleFormSkill::login);
        // Like the other death listeners added with LOWEST, this sees the death after
        // normal-priority handlers have had their say.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                fr.elnezo.tensuraprogression.skill.DragonBattleFormSkill::death);
        NeoForge.EVENT_BUS.addListener(
                fr.elnezo.tensuraprogression.skill.DragonBattleFormSkill::serverTick);
        NeoForge.EVENT_BUS.addListener(
                fr.elnezo.tensuraprogression.skill.NovaCarver::tick);
        NeoForge.EVENT_BUS.addListener(
                fr.elnezo.tensuraprogression.skill.NovaCarver::stop);
        NeoForge.EVENT_BUS.addListener(
                fr.elnezo.tensuraprogression.skill.DragonAttacks::tick);
        NeoForge.EVENT_BUS.addListener(
                fr.elnezo.tensuraprogression.skill.DragonAttacks::logout);
        NeoForge.EVENT_BUS.addListener(SpawnScaling::stop);
        NeoForge.EVENT_BUS.addListener(
                fr.elnezo.tensuraprogression.world.WorldEventManager::tick);
        NeoForge.EVENT_BUS.addListener(
                fr.elnezo.tensuraprogression.world.WorldEventManager::stop);
        NeoForge.EVENT_BUS.addListener(
                fr.elnezo.tensuraprogression.world.WorldEventManager::commands);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                fr.elnezo.tensuraprogression.world.WorldEventManager::onDeath);
        NeoForge.EVENT_BUS.addListener(
                fr.elnezo.tensuraprogression.skill.DragonBattleFormSkill::stop);
        NeoForge.EVENT_BUS.addListener(
                fr.elnezo.tensuraprogression.dragon.DragonEvolution::onLogout);
        NeoForge.EVENT_BUS.addListener(
                fr.elnezo.tensuraprogression.dragon.DragonForm::tick);
        NeoForge.EVENT_BUS.addListener(
                fr.elnezo.tensuraprogression.dragon.DragonForm::size);
        NeoForge.EVENT_BUS.addListener(
                fr.elnezo.tensuraprogression.dragon.DragonForm::shapeWatch);
        NeoForge.EVENT_BUS.addListener(
                fr.elnezo.tensuraprogression.dragon.DragonForm::login);
        NeoForge.EVENT_BUS.addListener(
                fr.elnezo.tensuraprogression.dragon.DragonForm::respawn);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                fr.elnezo.tensuraprogression.dragon.DragonForm::death);

        // Listeners at equal priority on the same event run in the order they are added, so moving
        // lines within a block can reorder handlers that share an event.
        NeoForge.EVENT_BUS.addListener(fr.elnezo.tensuraprogression.dragon.DragonForm::startTracking);
        NeoForge.EVENT_BUS.addListener(fr.elnezo.tensuraprogression.skill.BattleFormLook::startTracking);
        NeoForge.EVENT_BUS.addListener(fr.elnezo.tensuraprogression.hero.HeroManager::startTracking);
        NeoForge.EVENT_BUS.addListener(fr.elnezo.tensuraprogression.hero.DemonLordManager::startTracking);
        NeoForge.EVENT_BUS.addListener(fr.elnezo.tensuraprogression.hero.DemonLordManager::tick);
        // LOW places this login handling after default-priority login listeners and before the
        // LOWEST ones such as BlessedCommand::login, when they share the same event.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, fr.elnezo.tensuraprogression.hero.DemonLordManager::login);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, fr.elnezo.tensuraprogression.hero.DemonLordManager::death);
        // The typed lambda parameter tells the bus which event class to subscribe; the same
        // refresh entry point is reached from both dimension changes and respawns.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> fr.elnezo.tensuraprogression.hero.DemonLordManager.refresh(event));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent event) -> fr.elnezo.tensuraprogression.hero.DemonLordManager.refresh(event));
        NeoForge.EVENT_BUS.addListener(fr.elnezo.tensuraprogression.hero.HeroManager::tick);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, fr.elnezo.tensuraprogression.hero.HeroManager::login);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, fr.elnezo.tensuraprogression.hero.HeroManager::death);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, fr.elnezo.tensuraprogression.hero.HeroManager::bossKill);
        // Same pattern as DemonLordManager: one refresh is reached from both dimension change and
        // respawn.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> fr.elnezo.tensuraprogression.hero.HeroManager.refresh(event));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent event) -> fr.elnezo.tensuraprogression.hero.HeroManager.refresh(event));
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW,
                fr.elnezo.tensuraprogression.skill.BattleFormLook::login);
        NeoForge.EVENT_BUS.addListener(
                fr.elnezo.tensuraprogression.skill.BattleFormLook::changedDimension);
        NeoForge.EVENT_BUS.addListener(
                fr.elnezo.tensuraprogression.skill.BattleFormLook::respawn);
        NeoForge.EVENT_BUS.addListener(fr.elnezo.tensuraprogression.skill.MimicryManager::tick);
        NeoForge.EVENT_BUS.addListener(fr.elnezo.tensuraprogression.skill.MimicryManager::tracking);
        NeoForge.EVENT_BUS.addListener(fr.elnezo.tensuraprogression.skill.MimicryManager::logout);
        NeoForge.EVENT_BUS.addListener(fr.elnezo.tensuraprogression.skill.MimicryManager::login);
        NeoForge.EVENT_BUS.addListener(fr.elnezo.tensuraprogression.skill.MimicryManager::dimension);
        NeoForge.EVENT_BUS.addListener(fr.elnezo.tensuraprogression.skill.MimicryManager::clone);
        NeoForge.EVENT_BUS.addListener(fr.elnezo.tensuraprogression.skill.MimicryManager::damage);
        // Rebirth handling waits until earlier death listeners have run, so it observes the final
        // outcome of the death.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                fr.elnezo.tensuraprogression.skill.RebirthManager::death);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                QuestManager::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                BossArenaManager::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(
                fr.elnezo.tensuraprogression.skill.RebirthManager::tick);
        NeoForge.EVENT_BUS.addListener(
                fr.elnezo.tensuraprogression.skill.DisintegrationVolleys::tick);
        // Arena protection listeners.
        NeoForge.EVENT_BUS.addListener(fr.elnezo.tensuraprogression.arena.ArenaGuard::tick);
        NeoForge.EVENT_BUS.addListener(fr.elnezo.tensuraprogression.arena.ArenaGuard::onBreak);
        NeoForge.EVENT_BUS.addListener(fr.elnezo.tensuraprogression.arena.ArenaGuard::onPlace);
        NeoForge.EVENT_BUS.addListener(fr.elnezo.tensuraprogression.arena.ArenaGuard::onFluid);
        NeoForge.EVENT_BUS.addListener(fr.elnezo.tensuraprogression.arena.ArenaGuard::onExplosion);
        NeoForge.EVENT_BUS.addListener(fr.elnezo.tensuraprogression.arena.ArenaGuard::onGriefing);
        NeoForge.EVENT_BUS.addListener(fr.elnezo.tensuraprogression.arena.ArenaGuard::onLivingDestroy);
        NeoForge.EVENT_BUS.addListener(fr.elnezo.tensuraprogression.arena.ArenaGuard::onUseOnBlock);
        NeoForge.EVENT_BUS.addListener(PredationAnalysis::tick);
        NeoForge.EVENT_BUS.addListener(PredationAnalysis::endOfTick);
        NeoForge.EVENT_BUS.addListener(OwnerSkills::login);
        NeoForge.EVENT_BUS.addListener(OwnerSkills::tick);
        // HIGHEST lets the defense skill act on incoming damage before default-priority damage
        // listeners adjust or react to it.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST,
                AbsoluteDefenseSkill::damage);
        NeoForge.EVENT_BUS.addListener(AbsoluteDefenseSkill::tick);
        NeoForge.EVENT_BUS.addListener(TimeStopSkill::tick);
        NeoForge.EVENT_BUS.addListener(TimeStopSkill::entityTick);
        NeoForge.EVENT_BUS.addListener(TimeStopSkill::logout);
        NeoForge.EVENT_BUS.addListener(TimeStopSkill::join);
        NeoForge.EVENT_BUS.addListener(TimeStopSkill::attack);
        NeoForge.EVENT_BUS.addListener(TimeStopSkill::useItem);
        // Damage and death are intercepted at HIGHEST so the time-stop logic runs before other
        // listeners of those events.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, TimeStopSkill::damage);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, TimeStopSkill::death);
        NeoForge.EVENT_BUS.addListener(TimeStopSkill::useBlock);
        NeoForge.EVENT_BUS.addListener(TimeStopSkill::useEntity);
        NeoForge.EVENT_BUS.addListener(TimeStopSkill::leftClickBlock);
        NeoForge.EVENT_BUS.addListener(TimeStopSkill::breakBlock);
        NeoForge.EVENT_BUS.addListener(TimeStopSkill::stop);

        // These hooks are installed by direct calls rather than bus listeners, so they are set up
        // exactly once during construction.
        SkillFxHooks.register();
        DragonNovaSkill.registerReleaseHook();

        // Only registered when Ultimate Ultimate Addon is present, so its classes are never
        // touched when that mod is absent.
        if (net.neoforged.fml.ModList.get().isLoaded("ultimateultimateaddon")) {
            RimuruGenesisGuard.register();
        }

        // Logged only after every registration above has completed without throwing.
        LOGGER.info("Tensura Progression Addon initialized");
    }

    /** Builds a resource location in this mod's namespace. */
    public static ResourceLocation id(final String path) {
        // For example id("core") yields tensura_progression_addon:core.
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    /**
     * Skill plunder hook. The energy steal step is delegated to
     * {@link PredationEnergyStealHandler}.
     */
    private static EventResult onSkillPlunder(final Entity source, final Entity target,
            final boolean canceled, final Changeable<ManasSkill> skill) {
        // Runs for every plunder event, before any early return, so energy stealing happens
        // whether the skill is later refused, queued or passed.
        PredationEnergyStealHandler.trySteal(source, target);

        // A missing target or an empty Changeable gives no skill to judge, so the event continues
        // unchanged.
        if (target == null || skill == null || skill.get() == null) {
            return EventResult.pass();
        }
        final Level level = target.level();
        // Stops here on the client, so the skill lookup, game-rule checks, random roll and
        // queueing below only ever happen on the server.
        if (level.isClientSide()) {
            return EventResult.pass();
        }
        // Refuse to plunder a skill the target holds permanently (not as a temporary skill).
        if (target instanceof LivingEntity living) {
            // The target's skill storage is searched for an instance of exactly the plundered
            // skill; a match that is not temporary returns interruptFalse, which stops further
            // listeners and cancels the plunder with a false result.
            final var skills = SkillAPI.getSkillsFrom(living);
            if (skills.getSkill(skill.get())
                    .filter(instance ->
                            !instance.isTemporarySkill())
                    .isPresent()) {
                return EventResult.interruptFalse();
            }
        }
        // The permanent-skill refusal above applies even when unique copying is off; only the
        // unique-skill handling below depends on this game rule.
        if (!ProgressionGameRules.copyUniqueSkills(level)) {
            return EventResult.pass();
        }
        // Only Tensura Skill objects of type UNIQUE reach the chance roll; any other skill,
        // including ManasSkill instances that are not Skill, passes unchanged.
        if (!(skill.get() instanceof Skill tensuraSkill) || tensuraSkill.getType() != Skill.SkillType.UNIQUE) {
            return EventResult.pass();
        }
        // A chance of 100 or more skips the roll entirely. For chance 30, nextInt(100) gives 0 to
        // 99; rolls 0 to 29 continue and rolls 30 to 99 refuse the copy, a 30% success rate. A
        // chance of 0 or less always refuses, because every roll is at least 0.
        final int chance = ProgressionGameRules.uniqueCopyChance(level);
        // The roll uses the target's random source, so it follows that entity's random sequence.
        if (chance < 100 && target.getRandom().nextInt(100) >= chance) {
            return EventResult.interruptFalse();
        }
        // In Permanent Predation, queue the unique skill instead of granting it directly.
        if (!canceled && target instanceof net.minecraft.server.level.ServerPlayer tp
                && PredationAnalysis.enabled()
                && PredationAnalysis.inPermanentPredation(level)) {
            // A null source still gets a printable label, so enqueue always receives a non-null
            // name.
            final net.minecraft.network.chat.Component sourceName = source == null
                    ? net.minecraft.network.chat.Component.literal("?") : source.getDisplayName();
            // A true result means the skill was queued and the direct grant is blocked; a false
            // result falls through to pass, so the normal plunder proceeds.
            if (PredationAnalysis.enqueue(tp, skill.get(), sourceName)) {
                return EventResult.interruptFalse();
            }
        }
        // Reached when copying is allowed and either the roll succeeded outside Permanent
        // Predation or enqueue declined, letting the plunder proceed as usual.
        return EventResult.pass();
    }
}
