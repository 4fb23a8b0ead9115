package fr.elnezo.tensuraprogression.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * One entity class for the five passive Tempest residents; the entity type tells them apart
 * (see {@link #residentName}). A resident wanders around the post it was settled at and never
 * despawns.
 */
public class TempestResident extends PathfinderMob {
    /** Strolls stay within this many blocks of the home post. */
    private static final int HOME_RADIUS = 8;
    /** Save key of the home post, stored as a packed BlockPos long. */
    private static final String HOME = "ResidentHome";
    private static final String PREFIX = "resident_";

    /** Null until settle runs, e.g. for a resident summoned by command. */
    @Nullable
    private BlockPos home;

    public TempestResident(EntityType<? extends TempestResident> type, Level level) {
        super(type, level);
    }

    /** Sturdy but harmless: no attack damage, a slow walk. */
    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.25D)
                .add(Attributes.FOLLOW_RANGE, 16.0D);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Random strolls pick their targets inside the home restriction set by settle.
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.6D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    /** Records the home post and keeps the resident within HOME_RADIUS of it. */
    public void settle(BlockPos home) {
        this.home = home.immutable();
        this.restrictTo(this.home, HOME_RADIUS);
    }

    /** The type's registry path without "resident_", e.g. "shuna"; never null. */
    public String residentName() {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(this.getType());
        String path = key == null ? "" : key.getPath();
        return path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : path;
    }

    // Residents belong to the town: they stay when no player is near.
    @Override
    public boolean removeWhenFarAway(double distToNearestPlayer) {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (this.home != null) {
            tag.putLong(HOME, this.home.asLong());
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // The restriction itself is not saved by the game, so it is rebuilt from the home post.
        if (tag.contains(HOME)) {
            this.settle(BlockPos.of(tag.getLong(HOME)));
        }
    }
}
