/*
 * Wraps a non-null encoding name in a value object whose equality, hash code and string form all
 * come from that name alone, so two instances made from the same name are interchangeable, for
 * example as map keys.
 */
package app.transport;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * Represents a payload encoding, identified by its name.
 *
 */
public final class Encoding {
    private final String name;

    private Encoding(@NonNull String name) {
        // A null name fails here with a NullPointerException carrying "name is null", so the other
        // methods can use name without checking it.
        this.name = Objects.requireNonNull(name, "name is null");
    }

    @NonNull
    public static Encoding of(@NonNull String name) {
        return new Encoding(name);
    }

    @NonNull
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (!(o instanceof Encoding)) return false;

        Encoding encoding = (Encoding) o;

        return name.equals(encoding.name);
    }

    @Override
    public int hashCode() {
        return 1000003 ^ name.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return "Encoding{" +
                "name=\"" + name + '\"' +
                '}';
    }
}
