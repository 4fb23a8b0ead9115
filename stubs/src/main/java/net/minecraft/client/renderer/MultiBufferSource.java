// Stand-in for Minecraft's MultiBufferSource: hands out a vertex consumer per render type; nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashSet;
import java.util.Set;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** Collects the render types asked for since the last endBatch. */
    class BufferSource implements MultiBufferSource {
        private static final VertexConsumer CONSUMER = new VertexConsumer() {};
        private final Set<RenderType> pending = new LinkedHashSet<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) { pending.add(type); return CONSUMER; }
        public void endBatch() { pending.clear(); }
        /** The render types asked for since the last endBatch, in order. */
        public Set<RenderType> pending() { return java.util.Collections.unmodifiableSet(pending); }
        public void endBatch(RenderType type) { pending.remove(type); }
        public void endLastBatch() {}
    }
}
