// Stand-in for Minecraft's DeltaTracker: the partial tick of the frame being drawn.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** A tracker whose partial tick the launcher sets before each frame. */
    final class Timer implements DeltaTracker {
        private float partialTick;
        public void setPartialTick(float partialTick) { this.partialTick = partialTick; }
        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }
    }
}
