/*
 * Registers every custom payload the addon exchanges between client and server, pairing each type
 * with its stream codec and a handler. Every client-bound payload goes to the matching
 * ClientPayloadHandler.handle overload. Each server-bound request is resolved to the sending
 * ServerPlayer and passed to one feature manager. Five request handlers (Battlewill quests,
 * quests, synthesis, unique destiny and boss arena) follow a request-then-state pattern: the
 * manager runs the action and returns a notice string, and the handler immediately sends back a
 * fresh state payload built with that notice. Every handler body runs inside enqueueWork, so game
 * state is touched on the main thread rather than the network thread.
 */
package fr.elnezo.tensuraprogression.network;

import fr.elnezo.tensuraprogression.arena.BossArenaManager;
import fr.elnezo.tensuraprogression.client.ClientPayloadHandler;
import fr.elnezo.tensuraprogression.destiny.UniqueDestinyManager;
import fr.elnezo.tensuraprogression.dragon.DragonEvolution;
import fr.elnezo.tensuraprogression.dragon.DragonForm;
import fr.elnezo.tensuraprogression.quest.BattlewillQuestManager;
import fr.elnezo.tensuraprogression.quest.QuestDifficulty;
import fr.elnezo.tensuraprogression.quest.QuestManager;
import fr.elnezo.tensuraprogression.skill.BattleFormLook;
import fr.elnezo.tensuraprogression.skill.NativeSkillManager;
import fr.elnezo.tensuraprogression.storage.MagisteelChestMenu;
import fr.elnezo.tensuraprogression.structure.StructureCompassManager;
import fr.elnezo.tensuraprogression.synthesis.SynthesisManager;
import fr.elnezo.tensuraprogression.world.GameRuleMenu;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ProgressionNetwork {
    private ProgressionNetwork() {
    }

    /**
     * Called with the payload registration event. Whether a type is registered with playToClient
     * or playToServer decides which side may receive it, so each request type and its state reply
     * are registered in opposite directions.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // Every registration below shares the version string given to this registrar.
        PayloadRegistrar registrar = event.registrar("23");
        // Client-bound handlers only hand the payload over to the client handler on the main
        // thread and do no checks of their own.
        registrar.playToClient(FormHudPayload.TYPE, FormHudPayload.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> ClientPayloadHandler.handle(payload)));
        registrar.playToServer(ChestScrollPayload.TYPE, ChestScrollPayload.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> {
            // The sender must be a server player whose currently open menu is a MagisteelChestMenu
            // with the same container id as the payload. A scroll that arrives after the chest was
            // closed or replaced is therefore ignored. For example, if the payload carries id 5
            // but the open menu now has id 6, setRow is never called.
            if (ctx.player() instanceof ServerPlayer player && player.containerMenu instanceof MagisteelChestMenu menu && menu.containerId == payload.containerId()) {
                menu.setRow(payload.row());
            }
        }));
        registrar.playToServer(DragonRequestPayload.TYPE, DragonRequestPayload.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> {
            // The instanceof test filters out contexts without a server player and binds the
            // player passed to the manager. The same guard opens every server-bound handler in
            // this method.
            if (ctx.player() instanceof ServerPlayer player) {
                // DragonEvolution receives only the element. DragonForm, GameRuleMenu and
                // BattleFormLook receive the whole payload and read its fields themselves.
                DragonEvolution.handle(player, payload.element());
            }
        }));
        registrar.playToServer(DragonFormRequestPayload.TYPE, DragonFormRequestPayload.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                DragonForm.handle(player, payload);
            }
        }));
        registrar.playToServer(GameRuleRequestPayload.TYPE, GameRuleRequestPayload.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                GameRuleMenu.handle(player, payload);
            }
        }));
        registrar.playToClient(GameRuleStatePayload.TYPE, GameRuleStatePayload.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> ClientPayloadHandler.handle(payload)));
        registrar.playToServer(BattleFormRequestPayload.TYPE, BattleFormRequestPayload.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                BattleFormLook.handle(player, payload);
            }
        }));
        registrar.playToClient(BattleFormStatePayload.TYPE, BattleFormStatePayload.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> ClientPayloadHandler.handle(payload)));
        registrar.playToClient(BattleFormSyncPayload.TYPE, BattleFormSyncPayload.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> ClientPayloadHandler.handle(payload)));
        registrar.playToClient(DragonFormStatePayload.TYPE, DragonFormStatePayload.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> ClientPayloadHandler.handle(payload)));
        registrar.playToClient(DragonFormSyncPayload.TYPE, DragonFormSyncPayload.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> ClientPayloadHandler.handle(payload)));
        registrar.playToClient(DragonStatePayload.TYPE, DragonStatePayload.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> ClientPayloadHandler.handle(payload)));
        registrar.playToServer(NativeSkillRequestPayload.TYPE, NativeSkillRequestPayload.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                NativeSkillManager.select(player, payload.selection());
            }
        }));
        registrar.playToClient(NativeSkillMenuPayload.TYPE, NativeSkillMenuPayload.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> ClientPayloadHandler.handle(payload)));
        registrar.playToClient(SkillFxPayload.TYPE, SkillFxPayload.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> ClientPayloadHandler.handle(payload)));
        registrar.playToClient(MimicFormPayload.TYPE, MimicFormPayload.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> ClientPayloadHandler.handle(payload)));
        registrar.playToServer(BattlewillQuestRequestPayload.TYPE, BattlewillQuestRequestPayload.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                // The action code chooses the manager call. Any value other than CLAIM or REROLL
                // yields an empty notice and leads straight to the state reply, so such a request
                // acts as a plain refresh.
                String notice = switch (payload.action()) {
                    case BattlewillQuestRequestPayload.CLAIM -> BattlewillQuestManager.claim(player);
                    case BattlewillQuestRequestPayload.REROLL -> BattlewillQuestManager.reroll(player);
                    default -> "";
                };
                // The state is sent even when the action did nothing. As a result, the client's
                // view is rebuilt from server data after each request, with the notice carried
                // along.
                PacketDistributor.sendToPlayer(player, BattlewillQuestManager.state(player, notice));
            }
        }));
        registrar.playToClient(BattlewillQuestStatePayload.TYPE, BattlewillQuestStatePayload.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> ClientPayloadHandler.handle(payload)));
        registrar.playToServer(QuestRequestPayload.TYPE, QuestRequestPayload.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                // The difficulty is resolved from its ordinal before the switch, so it is computed
                // even for actions that end in the default branch.
                QuestDifficulty difficulty = QuestDifficulty.byOrdinal(payload.difficulty());
                String notice = switch (payload.action()) {
                    case QuestRequestPayload.CLAIM -> QuestManager.claim(player, difficulty);
                    case QuestRequestPayload.REROLL -> QuestManager.reroll(player, difficulty);
                    default -> "";
                };
                PacketDistributor.sendToPlayer(player, QuestManager.state(player, notice));
            }
        }));
        registrar.playToClient(QuestStatePayload.TYPE, QuestStatePayload.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> ClientPayloadHandler.handle(payload)));
        registrar.playToServer(SynthesisRequestPayload.TYPE, SynthesisRequestPayload.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                // Only SYNTHESIZE does work and reads skillId. Every other action value gets an
                // empty notice and simply returns the current synthesis state.
                String notice = payload.action() == SynthesisRequestPayload.SYNTHESIZE
                    ? SynthesisManager.synthesize(player, payload.skillId())
                    : "";
                PacketDistributor.sendToPlayer(player, SynthesisManager.state(player, notice));
            }
        }));
        registrar.playToClient(SynthesisStatePayload.TYPE, SynthesisStatePayload.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> ClientPayloadHandler.handle(payload)));
        registrar.playToServer(UniqueDestinyRequestPayload.TYPE, UniqueDestinyRequestPayload.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                String notice = switch (payload.action()) {
                    case UniqueDestinyRequestPayload.CLAIM -> UniqueDestinyManager.claim(player);
                    case UniqueDestinyRequestPayload.NEW_DESTINY -> UniqueDestinyManager.newDestiny(player);
                    default -> "";
                };
                PacketDistributor.sendToPlayer(player, UniqueDestinyManager.state(player, notice));
            }
        }));
        registrar.playToClient(UniqueDestinyStatePayload.TYPE, UniqueDestinyStatePayload.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> ClientPayloadHandler.handle(payload)));
        registrar.playToServer(BossArenaRequestPayload.TYPE, BossArenaRequestPayload.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                // Only START reads bossId, while LEAVE, HORDE and WALPURGIS use just the player.
                // An unknown action gets an empty notice before the state reply.
                String notice = switch (payload.action()) {
                    case BossArenaRequestPayload.START -> BossArenaManager.start(player, payload.bossId());
                    case BossArenaRequestPayload.LEAVE -> BossArenaManager.leave(player);
                    case BossArenaRequestPayload.HORDE -> BossArenaManager.startHorde(player);
                    case BossArenaRequestPayload.WALPURGIS -> BossArenaManager.startWalpurgis(player);
                    default -> "";
                };
                PacketDistributor.sendToPlayer(player, BossArenaManager.state(player, notice));
            }
        }));
        registrar.playToClient(BossArenaStatePayload.TYPE, BossArenaStatePayload.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> ClientPayloadHandler.handle(payload)));
        registrar.playToServer(StructureCompassRequestPayload.TYPE, StructureCompassRequestPayload.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                // There is no action switch or notice here, because locate itself builds the
                // payload that goes back to the requester.
                PacketDistributor.sendToPlayer(player, StructureCompassManager.locate(player, payload.structureId()));
            }
        }));
        registrar.playToClient(StructureCompassStatePayload.TYPE, StructureCompassStatePayload.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> ClientPayloadHandler.handle(payload)));
    }
}
