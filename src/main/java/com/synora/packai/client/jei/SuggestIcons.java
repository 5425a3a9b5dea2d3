/*
 * Turns item ids into stacks and readable labels for the route screens. resolveRef looks up the
 * trimmed id through RouteBookmarkInject.itemFromId, and labelFor falls back to the trimmed id
 * whenever the stack has no usable display name.
 */
package com.synora.packai.client.jei;

import com.synora.packai.client.gui.RouteBookmarkInject;
import com.synora.packai.logic.OfficialDisplay;
import com.synora.packai.logic.Plainify;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Icons and labels for item ids shown in the route screens. */
public final class SuggestIcons {

    private SuggestIcons() {
    }

    /** The item id as a one-item stack; empty when the id is blank, invalid or unknown. */
    public static ItemStack resolveRef(String itemIdOrRef) {
        Item item = RouteBookmarkInject.itemFromId(itemIdOrRef == null ? null : itemIdOrRef.trim());
        // The stack always has a count of one; an unresolved id gives f_41583_ rather than null.
        return item == null ? ItemStack.f_41583_ : new ItemStack(item);
    }

    /**
     * The stack's display name without formatting codes; the id itself when the stack is empty or
     * its name is blank or an untranslated key. Never null.
     */
    public static String labelFor(String itemId, ItemStack stack) {
        String id = itemId == null ? "" : itemId.trim();
        if (stack == null || stack.m_41619_()) {
            return id;
        }
        String name = Plainify.stripMcFormat(stack.m_41786_().getString());
        // Plainify strips formatting first, so a name made only of formatting codes is blank and
        // falls back to the id.
        if (name == null || name.isBlank() || OfficialDisplay.isTranslationKeyShaped(name.trim())) {
            return id;
        }
        return name.trim();
    }
}
