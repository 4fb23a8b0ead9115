/*
 * Defines four weapon items that all use the same item properties and the same tooltip helper,
 * each one a Tensura katana or odachi built on the Hihiirokane tier. Each weapon applies its own
 * effect in hurtEnemy and then passes the hit on to its parent. Right-click use goes to WeaponArts
 * with the weapon's art index. Its three translated tooltip lines come before any lines the parent
 * adds.
 */
package fr.elnezo.tensuraprogression.item;

import io.github.manasmods.tensura.item.TensuraToolTiers;
import io.github.manasmods.tensura.item.weapon.SimpleKatanaItem;
import io.github.manasmods.tensura.item.weapon.SimpleOdachiItem;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Light Novel weapons. Each one uses the Hihiirokane tier, adds one on-hit passive on top of its
 * parent's behaviour and triggers a weapon art on use.
 */
public final class LightNovelWeapons {
    private LightNovelWeapons() {
    }

    /**
     * A new instance is built for each weapon. fireResistant keeps the dropped item from burning
     * in fire or lava, and EPIC rarity sets the colour of the name.
     */
    private static Item.Properties props() {
        return new Item.Properties().fireResistant().rarity(Rarity.EPIC);
    }

    /**
     * Adds three lines from one key. For "benitora" that is
     * item.tensura_progression_addon.benitora.lore in grey italics, then .passive in gold, then
     * .art in light purple, so a new weapon needs all three translation keys.
     */
    private static void lore(java.util.List<Component> c, String key) {
        c.add(Component.translatable("item.tensura_progression_addon." + key + ".lore").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        c.add(Component.translatable("item.tensura_progression_addon." + key + ".passive").withStyle(ChatFormatting.GOLD));
        c.add(Component.translatable("item.tensura_progression_addon." + key + ".art").withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * Benitora. Hihiirokane katana parent; on-hit sets the target on fire.
     */
    public static final class Benitora extends SimpleKatanaItem {
        public Benitora() {
            super(TensuraToolTiers.HIHIIROKANE, props());
        }

        @Override
        public boolean hurtEnemy(ItemStack s, LivingEntity t, LivingEntity a) {
            // The target is set burning for six seconds before the parent handles the hit, and the
            // parent's return value is passed back unchanged.
            t.igniteForSeconds(6f);
            return super.hurtEnemy(s, t, a);
        }

        @Override
        public InteractionResultHolder<ItemStack> use(final Level w, final Player p, final InteractionHand h) {
            // WeaponArts handles right-click entirely: it checks and spends magicule, runs the
            // CRIMSON art and sets the item cooldown.
            return WeaponArts.use(w, p, h, WeaponArts.CRIMSON);
        }

        @Override
        public void appendHoverText(ItemStack s, TooltipContext c, java.util.List<Component> t, TooltipFlag f) {
            // Called before super so the lore lines sit above the parent's tooltip lines.
            lore(t, "benitora");
            super.appendHoverText(s, c, t, f);
        }
    }

    /**
     * Hakurou Cane. Hihiirokane katana parent: 25% on-hit chance of Slowness.
     */
    public static final class HakurouCane extends SimpleKatanaItem {
        public HakurouCane() {
            super(TensuraToolTiers.HIHIIROKANE, props());
        }

        @Override
        public boolean hurtEnemy(ItemStack s, LivingEntity t, LivingEntity a) {
            // nextFloat is uniform in [0, 1), so values below 0.25 make a one-in-four roll. On
            // success the target gets Slowness amplifier 3 (level IV) for 40 ticks, which is two
            // seconds, credited to the attacker.
            if (a.getRandom().nextFloat() < 0.25f)
                t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 3), a);
            return super.hurtEnemy(s, t, a);
        }

        @Override
        public InteractionResultHolder<ItemStack> use(final Level w, final Player p, final InteractionHand h) {
            return WeaponArts.use(w, p, h, WeaponArts.OBORO);
        }

        @Override
        public void appendHoverText(ItemStack s, TooltipContext c, java.util.List<Component> t, TooltipFlag f) {
            lore(t, "hakurou_cane");
            super.appendHoverText(s, c, t, f);
        }
    }

    /**
     * Goriki Maru. Hihiirokane odachi parent; on-hit it adds a short knockback away from the attacker.
     */
    public static final class GorikiMaru extends SimpleOdachiItem {
        public GorikiMaru() {
            super(TensuraToolTiers.HIHIIROKANE, props());
        }

        @Override
        public boolean hurtEnemy(ItemStack s, LivingEntity t, LivingEntity a) {
            // Points from attacker to target and is scaled to 1.2. Only its x and z are used,
            // because the lift is fixed at 0.35 whatever the difference in height.
            var push = t.position().subtract(a.position()).normalize().scale(1.2);
            t.push(push.x, 0.35, push.z);
            // Marks the entity so the server sends its changed velocity to clients.
            t.hurtMarked = true;
            return super.hurtEnemy(s, t, a);
        }

        @Override
        public InteractionResultHolder<ItemStack> use(final Level w, final Player p, final InteractionHand h) {
            return WeaponArts.use(w, p, h, WeaponArts.SPLITTER);
        }

        @Override
        public void appendHoverText(ItemStack s, TooltipContext c, java.util.List<Component> t, TooltipFlag f) {
            lore(t, "goriki_maru");
            super.appendHoverText(s, c, t, f);
        }
    }

    /**
     * Rimuru's katana. Hihiirokane katana parent; on-hit drains magicule from the target struck.
     */
    public static final class RimuruKatana extends SimpleKatanaItem {
        public RimuruKatana() {
            super(TensuraToolTiers.HIHIIROKANE, props());
        }

        @Override
        public boolean hurtEnemy(ItemStack s, LivingEntity t, LivingEntity a) {
            // The drain runs only on the server. Its 1/200 factor is a quarter of the 1/50 that
            // the predation art passes to the same helper.
            if (!a.level().isClientSide())
                EnergyHelper.drainEnergy(t, a, 1.0 / 200.0, true, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NORMAL);
            return super.hurtEnemy(s, t, a);
        }

        @Override
        public InteractionResultHolder<ItemStack> use(final Level w, final Player p, final InteractionHand h) {
            return WeaponArts.use(w, p, h, WeaponArts.PREDATION);
        }

        @Override
        public void appendHoverText(ItemStack s, TooltipContext c, java.util.List<Component> t, TooltipFlag f) {
            lore(t, "rimuru_katana");
            super.appendHoverText(s, c, t, f);
        }
    }
}
