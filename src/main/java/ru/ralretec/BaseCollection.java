package ru.ralretec;

import java.util.AbstractCollection;

/** A read-only collection base that prints itself as [a, b, …]. */
public abstract class BaseCollection<E> extends AbstractCollection<E> {
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        SwitchCallback printer = new SwitchCallback(0, this);
        for (E element : this) {
            if (sb.length() > 1) sb.append(", ");
            sb.append(printer.invoke(element));
        }
        return sb.append(']').toString();
    }
}
