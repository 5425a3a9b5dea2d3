// Stand-in of Minecraft 1.19.2's Component for the Pack AI build: only the members the mod calls.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    /** translatable: resolved through {@link net.minecraft.locale.Language} when read. */
    static MutableComponent m_237115_(String key) {
        return MutableComponent.translatable(key, new Object[0]);
    }

    /** translatable with %s / %1$s arguments. */
    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.translatable(key, args == null ? new Object[0] : args);
    }

    /** literal. */
    static MutableComponent m_237113_(String text) {
        return MutableComponent.literal(text);
    }

    /** empty. */
    static MutableComponent m_237119_() {
        return MutableComponent.literal("");
    }

    @Override
    String getString();
}
