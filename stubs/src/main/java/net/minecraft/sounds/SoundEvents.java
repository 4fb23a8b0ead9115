// Stand-in for Minecraft's SoundEvents: the sounds the addon plays (registered in BuiltInRegistries.SOUND_EVENT).
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() {}

    private static SoundEvent register(String id) {
        ResourceLocation loc = ResourceLocation.withDefaultNamespace(id);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, loc, SoundEvent.createVariableRangeEvent(loc));
    }

    private static Holder.Reference<SoundEvent> registerForHolder(String id) {
        ResourceLocation loc = ResourceLocation.withDefaultNamespace(id);
        return Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT, loc, SoundEvent.createVariableRangeEvent(loc));
    }

    /**
     * These ids are short dotted names, unlike the game's ids such as entity.generic.explode, so a
     * lookup by the game's id finds nothing here.
     */
    public static final Holder.Reference<SoundEvent> GENERIC_EXPLODE = registerForHolder("generic.explode");
    public static final Holder.Reference<SoundEvent> RAID_HORN = registerForHolder("raid.horn");
    public static final Holder.Reference<SoundEvent> SOUL_ESCAPE = registerForHolder("soul.escape");
    public static final Holder.Reference<SoundEvent> TRIDENT_THUNDER = registerForHolder("trident.thunder");
    public static final Holder.Reference<SoundEvent> UI_BUTTON_CLICK = registerForHolder("ui.button.click");
    /**
     * These are registered as plain variable-range events under short ids, unlike the game's
     * block, entity and item prefixed ids such as block.amethyst_block.break.
     */
    public static final SoundEvent AMETHYST_BLOCK_BREAK = register("amethyst.block.break");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = register("amethyst.block.chime");
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = register("amethyst.block.resonate");
    public static final SoundEvent ANVIL_LAND = register("anvil.land");
    public static final SoundEvent BEACON_ACTIVATE = register("beacon.activate");
    public static final SoundEvent BEACON_AMBIENT = register("beacon.ambient");
    public static final SoundEvent BEACON_DEACTIVATE = register("beacon.deactivate");
    public static final SoundEvent BEACON_POWER_SELECT = register("beacon.power.select");
    public static final SoundEvent BELL_RESONATE = register("bell.resonate");
    public static final SoundEvent BLAZE_SHOOT = register("blaze.shoot");
    public static final SoundEvent ELDER_GUARDIAN_CURSE = register("elder.guardian.curse");
    public static final SoundEvent ENCHANTMENT_TABLE_USE = register("enchantment.table.use");
    public static final SoundEvent ENDERMAN_TELEPORT = register("enderman.teleport");
    public static final SoundEvent ENDER_DRAGON_FLAP = register("ender.dragon.flap");
    public static final SoundEvent ENDER_DRAGON_GROWL = register("ender.dragon.growl");
    public static final SoundEvent ENDER_DRAGON_SHOOT = register("ender.dragon.shoot");
    public static final SoundEvent EVOKER_FANGS_ATTACK = register("evoker.fangs.attack");
    public static final SoundEvent EVOKER_PREPARE_SUMMON = register("evoker.prepare.summon");
    public static final SoundEvent FIRECHARGE_USE = register("firecharge.use");
    public static final SoundEvent FIREWORK_ROCKET_LARGE_BLAST = register("firework.rocket.large.blast");
    public static final SoundEvent FIREWORK_ROCKET_TWINKLE = register("firework.rocket.twinkle");
    public static final SoundEvent FISHING_BOBBER_RETRIEVE = register("fishing.bobber.retrieve");
    public static final SoundEvent GENERIC_EAT = register("generic.eat");
    public static final SoundEvent HONEY_DRINK = register("honey.drink");
    public static final SoundEvent ILLUSIONER_MIRROR_MOVE = register("illusioner.mirror.move");
    public static final SoundEvent ILLUSIONER_PREPARE_BLINDNESS = register("illusioner.prepare.blindness");
    public static final SoundEvent LIGHTNING_BOLT_IMPACT = register("lightning.bolt.impact");
    public static final SoundEvent LIGHTNING_BOLT_THUNDER = register("lightning.bolt.thunder");
    public static final SoundEvent PLAYER_ATTACK_CRIT = register("player.attack.crit");
    public static final SoundEvent PLAYER_ATTACK_KNOCKBACK = register("player.attack.knockback");
    public static final SoundEvent PLAYER_ATTACK_SWEEP = register("player.attack.sweep");
    public static final SoundEvent PLAYER_LEVELUP = register("player.levelup");
    public static final SoundEvent RAVAGER_ATTACK = register("ravager.attack");
    public static final SoundEvent RAVAGER_ROAR = register("ravager.roar");
    public static final SoundEvent SCULK_CATALYST_BLOOM = register("sculk.catalyst.bloom");
    public static final SoundEvent SCULK_SHRIEKER_SHRIEK = register("sculk.shrieker.shriek");
    public static final SoundEvent SLIME_SQUISH = register("slime.squish");
    public static final SoundEvent TOTEM_USE = register("totem.use");
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = register("ui.toast.challenge.complete");
    public static final SoundEvent WARDEN_ROAR = register("warden.roar");
    public static final SoundEvent WARDEN_SONIC_BOOM = register("warden.sonic.boom");
    public static final SoundEvent WARDEN_SONIC_CHARGE = register("warden.sonic.charge");
    public static final SoundEvent WITCH_DRINK = register("witch.drink");
    public static final SoundEvent WITHER_AMBIENT = register("wither.ambient");
    public static final SoundEvent WITHER_SPAWN = register("wither.spawn");
}
