// Stand-in of JEI 11's BookmarkOverlay (JEI internals) for the Pack AI build: only the members the mod (and the JEI stand-in host) calls.
package mezz.jei.gui.overlay.bookmarks;

import java.util.Optional;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IBookmarkOverlay;
import mezz.jei.gui.bookmarks.BookmarkList;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

/** The bookmark panel: draws the bookmark list's items in a grid of 18 px cells. */
public class BookmarkOverlay implements IBookmarkOverlay {
    private static final int CELL = 18;

    private final BookmarkList bookmarkList;

    public BookmarkOverlay(BookmarkList bookmarkList) {
        this.bookmarkList = bookmarkList;
    }

    /** Stand-in: draws as many bookmarks as fit into the area, row by row; returns how many. */
    public int draw(Minecraft mc, int x, int y, int width, int height) {
        int cols = width / CELL;
        int rows = height / CELL;
        if (cols <= 0 || rows <= 0) {
            return 0;
        }
        int drawn = 0;
        for (ITypedIngredient<?> typed : bookmarkList.getIngredientList()) {
            if (drawn >= cols * rows) {
                break;
            }
            Optional<ItemStack> stack = typed.getIngredient(VanillaTypes.ITEM_STACK);
            // Bookmarks that are not item stacks are skipped without taking a cell, whereas JEI's
            // overlay also draws other ingredient types such as fluids.
            if (stack.isEmpty() || stack.get().m_41619_()) {
                continue;
            }
            mc.m_91291_().m_115123_(stack.get(), x + 1 + (drawn % cols) * CELL, y + 1 + (drawn / cols) * CELL);
            drawn++;
        }
        return drawn;
    }
}
