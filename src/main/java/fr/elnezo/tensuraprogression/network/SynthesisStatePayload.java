/*
 * Carries a snapshot of two EP values, three seal counts, a list of skill entries, a queue of
 * analysis entries and a notice string as one custom payload. write and read form a hand-built
 * codec that must stay in lockstep: scalars first, then each list as a VarInt count followed by
 * its entries, and the notice last. On decode, only the analysis queue is bounded. The skill list
 * is read for whatever count arrives.
 */
package fr.elnezo.tensuraprogression.network;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SynthesisStatePayload(
        long currentEp,
        long maxEp,
        int basicSeals,
        int mediumSeals,
        int hardSeals,
        List<SkillView> skills,
        List<AnalysisView> analyses,
        String notice) implements CustomPacketPayload {

    public static final Type<SynthesisStatePayload> TYPE = new Type<>(TensuraProgressionAddon.id("synthesis_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SynthesisStatePayload> STREAM_CODEC = StreamCodec.of(
            SynthesisStatePayload::write, SynthesisStatePayload::read);

    private static void write(RegistryFriendlyByteBuf buffer, SynthesisStatePayload state) {
        buffer.writeVarLong(state.currentEp);
        buffer.writeVarLong(state.maxEp);
        buffer.writeVarInt(state.basicSeals);
        buffer.writeVarInt(state.mediumSeals);
        buffer.writeVarInt(state.hardSeals);
        // Skill strings use writeUtf's default length limit instead of an explicit one, and read
        // mirrors this with no-argument readUtf calls.
        buffer.writeVarInt(state.skills.size());
        for (SkillView skill : state.skills) {
            buffer.writeUtf(skill.id);
            buffer.writeUtf(skill.name);
            buffer.writeUtf(skill.tier);
            buffer.writeVarLong(skill.cost);
            buffer.writeVarInt(skill.scanCount);
            buffer.writeVarInt(skill.scanRequirement);
            buffer.writeVarInt(skill.difficulty);
            buffer.writeVarInt(skill.sealCost);
            buffer.writeVarInt(skill.cooldownSeconds);
            buffer.writeUtf(skill.status);
        }
        // Every analysis entry is written here, but read rejects a count over 32, so the queue
        // handed in must hold 32 entries or fewer.
        buffer.writeVarInt(state.analyses.size());
        for (AnalysisView analysis : state.analyses) {
            buffer.writeUtf(analysis.name, 256);
            buffer.writeFloat(analysis.progress);
            buffer.writeVarInt(analysis.secondsLeft);
        }
        buffer.writeUtf(state.notice, 1024);
    }

    private static SynthesisStatePayload read(RegistryFriendlyByteBuf buffer) {
        var currentEp = buffer.readVarLong();
        var maxEp = buffer.readVarLong();
        var basicSeals = buffer.readVarInt();
        var mediumSeals = buffer.readVarInt();
        var hardSeals = buffer.readVarInt();
        var skillCount = buffer.readVarInt();
        // Only the initial capacity is capped at 2048. The loop still reads skillCount entries, so
        // a count of 3000 yields 3000 skills in a list that grows past its starting size.
        List<SkillView> skills = new ArrayList<>(Math.min(2048, skillCount));
        // Java evaluates constructor arguments left to right, so these reads follow write's order:
        // id, name, tier, cost, scan count, scan requirement, difficulty, seal cost, cooldown,
        // status.
        for (int i = 0; i < skillCount; i++) skills.add(new SkillView(
                buffer.readUtf(), buffer.readUtf(), buffer.readUtf(),
                buffer.readVarLong(), buffer.readVarInt(), buffer.readVarInt(),
                buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readUtf()));
        var analysisCount = buffer.readVarInt();
        // A negative analysis count or one above 32 aborts decoding with an exception.
        if (analysisCount < 0 || analysisCount > 32) throw new IllegalArgumentException("Invalid analysis queue");
        List<AnalysisView> analyses = new ArrayList<>(analysisCount);
        for (int i = 0; i < analysisCount; i++) analyses.add(new AnalysisView(
                buffer.readUtf(256), buffer.readFloat(), buffer.readVarInt()));
        // The notice is read in the last argument, after both loops, which matches its place at
        // the end of write. Both lists are passed on as the mutable ArrayLists built above.
        return new SynthesisStatePayload(currentEp, maxEp, basicSeals, mediumSeals, hardSeals,
                skills, analyses, buffer.readUtf(1024));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record SkillView(String id, String name, String tier, long cost, int scanCount, int scanRequirement,
                            int difficulty, int sealCost, int cooldownSeconds, String status) {}

    public record AnalysisView(String name, float progress, int secondsLeft) {}
}
