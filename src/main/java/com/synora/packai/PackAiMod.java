/*
 * Wires the mod into Forge when it is constructed. It registers the client config spec, then adds
 * mod-bus listeners for client setup and key registration, and game-bus listeners for ticks,
 * recipe and tag updates and logout. Recipe updates and client-side tag updates are passed to
 * ObtainGraphRuntime. Each end-of-tick advances the obtain graph, the JEI category index and the
 * pending route-marks autotest in that order, times each one as a RenderStallProbe phase, and then
 * polls the two keys. Logging out clears the graph, the index and the chat, so the next world
 * starts empty.
 */
package com.synora.packai;

import com.synora.packai.client.autotest.RouteMarksAutotest;
import com.synora.packai.client.chat.ChatSession;
import com.synora.packai.client.focus.FocusAsk;
import com.synora.packai.client.gui.RouteLibraryScreen;
import com.synora.packai.client.jei.JeiCategoryIndex;
import com.synora.packai.config.PackAiConfig;
import com.synora.packai.logic.ObtainGraphRuntime;
import com.synora.packai.logic.ObtainPathText;
import com.synora.packai.logic.RenderStallProbe;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RecipesUpdatedEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.glfw.GLFW;

/**
 * Pack AI's entry point. Registers the client config and the client hooks that feed the obtain
 * graph, the JEI category index and the route-marks autotest, and the two key mappings (focus
 * ask, route library).
 */
@Mod(PackAiMod.MOD_ID)
public final class PackAiMod {
    public static final String MOD_ID = "packai";
    public static final Logger LOGGER = LogManager.getLogger("PackAI");

    private static final String KEY_CATEGORY = "packai.key.category";
    /**
     * Both mappings share one category key. They are static, so the tick handler polls the same
     * instances that onRegisterKeys registers. The defaults are G for the focus ask and R for the
     * route library.
     */
    private static final KeyMapping FOCUS_ASK_KEY =
            new KeyMapping("packai.key.focus_ask", GLFW.GLFW_KEY_G, KEY_CATEGORY);
    private static final KeyMapping ROUTE_LIBRARY_KEY =
            new KeyMapping("packai.key.route_library", GLFW.GLFW_KEY_R, KEY_CATEGORY);

    public PackAiMod() {
        // This is a CLIENT config, which matches the fact that every listener below serves the
        // client side.
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, PackAiConfig.SPEC);
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        // Lifecycle and key registration events arrive on the mod bus; the in-game events below go
        // on the Forge bus.
        modBus.addListener(EventPriority.NORMAL, false, FMLClientSetupEvent.class, this::onClientSetup);
        modBus.addListener(EventPriority.NORMAL, false, RegisterKeyMappingsEvent.class, this::onRegisterKeys);
        IEventBus forgeBus = MinecraftForge.EVENT_BUS;
        forgeBus.addListener(EventPriority.NORMAL, false, TickEvent.ClientTickEvent.class, this::onClientTick);
        forgeBus.addListener(EventPriority.NORMAL, false, RecipesUpdatedEvent.class, this::onRecipesUpdated);
        forgeBus.addListener(EventPriority.NORMAL, false, TagsUpdatedEvent.class, this::onTagsUpdated);
        forgeBus.addListener(EventPriority.NORMAL, false, ClientPlayerNetworkEvent.LoggingOut.class, this::onLoggingOut);
        LOGGER.info("Pack AI constructed");
    }

    private void onClientSetup(FMLClientSetupEvent event) {
        // ObtainPathText writes its unknown-item log under the game directory given here, and it
        // is bound once, at client setup.
        ObtainPathText.bindUnknownItemLog(FMLPaths.GAMEDIR.get());
    }

    private void onRegisterKeys(RegisterKeyMappingsEvent event) {
        event.register(FOCUS_ASK_KEY);
        event.register(ROUTE_LIBRARY_KEY);
    }

    private void onRecipesUpdated(RecipesUpdatedEvent event) {
        ObtainGraphRuntime.INSTANCE.onRecipesUpdated(event.getRecipeManager());
    }

    private void onTagsUpdated(TagsUpdatedEvent event) {
        // The integrated server fires the same event on its own thread; only the client's copy of
        // the tags feeds the build state that tick() reads.
        if (event.getUpdateCause() == TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED) {
            ObtainGraphRuntime.INSTANCE.onTagsUpdated(event);
        }
    }

    private void onClientTick(TickEvent.ClientTickEvent event) {
        // The START phase only samples GC state for RenderStallProbe. All work runs in END, so the
        // probe can set this tick's GC delta beside the phase timings.
        if (event.phase == TickEvent.Phase.START) {
            RenderStallProbe.beginGc();
            return;
        }
        // Each t0/end pair brackets one subsystem under a fixed label, so a stall can be traced to
        // the graph, the JEI index or the autotest.
        RenderStallProbe.t0("obtain_graph");
        ObtainGraphRuntime.INSTANCE.tick();
        RenderStallProbe.end("obtain_graph");
        RenderStallProbe.t0("jei_index");
        JeiCategoryIndex.INSTANCE.tick();
        RenderStallProbe.end("jei_index");
        RenderStallProbe.t0("route_marks_autotest");
        RouteMarksAutotest.tickPending();
        RenderStallProbe.end("route_marks_autotest");
        // Key handling runs only in END, after the three timed phases, and is not itself timed.
        handleKeys(Minecraft.m_91087_());
        // The phases and GC delta of this tick feed ObtainGraphRuntime's render-stall line.
        RenderStallProbe.reset();
    }

    /** Key clicks act only in the world, with no screen open. */
    private static void handleKeys(Minecraft mc) {
        while (FOCUS_ASK_KEY.m_90859_()) {
            // Looping until the check returns false drains every click queued since the last tick.
            // A click made while a screen is open is consumed and dropped, not kept for later.
            if (mc.f_91080_ == null) FocusAsk.askFromWorld(mc, "focus");
        }
        while (ROUTE_LIBRARY_KEY.m_90859_()) {
            // Unlike the focus ask, opening the route library also requires f_91074_ to be
            // non-null.
            if (mc.f_91080_ == null && mc.f_91074_ != null) mc.m_91152_(new RouteLibraryScreen());
        }
    }

    private void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing all three keeps one world's data out of the next. ChatSession.reset also bumps
        // the chat id, so an answer still in flight is dropped.
        ObtainGraphRuntime.INSTANCE.clear();
        JeiCategoryIndex.INSTANCE.clear();
        ChatSession.reset();
    }
}
