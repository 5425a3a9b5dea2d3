// Stand-in host of JEI 11 for the Pack AI build (not a JEI class): plays JEI's start-up, shutdown and overlay for the launcher.
package mezz.jei.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.handlers.IGuiProperties;
import mezz.jei.api.gui.handlers.IScreenHandler;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.gui.bookmarks.BookmarkList;
import mezz.jei.gui.overlay.bookmarks.BookmarkOverlay;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.mojang.blaze3d.vertex.PoseStack;

/**
 * Starts JEI for the launcher: each plugin registers its gui handlers, then gets the runtime.
 * Bookmarks are saved to {@code <gameDir>/config/jei/bookmarks.ini} (one item id a line) on every
 * change. The overlay draws the bookmarks left of a screen's gui area, only for screens a plugin
 * registered a handler for.
 */
public final class JeiHost {
    private static final Logger LOGGER = LogManager.getLogger("JEI");

    private static final Map<Class<?>, IScreenHandler<?>> HANDLERS = new HashMap<>();
    private static final List<IModPlugin> PLUGINS = new ArrayList<>();
    private static JeiRuntime runtime;
    private static Minecraft minecraft;

    public static void start(Minecraft mc, List<IModPlugin> plugins) {
        stop();
        minecraft = mc;
        HANDLERS.clear();
        PLUGINS.clear();
        PLUGINS.addAll(plugins);
        IGuiHandlerRegistration registration = new IGuiHandlerRegistration() {
            @Override
            public <T extends Screen> void addGuiScreenHandler(Class<T> guiClass, IScreenHandler<T> handler) {
                HANDLERS.put(guiClass, handler);
            }
        };
        for (IModPlugin plugin : PLUGINS) {
            try {
                plugin.registerGuiHandlers(registration);
            } catch (RuntimeException e) {
                LOGGER.error("Plugin {} failed to register gui handlers", plugin.getPluginUid(), e);
            }
        }
        // The list starts empty on every start, because the bookmark file is written on each
        // change but never read back here, whereas JEI loads the saved bookmarks when it starts.
        BookmarkList bookmarks = new BookmarkList();
        bookmarks.addSourceListChangedListener(() -> saveBookmarks(bookmarks));
        runtime = new JeiRuntime(bookmarks);
        for (IModPlugin plugin : PLUGINS) {
            try {
                plugin.onRuntimeAvailable(runtime);
            } catch (RuntimeException e) {
                LOGGER.error("Plugin {} failed on runtime available", plugin.getPluginUid(), e);
            }
        }
        LOGGER.info("JEI runtime available: {} plugin(s), {} gui handler(s)", PLUGINS.size(), HANDLERS.size());
    }

    public static void stop() {
        if (runtime == null) {
            return;
        }
        runtime = null;
        for (IModPlugin plugin : PLUGINS) {
            try {
                plugin.onRuntimeUnavailable();
            } catch (RuntimeException e) {
                LOGGER.error("Plugin {} failed on runtime unavailable", plugin.getPluginUid(), e);
            }
        }
        LOGGER.info("JEI runtime unavailable");
    }

    /** Draws the bookmark overlay left of the screen's gui area when a handler gives one. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void renderOverlay(Screen screen, PoseStack pose) {
        if (runtime == null || screen == null) {
            return;
        }
        IScreenHandler handler = HANDLERS.get(screen.getClass());
        if (handler == null) {
            return;
        }
        IGuiProperties props = handler.apply(screen);
        if (props == null) {
            return;
        }
        ((BookmarkOverlay) runtime.getBookmarkOverlay()).draw(minecraft, 0, props.getGuiTop(),
                props.getGuiLeft(), props.getGuiYSize());
    }

    private static void saveBookmarks(BookmarkList bookmarks) {
        if (minecraft == null || minecraft.f_91069_ == null) {
            return;
        }
        List<String> lines = new ArrayList<>();
        for (ITypedIngredient<?> typed : bookmarks.getIngredientList()) {
            ItemStack stack = typed.getIngredient(VanillaTypes.ITEM_STACK).orElse(null);
            if (stack != null && !stack.m_41619_()) {
                // Only the item id is written, so tags are lost and bookmarks that are not item
                // stacks are left out, whereas JEI's bookmark file stores each stack with its tag
                // behind a type marker.
                ResourceLocation id = Registry.f_122827_.m_7981_(stack.m_41720_());
                lines.add(String.valueOf(id));
            }
        }
        Path file = minecraft.f_91069_.toPath().resolve("config/jei/bookmarks.ini");
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("Could not save bookmarks to {}", file, e);
        }
    }
}
