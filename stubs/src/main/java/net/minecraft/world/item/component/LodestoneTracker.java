// Stand-in for Minecraft's LodestoneTracker: the position a compass points to and whether it follows a lodestone block.
package net.minecraft.world.item.component;

import java.util.Optional;
import net.minecraft.core.GlobalPos;

public record LodestoneTracker(Optional<GlobalPos> target, boolean tracked) { }
