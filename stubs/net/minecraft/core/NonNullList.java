// Stand-in of Minecraft 1.19.2's NonNullList for the Pack AI build: a list that refuses nulls.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class NonNullList<E> extends AbstractList<E> {
    private final List<E> list;
    private final E defaultValue;
    private final boolean fixedSize;

    protected NonNullList(List<E> list, E defaultValue, boolean fixedSize) {
        this.list = list;
        this.defaultValue = defaultValue;
        this.fixedSize = fixedSize;
    }

    /** create: an empty, growable list. */
    public static <E> NonNullList<E> m_122779_() {
        return new NonNullList<>(new ArrayList<>(), null, false);
    }

    /** withSize: a fixed-size list filled with {@code fill}. */
    public static <E> NonNullList<E> m_122780_(int size, E fill) {
        Objects.requireNonNull(fill);
        Object[] arr = new Object[size];
        Arrays.fill(arr, fill);
        @SuppressWarnings("unchecked") List<E> l = (List<E>) Arrays.asList(arr);
        return new NonNullList<>(l, fill, true);
    }

    @Override
    public E get(int index) { return list.get(index); }

    @Override
    public E set(int index, E value) { return list.set(index, Objects.requireNonNull(value)); }

    @Override
    public void add(int index, E value) {
        // In this stub, adding null to a fixed-size list throws UnsupportedOperationException,
        // because this check runs first; Minecraft's NonNullList checks for null first, so it
        // throws NullPointerException.
        if (fixedSize) throw new UnsupportedOperationException();
        list.add(index, Objects.requireNonNull(value));
    }

    @Override
    public E remove(int index) {
        if (fixedSize) throw new UnsupportedOperationException();
        return list.remove(index);
    }

    @Override
    public int size() { return list.size(); }

    @Override
    public void clear() {
        if (defaultValue == null) {
            list.clear();
        } else {
            for (int i = 0; i < size(); i++) set(i, defaultValue);
        }
    }
}
