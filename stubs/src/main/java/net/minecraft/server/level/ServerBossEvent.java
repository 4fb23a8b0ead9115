// Stand-in for Minecraft's ServerBossEvent: a boss bar with the set of players who see it.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) { super(java.util.UUID.randomUUID(), name, color, overlay); }
    @Override public void setProgress(float progress) { super.setProgress(Mth.clamp(progress, 0.0F, 1.0F)); }
    /** A player who starts or stops seeing the bar, or sees its name change, is shown it on stdout. */
    public void addPlayer(ServerPlayer p) { if (players.add(p)) show(p, "shown"); }
    public void removePlayer(ServerPlayer p) { if (players.remove(p)) show(p, "hidden"); }
    @Override public void setName(Component name) {
        boolean changed = !name.getString().equals(this.name.getString());
        super.setName(name);
        if (changed) players.forEach(p -> show(p, "now"));
    }
    private void show(ServerPlayer p, String what) {
        System.out.println("[" + p.getGameProfile().getName() + " bossbar] " + what + ": " + name.getString());
    }
    public void removeAllPlayers() { List.copyOf(players).forEach(this::removePlayer); }
    public Collection<ServerPlayer> getPlayers() { return Collections.unmodifiableSet(players); }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean v) { visible = v; }
}
