package com.synora.packai.client.gui;

import com.synora.packai.client.jei.JeiBookmarkBridge;
import com.synora.packai.client.routes.ItemManagerBridge;
import com.synora.packai.client.routes.RouteStoreCodec;
import com.synora.packai.config.PackAiConfig;
import com.synora.packai.logic.ObtainGraph;
import com.synora.packai.logic.ObtainPaths;
import com.synora.packai.logic.RouteMarks;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Bridges a saved route into an item manager: converts {@link RouteStoreCodec.SavedRoute} back
 * to an {@link ObtainGraph.Edge}-carrying {@link ObtainPaths.Path}, then drives an
 * {@link ItemManagerBridge} (clear → inject).
 */
public final class RouteBookmarkInject {

    private RouteBookmarkInject() {}

    /**
     * The deduped item list {@link #inject} hands to the bridge, built from the route's
     * {@link ObtainPaths.Path} via {@link RouteMarks}.
     */
    public static List<ItemStack> stacksForInject(RouteStoreCodec.SavedRoute route) {
        // route must be non-null here, because toPath reads it without a check. Only inject guards
        // against null.
        ObtainPaths.Path path = toPath(route);
        RouteMarks.Result result = RouteMarks.build(List.of(path));
        Set<String> seen = new LinkedHashSet<>();
        List<ItemStack> out = new ArrayList<>();
        for (RouteMarks.Mark m : result.marks()) {
            if (m == null || m.item() == null || m.item() == Items.f_41852_) continue;
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(m.item());
            String uid = id == null ? "" : id.toString();
            // Entries are deduplicated by registry id in first-seen order. Items with no registry
            // id are skipped.
            if (uid.isEmpty() || !seen.add(uid)) continue;
            out.add(new ItemStack(m.item()));
        }
        return out;
    }

    /**
     * When the route-marks config is on, clear the bridge and inject the route's items, returning a
     * status message. Config-off or a null route returns an empty Component without touching the bridge.
     */
    public static Component inject(RouteStoreCodec.SavedRoute route, ItemManagerBridge bridge, boolean jei) {
        // Config is checked first, so with route marks off neither the capability nor the bridge
        // is touched.
        if (!PackAiConfig.routeMarks() || route == null) return Component.m_237119_();
        // With no capability, the bridge is left as it is.
        if (bridge.capability() == ItemManagerBridge.Capability.NONE) {
            return Component.m_237115_("packai.route_library.status.inject_unavailable");
        }
        List<ItemStack> stacks = stacksForInject(route);
        // The bridge is cleared before injecting, so a failed inject (n <= 0) still leaves it
        // empty while reporting unavailable.
        bridge.clear();
        int n = bridge.inject(stacks);
        if (n <= 0) return Component.m_237115_("packai.route_library.status.inject_unavailable");
        if (jei) {
            return Component.m_237110_("packai.route_library.status.inject_jei_ok",
                    n, jeiProfileLabel());
        }
        return Component.m_237110_("packai.route_library.status.inject_emi_ok", n);
    }

    /** The outcome's optional profile suffix: mirrors {@link JeiBookmarkBridge#profileCode()}
     *  but blanks "NONE". */
    private static String jeiProfileLabel() {
        String p = JeiBookmarkBridge.profileCode();
        // A "NONE" profile code gives an empty suffix in the message.
        return "NONE".equals(p) ? "" : p;
    }

    /** Convert one saved route into a step-edged {@link ObtainPaths.Path}. */
    public static ObtainPaths.Path toPath(RouteStoreCodec.SavedRoute route) {
        Item target = itemFromId(route.itemId());
        List<ObtainPaths.Step> steps = new ArrayList<>();
        if (route.steps() != null) {
            for (RouteStoreCodec.StepDto dto : route.steps()) {
                if (dto == null) continue;
                Item output = itemFromId(dto.output());
                ResourceLocation recipeId = parseId(dto.recipeId());
                ResourceLocation typeId = parseId(dto.typeId());
                List<List<Item>> groups = new ArrayList<>();
                if (dto.inputs() != null) {
                    for (String in : dto.inputs()) {
                        Item it = itemFromId(in);
                        // Unresolvable or air inputs are dropped, and each remaining input becomes
                        // a one-item group.
                        if (it == null || it == Items.f_41852_) continue;
                        groups.add(List.of(it));
                    }
                }
                // Rebuild the saved fluid requirements with their saved amounts, skipping entries without an id.
                List<ObtainGraph.FluidReq> fluids = new ArrayList<>();
                if (dto.fluids() != null) {
                    for (RouteStoreCodec.FluidDto fd : dto.fluids()) {
                        if (fd == null || fd.fluidId() == null || fd.fluidId().isBlank()) continue;
                        fluids.add(new ObtainGraph.FluidReq(fd.fluidId(), fd.amountMb()));
                    }
                }
                // The output count is fixed at 1. Saved steps keep only item ids, action label and
                // fluids.
                ObtainGraph.Edge edge = new ObtainGraph.Edge(
                        recipeId, typeId, output, 1, groups, dto.actionLabel(), List.copyOf(fluids), false);
                steps.add(new ObtainPaths.Step(edge, groups));
            }
        }
        // target may be null when the saved item id no longer resolves.
        return new ObtainPaths.Path(target, List.copyOf(steps), route.complete());
    }

    @Nullable
    private static ResourceLocation parseId(String raw) {
        if (raw == null || raw.isBlank()) return null;
        // A malformed id throws, and that is mapped to null like a blank one.
        try { return new ResourceLocation(raw); } catch (RuntimeException e) { return null; }
    }

    /** Resolve a modid:path to an {@link Item}; null when blank, invalid, unknown or air. */
    @Nullable
    public static Item itemFromId(String id) {
        if (id == null || id.isBlank()) return null;
        try {
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
            // Air counts as not found, so callers only ever get a real item or null.
            return item == null || item == Items.f_41852_ ? null : item;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
