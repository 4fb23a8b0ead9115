/*
 * Computes the Battlewill claim cooldown and claim eligibility from epoch milliseconds.
 */
package fr.elnezo.tensuraprogression.quest;

public final class BattlewillQuestRules {
    public static final long COOLDOWN_MILLIS = 20L * 60L * 1_000L;

    private BattlewillQuestRules() {
    }

    public static int remainingSeconds(long lastClaimEpoch, long currentEpoch) {
        if (lastClaimEpoch <= 0) {
            return 0;
        }
        long elapsed = Math.max(0, currentEpoch - lastClaimEpoch);
        long remainingMillis = Math.max(0, COOLDOWN_MILLIS - elapsed);
        // A last-claim value of zero or less means no claim yet. Otherwise the result rounds up,
        // so 1 ms left reports 1 second, and it reaches 0 only after the full 1,200,000 ms.
        return (int) ((remainingMillis + 999) / 1_000);
    }

    public static boolean canClaim(int progress, int target, long lastClaimEpoch, long currentEpoch) {
        return target > 0 && progress >= target && remainingSeconds(lastClaimEpoch, currentEpoch) == 0;
    }
}
