/*
 * Pure helpers for native skills: name checks, session expiry, provide cost clamping and mimic
 * upkeep.
 */
package fr.elnezo.tensuraprogression.skill;

public final class NativeSkillRules {
    private NativeSkillRules() {
    }

    public static boolean named(String name) {
        return name != null && !name.isBlank();
    }

    public static boolean windowOpen(long now, long expiresAt) {
        return expiresAt > 0L && now < expiresAt;
    }

    public static double provideCost(double base) {
        // Non-finite costs become the top value; for example, 500 is raised to 1000.
        return Math.min(2_000_000_000.0, Math.max(1_000.0, Double.isFinite(base) ? base : 2_000_000_000.0));
    }

    /**
     * Width 1 and height 2 give 5 + 10 = 15; the cap is 205.
     */
    public static double mimicUpkeep(double width, double height) {
        double volume = Math.max(0.0, width * width * height);
        return 5.0 + Math.min(200.0, volume * 5.0);
    }
}
