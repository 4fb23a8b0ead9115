// Stand-in for Tensura's BeamProjectile: the base of beam skills.
package io.github.manasmods.tensura.entity.magic.beam;

import io.github.manasmods.tensura.entity.TensuraProjectile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class BeamProjectile extends TensuraProjectile {
    public BeamProjectile(EntityType<? extends BeamProjectile> type, Level level) { super(type, level); }
}
