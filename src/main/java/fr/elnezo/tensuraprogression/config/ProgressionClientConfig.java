/*
 * Builds the client-side visual options under one visualEffects section and exposes them through
 * static accessors. The static initializer defines every value and then builds SPEC in one pass.
 * Accessors read through get or density. If they are called before the config has loaded, they
 * fall back to all effects enabled at full density. Rendering code can therefore call them at any
 * time without checking load state.
 */
package fr.elnezo.tensuraprogression.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Client-only visual options.
 */
public final class ProgressionClientConfig {
    /**
     * Built only after every value below has been defined, so all of them belong to this spec.
     */
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue WORLD_FX;
    public static final ModConfigSpec.BooleanValue CAST_FX;
    public static final ModConfigSpec.BooleanValue SCREEN_SHAKE;
    public static final ModConfigSpec.BooleanValue SCREEN_FLASH;
    public static final ModConfigSpec.DoubleValue FX_DENSITY;
    public static final ModConfigSpec.BooleanValue CINEMATICS;
    public static final ModConfigSpec.BooleanValue CINEMATICS_OTHERS;
    public static final ModConfigSpec.BooleanValue FORM_HUD;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // Each key defined until the matching pop is nested under this section in the config file.
        builder.push("visualEffects");
        WORLD_FX = builder
                .comment("Draw the addon's 3D skill effects (circles, beams, devour vortex, mist).")
                .define("worldEffects", true);
        CAST_FX = builder
                .comment("Draw the small rune circle shown every time any skill is activated.")
                .define("castEffects", true);
        SCREEN_SHAKE = builder
                .comment("Camera shake from Disintegration impacts and predation.")
                .define("screenShake", true);
        SCREEN_FLASH = builder
                .comment("White-gold screen flash of the final Disintegration collapse.")
                .define("screenFlash", true);
        CINEMATICS = builder
                .comment("Cinematic camera when you fire Drago Nova x5.")
                .define("cinematics", true);
        CINEMATICS_OTHERS = builder
                .comment("Also play the cinematic when another player within 64 blocks fires Drago Nova x5.")
                .define("cinematicsOfOthers", true);
        FORM_HUD = builder
                .comment("Small panel showing the magicules, drain and time left of an active form.")
                .define("formHud", true);
        // Clamped to 0.25 to 1.0, so effects can be thinned to a quarter but never exceed their
        // default amount.
        FX_DENSITY = builder
                .comment("Amount of smoke and particles in the 3D effects (lower for weaker PCs).")
                .defineInRange("effectDensity", 1.0, 0.25, 1.0);
        // pop closes the visualEffects section before build.
        builder.pop();
        SPEC = builder.build();
    }

    private ProgressionClientConfig() {}

    /** Reads an option, treating it as enabled while the config is not loaded yet. */
    private static boolean get(ModConfigSpec.BooleanValue option) {
        // Values throw IllegalStateException when read before the config is loaded. Returning true
        // here makes early rendering show effects rather than fail.
        try { return option.get(); } catch (IllegalStateException early) { return true; }
    }

    public static boolean worldFx() { return get(WORLD_FX); }
    public static boolean castFx() { return get(CAST_FX); }
    public static boolean shake() { return get(SCREEN_SHAKE); }
    public static boolean flash() { return get(SCREEN_FLASH); }
    public static boolean cinematics() { return get(CINEMATICS); }
    public static boolean cinematicsOthers() { return get(CINEMATICS_OTHERS); }
    public static boolean formHud() { return get(FORM_HUD); }

    /** Particle multiplier for the 3D effects; full density while the config is not loaded yet. */
    public static float density() {
        // The double option is narrowed to float for particle math, and the range check keeps it
        // between 0.25 and 1.0.
        try { return FX_DENSITY.get().floatValue(); } catch (IllegalStateException early) { return 1.0f; }
    }
}
