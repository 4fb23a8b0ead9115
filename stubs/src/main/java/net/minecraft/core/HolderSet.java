// Stand-in for Minecraft's HolderSet: a fixed list of holders.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

/**
 * This stub is a final class over one fixed list, whereas Minecraft's HolderSet is an interface
 * that can also be a named tag set.
 */
public final class HolderSet<T> implements Iterable<Holder<T>> {
    private final List<Holder<T>> contents;

    private HolderSet(List<Holder<T>> contents) { this.contents = contents; }

    @SafeVarargs public static <T> HolderSet<T> direct(Holder<T>... holders) { return new HolderSet<>(List.of(holders)); }
    public static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) { return new HolderSet<>(List.copyOf(holders)); }

    public int size() { return contents.size(); }
    public Holder<T> get(int i) { return contents.get(i); }
    public boolean contains(Holder<T> holder) { return contents.contains(holder); }
    @Override public Iterator<Holder<T>> iterator() { return contents.iterator(); }
}
