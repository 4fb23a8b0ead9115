package fr.elnezo.tensuraprogression.skill;

import fr.elnezo.tensuraprogression.network.SkillFxPayload;
import fr.elnezo.tensuraprogression.quest.QuestManager;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Server helper: fire the devour FX for everyone watching an absorption and report devoured prey
 * to the quest system.
 */
public final class DevourFx {
    private DevourFx() {}

    /** Ingestion flavours. */
    public static final int PREDATOR = 0;
    public static final int GLUTTONY = 1;
    public static final int BEELZEBUTH = 2;

    /** Per-prey dedupe: one wave per absorption (even if a hook runs twice). */
    private static final Map<LivingEntity, Long> LAST = new WeakHashMap<>();

    /** Reports a devoured, dying prey to the quest system when the eater is a player. */
    public static void devoured(LivingEntity prey, LivingEntity eater) {
        // Only prey that is already dying counts, so absorbing a living target credits no quest.
        if (eater instanceof ServerPlayer player && prey != null && prey.isDeadOrDying()) {
            QuestManager.onDevour(player, prey);
        }
    }

    /**
     * Record an absorption of {@code prey} by {@code eater}: broadcast the devour wave and play the
     * bloom sound at the prey and the eat sound at the eater.
     *
     * @param type one of {@link #PREDATOR}/{@link #GLUTTONY}/{@link #BEELZEBUTH}
     */
    public static void devour(LivingEntity prey, LivingEntity eater, int type) {
        // An entity cannot devour itself.
        if (prey == null || eater == null || prey == eater) return;
        // Client-side calls do nothing, so LAST only ever holds server entities.
        if (!(prey.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        Long last = LAST.get(prey);
        // The dedupe window is 12 ticks. An entry stamped later than now, for example after the
        // game time moved back, does not suppress the wave.
        if (last != null && now - last >= 0 && now - last < 12) return;
        LAST.put(prey, now);
        // Mixing in the game time gives each absorption a different seed, and every viewer of this
        // one payload gets the same seed.
        long seed = prey.getUUID().getLeastSignificantBits() ^ now;
        SkillFx.send(prey, eater, new SkillFxPayload(SkillFxPayload.DEVOUR, eater.getId(), prey.getId(), type, 34,
            seed, prey.getBbHeight(), prey.getBbWidth()));
        level.playSound(null, prey.getX(), prey.getY(), prey.getZ(),
            SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.PLAYERS, 0.9f, 0.6f);
        level.playSound(null, eater.getX(), eater.getY(), eater.getZ(),
            SoundEvents.GENERIC_EAT, SoundSource.PLAYERS, 0.8f, 0.55f);
    }
}
