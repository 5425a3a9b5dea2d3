// Stand-in of JEI 11's BookmarkList (JEI internals, reached by JeiBookmarkBridge by reflection, its profile P3) for the Pack AI build: only the members the mod (and the JEI stand-in host) calls.
package mezz.jei.gui.bookmarks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.ITypedIngredient;
import net.minecraft.world.item.ItemStack;

/**
 * The bookmarked ingredients, in order. Changes are announced to listeners (the host saves the
 * list to its bookmark file on each change).
 */
public class BookmarkList {
    private final List<ITypedIngredient<?>> ingredientList = new ArrayList<>();
    private final List<Runnable> listeners = new ArrayList<>();

    /** Adds the ingredient unless an equal one is bookmarked already; returns whether it was added. */
    public boolean addToList(ITypedIngredient<?> value, boolean addToFront) {
        if (value == null || indexOf(value) >= 0) {
            return false;
        }
        if (addToFront) {
            ingredientList.add(0, value);
        } else {
            ingredientList.add(value);
        }
        notifyListenersOfChange();
        return true;
    }

    /** Removes the bookmark equal to the ingredient; returns whether one was there. */
    public boolean remove(ITypedIngredient<?> ingredient) {
        int i = ingredient == null ? -1 : indexOf(ingredient);
        if (i < 0) {
            return false;
        }
        ingredientList.remove(i);
        notifyListenersOfChange();
        return true;
    }

    public List<ITypedIngredient<?>> getIngredientList() {
        return Collections.unmodifiableList(ingredientList);
    }

    public void notifyListenersOfChange() {
        for (Runnable listener : List.copyOf(listeners)) {
            listener.run();
        }
    }

    /** Stand-in hook: the host listens to save the list. */
    public void addSourceListChangedListener(Runnable listener) {
        listeners.add(listener);
    }

    /** Equal = same ingredient type and, for item stacks, the same item and tag. */
    private int indexOf(ITypedIngredient<?> value) {
        for (int i = 0; i < ingredientList.size(); i++) {
            ITypedIngredient<?> have = ingredientList.get(i);
            if (have.getType() != value.getType()) {
                continue;
            }
            Optional<ItemStack> a = have.getIngredient(VanillaTypes.ITEM_STACK);
            Optional<ItemStack> b = value.getIngredient(VanillaTypes.ITEM_STACK);
            if (a.isPresent() && b.isPresent()) {
                if (a.get().m_41720_() == b.get().m_41720_() && Objects.equals(a.get().m_41783_(), b.get().m_41783_())) {
                    return i;
                }
            } else if (Objects.equals(have.getIngredient(), value.getIngredient())) {
                return i;
            }
        }
        return -1;
    }
}
