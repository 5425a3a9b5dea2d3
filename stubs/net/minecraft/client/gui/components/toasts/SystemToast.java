// Stand-in of Minecraft 1.19.2's SystemToast for the Pack AI build: only the members the mod calls.
package net.minecraft.client.gui.components.toasts;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/** A plain title + message toast. */
public class SystemToast {
    /** [addOrUpdate]: shows the toast on the given component. */
    public static void m_94869_(ToastComponent toasts, SystemToastIds id, Component title, @Nullable Component message) {
        // Always adds a toast; Minecraft updates one already shown.
        toasts.show(title.getString(), message == null ? null : message.getString());
    }

    /** Toast kinds. */
    public enum SystemToastIds { TUTORIAL_HINT }
}
