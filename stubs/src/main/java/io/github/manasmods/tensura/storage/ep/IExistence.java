// Stand-in for Tensura's IExistence: an entity's existence data (magicule, aura, EP, titles, owner).
package io.github.manasmods.tensura.storage.ep;

import java.util.UUID;

import net.minecraft.world.entity.MobSpawnType;
import org.jetbrains.annotations.Nullable;

public class IExistence {
    private double magicule, aura;
    private @Nullable MobSpawnType spawnType;
    private boolean blessed, demonLordSeed, trueDemonLord, trueHero, dirty;
    private int soulPoints;
    private @Nullable String name;
    private @Nullable UUID permanentOwner;

    public IExistence(double magicule, double aura) {
        this.magicule = magicule;
        this.aura = aura;
    }

    public double getMagicule() { return magicule; }
    public void setMagicule(double magicule) { this.magicule = magicule; }
    public double getAura() { return aura; }
    public void setAura(double aura) { this.aura = aura; }
    /** Existence points: current magicule plus current aura. */
    public double getEP() { return magicule + aura; }

    public @Nullable MobSpawnType getSpawnType() { return spawnType; }
    public void setSpawnType(@Nullable MobSpawnType type) { this.spawnType = type; }

    public boolean isBlessed() { return blessed; }
    public void setBlessed(boolean blessed) { this.blessed = blessed; }
    public boolean isDemonLordSeed() { return demonLordSeed; }
    public void setDemonLordSeed(boolean seed) { this.demonLordSeed = seed; }
    public boolean isTrueDemonLord() { return trueDemonLord; }
    public void setTrueDemonLord(boolean trueDemonLord) { this.trueDemonLord = trueDemonLord; }
    public boolean isTrueHero() { return trueHero; }
    public void setTrueHero(boolean trueHero) { this.trueHero = trueHero; }

    public int getSoulPoints() { return soulPoints; }
    public void setSoulPoints(int souls) { this.soulPoints = souls; }
    public @Nullable String getName() { return name; }
    public void setName(@Nullable String name) { this.name = name; }
    public @Nullable UUID getPermanentOwner() { return permanentOwner; }
    public void setPermanentOwner(@Nullable UUID owner) { this.permanentOwner = owner; }

    public void markDirty() { dirty = true; }
    public boolean isDirty() { return dirty; }
}
