// Stand-in of Minecraft 1.19.2's DefaultedRegistry for the Pack AI build: unknown ids and values give the default.
package net.minecraft.core;

import java.util.function.Supplier;
import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public class DefaultedRegistry<T> extends Registry<T> {
    private final ResourceLocation defaultKey;
    /** Touching it makes the class that registers the default value run its static registrations. */
    @Nullable private final Supplier<T> bootstrap;

    DefaultedRegistry(String name, String defaultKey, @Nullable Supplier<T> bootstrap) {
        super(name);
        this.defaultKey = new ResourceLocation(defaultKey);
        this.bootstrap = bootstrap;
    }

    private T defaultValue() {
        T v = super.m_7745_(defaultKey);
        if (v == null && bootstrap != null) {
            bootstrap.get();
            v = super.m_7745_(defaultKey);
        }
        return v;
    }

    /** getKey: an unregistered value answers the default key, as the game does. */
    @Override
    public ResourceLocation m_7981_(T value) {
        ResourceLocation id = super.m_7981_(value);
        return id != null ? id : defaultKey;
    }

    /** get: an unknown (or null) id answers the default value. */
    @Override
    public T m_7745_(@Nullable ResourceLocation id) {
        T v = super.m_7745_(id);
        return v != null ? v : defaultValue();
    }
}
