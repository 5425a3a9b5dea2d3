/*
 * Answers "how is this item obtained" from the shared obtain graph only. `compute` first nudges
 * `ObtainGraphRuntime` when obtain paths are enabled in config. It returns a not-ready `Result`
 * while the graph is unavailable, a ready `Result` with no path when the item id cannot be
 * resolved or has no paths, and otherwise the rendered lines plus fluid and requirement counts
 * from `ObtainPaths`. `traceEvent` writes a `Result` into `AskTrace` as flat properties.
 */
package com.synora.packai.logic;

import com.synora.packai.config.PackAiConfig;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Obtain-path lookup for an item.
 *
 * Reads ONLY the shared obtain graph (readiness + compute share one source).
 */
public final class ObtainPathService {
    /**
     * `ready` separates "graph not built yet" from "graph built but nothing found". `source` is
     * "graph" only on a successful lookup.
     */
    public record Result(
            List<ObtainPathText.Line> lines,
            boolean hasPath,
            boolean ready,
            String source,
            String itemId,
            List<ObtainPaths.Path> paths,
            int fluidLines,
            int fluidUnresolved,
            int reqEnergy,
            int reqExtra,
            int reqIncomplete) {
        /**
         * The short form sets `reqEnergy`, `reqExtra` and `reqIncomplete` to 0.
         */
        public Result(
                List<ObtainPathText.Line> lines,
                boolean hasPath,
                boolean ready,
                String source,
                String itemId,
                List<ObtainPaths.Path> paths,
                int fluidLines,
                int fluidUnresolved) {
            this(lines, hasPath, ready, source, itemId, paths, fluidLines, fluidUnresolved, 0, 0, 0);
        }
    }

    private ObtainPathService() {
    }

    /**
     * @param itemId registry id such as minecraft:copper_ingot
     */
    public static Result compute(String itemId, String lang, int budget) {
        // The rebuild request runs before the readiness check, so an ask made while the graph is
        // missing can start a build and still return not-ready.
        if (PackAiConfig.obtainPaths()) {
            ObtainGraphRuntime.noteAskActivity();
            ObtainGraphRuntime.INSTANCE.requestClientRebuildIfNeeded();
        }
        String id = itemId == null ? "" : itemId.trim();
        // An empty id also yields ready=false, even when the graph is built.
        if (!ObtainGraphRuntime.INSTANCE.ready() || id.isEmpty()) {
            return new Result(List.of(), false, false, "unknown", id, List.of(), 0, 0);
        }
        ObtainGraph graph = ObtainGraphRuntime.INSTANCE.graph();
        if (graph == null) {
            return new Result(List.of(), false, false, "unknown", id, List.of(), 0, 0);
        }
        Item item;
        try {
            // A malformed id makes the `ResourceLocation` constructor throw. That case, like a
            // null result or the `Items` constant below, returns ready=true with no path.
            item = Registry.f_122827_.m_7745_(new ResourceLocation(id));
        } catch (Exception e) {
            return new Result(List.of(), false, true, "unknown", id, List.of(), 0, 0);
        }
        if (item == null || item == Items.f_41852_) {
            return new Result(List.of(), false, true, "unknown", id, List.of(), 0, 0);
        }
        List<ObtainPaths.Path> paths = ObtainPaths.find(graph, item);
        if (paths == null || paths.isEmpty()) {
            return new Result(List.of(), false, true, "unknown", id, List.of(), 0, 0);
        }
        // `hasPath` comes from the rendered lines, not from `paths`. If paths exist but rendering
        // within `budget` yields no lines, `hasPath` is false while `source` is still "graph" and
        // the paths are kept.
        List<ObtainPathText.Line> lines = ObtainPathText.render(paths, lang, budget);
        if (lines == null) {
            lines = List.of();
        }
        int fluidLines = ObtainPaths.countFluidLines(paths);
        int fluidUnresolved = ObtainPaths.countFluidUnresolved(paths);
        int reqEnergy = ObtainPaths.countReqEnergy(paths);
        int reqExtra = ObtainPaths.countReqExtra(paths);
        int reqIncomplete = ObtainPaths.countReqIncomplete(paths);
        return new Result(List.copyOf(lines), !lines.isEmpty(), true, "graph", id, List.copyOf(paths),
                fluidLines, fluidUnresolved, reqEnergy, reqExtra, reqIncomplete);
    }

    public static void traceEvent(String name, Result r) {
        // Nothing is traced when obtain paths are disabled in config.
        if (!PackAiConfig.obtainPaths()) {
            return;
        }
        // A null result is traced as an unknown, not-ready placeholder with an empty item id.
        Result result = r == null
                ? new Result(List.of(), false, false, "unknown", "", List.of(), 0, 0)
                : r;
        int pathLines = result.lines() == null ? 0 : result.lines().size();
        boolean fluidFlip = false;
        // The fluid flip flag comes from whichever graph is current at trace time, which may
        // differ from the one `compute` used.
        ObtainGraph traceGraph = ObtainGraphRuntime.INSTANCE.graph();
        if (traceGraph != null) {
            fluidFlip = traceGraph.completeFlipEnabled();
        }
        // This copy exists because locals captured by the lambda must be effectively final.
        final boolean fluidFlipFinal = fluidFlip;
        AskTrace.event(name == null || name.isBlank() ? "obtain.path" : name, o -> {
            o.addProperty("obtain.source", result.source() == null ? "" : result.source());
            o.addProperty("obtain.ready", result.ready());
            // Recorded as a 1/0 flag for `hasPath`, not as a count of paths.
            o.addProperty("obtain.paths", result.hasPath() ? 1 : 0);
            o.addProperty("obtain.path_lines", pathLines);
            o.addProperty("obtain.fluid_lines", result.fluidLines());
            o.addProperty("obtain.fluid_unresolved", result.fluidUnresolved());
            o.addProperty("obtain.req_energy", result.reqEnergy());
            o.addProperty("obtain.req_extra", result.reqExtra());
            o.addProperty("obtain.req_incomplete", result.reqIncomplete());
            o.addProperty("obtain.fluid_flip", fluidFlipFinal);
            o.addProperty("obtain.item", result.itemId() == null ? "" : result.itemId());
        });
    }
}
