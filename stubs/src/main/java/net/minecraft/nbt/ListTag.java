// Stand-in of the host's API for this project: not the real host.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** An ordered list of tags. */
public final class ListTag extends AbstractList<Tag> implements Tag {
    /**
     * Printing goes through AbstractList here, giving [a, b] with each tag's Java form, while the
     * game's list prints SNBT.
     */
    private final List<Tag> list = new ArrayList<>();

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    private Optional<Tag> at(int index) {
        return index >= 0 && index < list.size() ? Optional.of(list.get(index)) : Optional.empty();
    }

    public String getStringOr(int index, String fallback) {
        return at(index).flatMap(Tag::asString).orElse(fallback);
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return at(index).orElse(null) instanceof CompoundTag c ? c : new CompoundTag();
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.add(t.copy());
        return copy;
    }
}
