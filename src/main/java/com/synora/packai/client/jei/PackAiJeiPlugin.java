/*
 * Connects the mod to JEI. JEI finds the class through @JeiPlugin, calls registerGuiHandlers to
 * learn the route viewer's panel rectangle, and later hands over its runtime. The runtime sits in
 * one volatile static field: runtime() exposes it to the rest of the mod and onRuntimeUnavailable
 * clears it. Callers therefore check the Optional on every use rather than holding on to the
 * runtime. onRuntimeAvailable also starts the category index build and runs the coverage and spam
 * probes.
 */
package com.synora.packai.client.jei;

import com.synora.packai.PackAiMod;
import com.synora.packai.client.gui.RouteTreeScreen;
import com.synora.packai.logic.JeiCoverageProbe;
import com.synora.packai.logic.SpamAuditProbe;

import java.util.Optional;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.handlers.IGuiProperties;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

/**
 * The mod's JEI plugin. Keeps the runtime JEI hands over for {@link #runtime()}; when it arrives
 * the category index starts building (in tick slices) and the coverage probe and spam audit run
 * once. The route viewer is registered as a gui screen so JEI's overlay, with the bookmarks the
 * viewer adds, shows beside it.
 */
@JeiPlugin
public final class PackAiJeiPlugin implements IModPlugin {

    private static final ResourceLocation UID = new ResourceLocation("packai", "jei");

    /**
     * volatile, so a runtime set or cleared on one thread is seen by readers on another without
     * locking.
     */
    private static volatile IJeiRuntime runtime;

    /** The live JEI runtime; empty while JEI is not running. */
    public static Optional<IJeiRuntime> runtime() {
        return Optional.ofNullable(runtime);
    }

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        registration.addGuiScreenHandler(RouteTreeScreen.class, PackAiJeiPlugin::routeTreeArea);
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        // The field is set before the index and the probes start, so anything they reach through
        // runtime() already sees it.
        runtime = jeiRuntime;
        PackAiMod.LOGGER.info("Pack AI jei runtime available");
        IRecipeManager rm = jeiRuntime.getRecipeManager();
        JeiCategoryIndex.INSTANCE.requestBuild(rm, jeiRuntime.getIngredientManager());
        JeiCoverageProbe.runOnce(rm);
        SpamAuditProbe.runOnce(rm);
    }

    @Override
    public void onRuntimeUnavailable() {
        runtime = null;
        PackAiMod.LOGGER.info("Pack AI jei runtime unavailable");
    }

    /**
     * The route viewer's panel as its gui area (the same rectangle RouteTreeScreen's init lays
     * out: at most 420 wide, centred, 20 px from the top and bottom), so JEI keeps to the sides.
     */
    private static IGuiProperties routeTreeArea(RouteTreeScreen screen) {
        // Keeps 20 px on each side and caps the width at 420. A 480-wide screen gives width 420
        // and left 30; a 300-wide screen gives width 260 and left 20.
        int width = Math.min(screen.f_96543_ - 40, 420);
        int left = (screen.f_96543_ - width) / 2;
        // The height is the screen height less 20 at the top and 20 at the bottom, matching the
        // top of 20.
        return new GuiArea(RouteTreeScreen.class, left, 20, width, screen.f_96544_ - 40,
                screen.f_96543_, screen.f_96544_);
    }

    /**
     * The component names match the IGuiProperties getters, so the record's generated accessors
     * implement that interface.
     */
    private record GuiArea(Class<? extends Screen> getScreenClass, int getGuiLeft, int getGuiTop, int getGuiXSize,
            int getGuiYSize, int getScreenWidth, int getScreenHeight) implements IGuiProperties {
    }
}
