/*
 * Shows one saved route inside a centered panel and lets the user switch between five renderings
 * of its steps: a laid-out tree of cards, a snapped list of step cards, a materials table with
 * live inventory counts, a reversed checklist, and a summary that is either a tab or a drawer or
 * bar drawn over the tree. The active view lives in viewMode. Each switch resets scroll and
 * rebuilds that view's cached metrics through rebuildListMetrics. The render pass also refreshes
 * tree cards and card metrics when the shared ObtainGraphRuntime becomes ready or changes
 * generation, because requirement rows come from the graph edge matched to each step. Scroll is
 * kept in scrollY for the list views and in summaryScrollY for summary panels, and the last drawn
 * toggle and panel bounds drive mouse hit-testing.
 */
package com.synora.packai.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.synora.packai.PackAiMod;
import com.synora.packai.client.emi.EmiFavoriteBridge;
import com.synora.packai.client.jei.JeiBookmarkBridge;
import com.synora.packai.client.jei.SuggestIcons;
import com.synora.packai.client.routes.ItemManagerBridge;
import com.synora.packai.client.routes.RouteStoreCodec;
import com.synora.packai.config.PackAiConfig;
import com.synora.packai.logic.ObtainGraph;
import com.synora.packai.logic.ObtainGraphRuntime;
import com.synora.packai.logic.RouteSummary;
import com.synora.packai.logic.RouteTreeBuilder;
import com.synora.packai.logic.RouteTreeData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.TooltipAccessor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Read-only screen that previews a saved route. The route can be viewed as a
 * tree of cards, a flat list of step cards, a materials table, a checklist,
 * or (depending on config) a summary tab, drawer or bar.
 *
 * <p>The tail buttons inject route Marks into JEI / EMI when available;
 * [Done] and the back arrow return to the previous screen.
 */
public class RouteTreeScreen extends Screen {
    /**
     * Horizontal inset from the panel edges to the content area; contentLeft and contentRight are
     * the panel edges moved in by this amount.
     */
    private static final int CONTENT_PAD = 8;
    /**
     * Together with VIEW_BAND this puts contentTop 60 px below panelTop (22 + 38), which leaves
     * room for the view switcher that starts at panelTop + 26.
     */
    private static final int TITLE_BAND = 22;
    private static final int VIEW_BAND = 38;
    private static final int VIEW_SEGMENT_H = 18;  // height of the segmented-control strip
    /**
     * Inner padding of a step card in the Cards view; the product icon sits this far in from the
     * card's left edge, and text stops this far from its right edge.
     */
    private static final int CARD_PAD = 12;
    private static final int CARD_ROW_H = 14;
    /**
     * rebuildListMetrics sums these table heights in the same order that renderMaterialsTable
     * advances y: header, items section label, item rows, then fluids section label and fluid
     * rows. Changing one value must keep both methods in step.
     */
    private static final int TABLE_ROW = 16;
    private static final int TABLE_HEADER = 10;
    private static final int TABLE_SECTION = 12;
    /**
     * A checklist block is CHECKLIST_ROW plus CHECKLIST_MAT_LINE, 32 px per step, with the heading
     * at +6 and the materials line at +22.
     */
    private static final int CHECKLIST_ROW = 22;
    private static final int CHECKLIST_MAT_LINE = 10;
    /**
     * Warning color for missing material counts in the table and for the cycle, not-in-route and
     * truncated status lines on tree cards.
     */
    private static final int MISSING_WARN = 0xFFE0A54A;
    /**
     * contentBottom ends 32 px above panelBottom; the footer button row falls back into this band
     * when there is no room below the panel.
     */
    private static final int BOTTOM_BAND = 32;     // footer band below the content area

    /**
     * Route being shown. Every view reads its steps and item id, and the mark buttons pass it
     * whole to RouteBookmarkInject.
     */
    private final RouteStoreCodec.SavedRoute route;
    /**
     * Screen restored by goBack.
     */
    private final Screen parent;
    /**
     * Bridges used for injecting marks. Their capability decides at layout time whether a button
     * is created, and both are cleared in goBack.
     */
    private final JeiBookmarkBridge jeiBridge = new JeiBookmarkBridge();
    private final EmiFavoriteBridge emiBridge = new EmiFavoriteBridge();

    /**
     * Panel and content rectangles, recomputed in m_7856_ from f_96543_ and f_96544_; render,
     * scroll and hit tests all read them.
     */
    private int panelLeft, panelTop, panelRight, panelBottom;
    private int contentLeft, contentTop, contentRight, contentBottom;
    /**
     * Scroll offset shared by the tree, cards, table and checklist views; it is reset to zero on
     * each view switch. The summary keeps its own offset.
     */
    private double scrollY;

    /** Cached tree cards and their laid-out rects. Rebuilt whenever the obtain graph re-ingests. */
    private List<TreeCardData> treeCards = List.of();
    /**
     * Parallel to treeCards: entry i is the rect of card i, relative to contentLeft and
     * contentTop. renderTreeCards draws nothing when the two lists differ in size.
     */
    private List<TreeCardLayout.Rect> treeRects = List.of();
    /**
     * Result of the last TreeCardLayout pass; treeMaxScrollY bounds scrollY in the tree view.
     */
    private int treeContentHeight;
    private int treeMaxScrollY;
    /** Scroll requested by the autotest before the tree was laid out; -1 when none. */
    private int pendingAutotestScrollY = -1;
    /**
     * Static, so it outlives this screen instance. It is set by the autotest hooks and cleared in
     * goBack and m_7379_.
     */
    private static boolean autotestForceTruncated;
    /**
     * Graph generation and readiness seen at the last tree rebuild. A changed generation, or a
     * graph becoming ready, makes maybeRefreshTreeCards rebuild.
     */
    private long lastGraphGen;
    private boolean lastGraphReady;
    /**
     * Starts true so the first tree render builds cards even before any graph is ready.
     */
    private boolean cardsDirty = true;

    /**
     * Ordinal order must match the segment order in renderViewSwitcher and viewModeAt, which map a
     * segment index straight to values()[index]. SUMMARY is last so it drops off cleanly when only
     * four segments are shown.
     */
    private enum ViewMode { TREE, CARDS, TABLE, CHECKLIST, SUMMARY }

    private ViewMode viewMode = ViewMode.TREE;

    /**
     * Placeholder until ensureSummaryData first computes a summary from the ordered steps.
     */
    private RouteSummary.Data cachedSummary = new RouteSummary.Data(List.of(), List.of(),
            new RouteSummary.Totals(0, 0, 0), true);
    /**
     * Starts true so the first read computes the summary.
     */
    private boolean summaryDirty = true;
    /**
     * Summary scroll offset and its bound, shared by the tab, drawer and bar;
     * refreshSummaryScrollBounds recomputes the bound for whichever viewport is being drawn.
     */
    private double summaryScrollY;
    private int summaryMaxScrollY;
    /**
     * The drawer starts open and the bar starts collapsed; both matter only in the tree view under
     * the matching summary layout.
     */
    private boolean summaryDrawerOpen = true;
    private boolean summaryBarExpanded;
    /** Last drawn bounds of the summary drawer toggle, used for click hit-testing. */
    private int summaryDrawerBtnX, summaryDrawerBtnY, summaryDrawerBtnW, summaryDrawerBtnH;
    /** Last drawn bounds of the summary drawer / bar, used for scroll hit-testing. */
    private int summaryPanelX, summaryPanelY, summaryPanelW, summaryPanelH;
    /**
     * Lowercase view name from config or setViewByName. m_7856_ applies it when it names a known
     * view; otherwise the current viewMode stays.
     */
    private String desiredViewName;

    /** Total content height (px) for the current view, used by {@link #clampScroll()}. */
    private int listContentHeight;
    /** CARDS only: snapped top card index (scrollWheel snaps to card granularity). */
    private int cardIndex;

    /** Cached per-step layout metrics so scroll/render don't rebuild them on every tick. */
    @Nullable private int[] cardReqRows;
    /** Cached card data (edge lookups, machine icons, display labels) — rebuilt with metrics. */
    private List<CardData> cachedCards = List.of();
    /** True once list metrics were computed with a ready obtain graph. */
    private boolean metricsFromGraph;
    /**
     * Result of the last inject call, shown above the footer while its string is non-empty.
     */
    private Component injectStatus = Component.m_237119_();

    private Button btnBack;
    /**
     * Null when the matching bridge reports no capability; layout and updateButtonStates skip null
     * buttons.
     */
    @Nullable private Button btnJei;
    @Nullable private Button btnEmi;
    /**
     * The vertical position of this button also anchors the inject status line in render.
     */
    private Button btnClose;

    /**
     * Gap between the materials and machines sections in the stacked summary. Both
     * stackedSummaryContentHeight and renderSummaryPanel use it, so the computed height matches
     * what is drawn.
     */
    private static final int SUMMARY_SECTION_GAP = 6;

    /**
     * Reads the configured view name up front. A RuntimeException from config, a null or a blank
     * value all fall back to "tree". An unknown non-blank name is kept but later ignored by
     * m_7856_.
     */
    public RouteTreeScreen(RouteStoreCodec.SavedRoute route, Screen parent) {
        super(Component.m_237115_("packai.route_tree.title"));
        this.route = route;
        this.parent = parent;
        try {
            desiredViewName = PackAiConfig.routeTreeViewMode();
        } catch (RuntimeException ex) {
            desiredViewName = "tree";
        }
        if (desiredViewName == null || desiredViewName.isBlank()) {
            desiredViewName = "tree";
        }
    }

    /**
     * Applies a view by name without saving it to config.
     */
    public void setViewByName(String name) {
        setViewByName(name, false);
    }

    /**
     * Null and unrecognized names are ignored. Names match case-insensitively, and "summary" is
     * accepted even when the summary layout is not a tab. Nothing is saved when the view is
     * already active, because setViewMode returns early, and SUMMARY is never saved.
     */
    public void setViewByName(String name, boolean persist) {
        if (name == null) return;
        ViewMode mode = viewModeFromName(name);
        if (mode == null) return;
        desiredViewName = mode.name().toLowerCase(Locale.ROOT);
        setViewMode(mode, persist);
    }

    @Nullable
    private static ViewMode viewModeFromName(String name) {
        // Lower-casing with Locale.ROOT keeps matching independent of the user's locale; for
        // example "Cards" and "CARDS" both give CARDS.
        switch (name.toLowerCase(Locale.ROOT)) {
            case "tree":
                return ViewMode.TREE;
            case "cards":
                return ViewMode.CARDS;
            case "table":
                return ViewMode.TABLE;
            case "checklist":
                return ViewMode.CHECKLIST;
            case "summary":
                return ViewMode.SUMMARY;
            default:
                return null;
        }
    }

    /** Configured summary layout ("tab", "drawer", "bar", ...); "tab" when unset or unreadable. */
    private static String routeSummaryLayout() {
        try {
            String m = PackAiConfig.routeSummaryMode();
            if (m == null || m.isBlank()) return "tab";
            return m.toLowerCase(Locale.ROOT);
        } catch (RuntimeException e) {
            return "tab";
        }
    }

    private boolean summaryTabVisible() {
        // Reads config on every call, so a changed summary layout takes effect on the next frame
        // without reopening the screen.
        return "tab".equals(routeSummaryLayout());
    }

    /** Number of segments in the view switcher; the summary segment only shows in tab layout. */
    private int viewModeCount() {
        return summaryTabVisible() ? 5 : 4;
    }

    private void markSummaryDirty() {
        summaryDirty = true;
    }

    /**
     * Recomputes only after markSummaryDirty; otherwise the cached data is reused across frames.
     */
    private void ensureSummaryData() {
        if (!summaryDirty) return;
        cachedSummary = RouteSummary.of(orderedSteps());
        summaryDirty = false;
    }

    /**
     * Lays out the panel and footer buttons and rebuilds the active view's metrics. It can run
     * again on the same instance, so each run clears the optional button fields and marks tree and
     * summary data dirty.
     */
    @Override
    protected void m_7856_() {
        // Example for a 500 x 240 screen: panel width is min(460, 420) = 420, panelLeft is 40 and
        // panelBottom is 220, so content spans x 48..452 and y 80..188.
        int pw = Math.min(this.f_96543_ - 40, 420);
        int ph = this.f_96544_ - 40;
        this.panelLeft = (this.f_96543_ - pw) / 2;
        this.panelTop = 20;
        this.panelRight = this.panelLeft + pw;
        this.panelBottom = this.panelTop + ph;
        this.contentLeft = this.panelLeft + CONTENT_PAD;
        this.contentTop = this.panelTop + TITLE_BAND + VIEW_BAND;
        this.contentRight = this.panelRight - CONTENT_PAD;
        this.contentBottom = this.panelBottom - BOTTOM_BAND;
        // Restores the desired view; an unrecognized name leaves viewMode as it was.
        ViewMode initMode = viewModeFromName(desiredViewName);
        if (initMode != null) {
            viewMode = initMode;
        }
        markTreeDirty();
        markSummaryDirty();
        rebuildListMetrics();

        // The back arrow sits in the panel's top-right corner, 24 px in from the right edge.
        int backX = this.panelRight - 24;
        int backY = this.panelTop + 6;
        this.btnBack = new RouteBackButton(backX, backY, 18, 18,
                Component.m_237113_("\u2190"), b -> goBack(),
                Component.m_237115_("packai.route_tree.back"));
        this.m_142416_(this.btnBack);

        int btnH = 20;
        int btnGap = 8;
        int innerW = this.panelRight - this.panelLeft - 2 * CONTENT_PAD;
        // Each button gets a third of the inner width less two gaps, even when fewer buttons show,
        // and the row is centered. Example: an inner width of 404 gives each = 129; with JEI only,
        // two buttons make a row 266 wide that starts 77 px in from panelLeft.
        int each = (innerW - 2 * btnGap) / 3;
        boolean showJei = this.jeiBridge.capability() != ItemManagerBridge.Capability.NONE;
        boolean showEmi = this.emiBridge.capability() != ItemManagerBridge.Capability.NONE;
        int btnCount = (showJei ? 1 : 0) + (showEmi ? 1 : 0) + 1; // buttons that render
        int rowW = each * btnCount + btnGap * (btnCount - 1);
        int btnX = this.panelLeft + (this.panelRight - this.panelLeft - rowW) / 2;
        int btnY = this.panelBottom + 8;
        // The row normally sits 8 px below the panel. When that would come within 4 px of the
        // screen bottom, it moves into the footer band. Example: with screen height 240 and
        // panelBottom 220, 228 + 20 > 236, so btnY becomes 192, just below contentBottom 188.
        if (btnY + btnH > this.f_96544_ - 4) btnY = this.panelBottom - btnH - 8;

        // slot counts the buttons already placed, so each later button shifts right by one width
        // plus gap.
        int slot = 0;
        this.btnJei = null;
        this.btnEmi = null;
        if (showJei) {
            int x = btnX + slot * (each + btnGap);
            this.btnJei = WidgetCompat.button(x, btnY, each, btnH,
                    Component.m_237115_("packai.route_library.button.add_jei"),
                    b -> injectJei(),
                    Component.m_237115_("packai.route_library.tooltip.add_jei"));
            this.m_142416_(this.btnJei);
            slot++;
        }
        if (showEmi) {
            int x = btnX + slot * (each + btnGap);
            this.btnEmi = WidgetCompat.button(x, btnY, each, btnH,
                    Component.m_237115_("packai.route_library.button.add_emi"),
                    b -> injectEmi(),
                    Component.m_237115_("packai.route_library.tooltip.add_emi"));
            this.m_142416_(this.btnEmi);
            slot++;
        }
        this.btnClose = WidgetCompat.button(btnX + slot * (each + btnGap), btnY, each, btnH,
                Component.m_237115_("gui.done"), b -> goBack(),
                Component.m_237115_("packai.route_library.tooltip.done"));
        this.m_142416_(this.btnClose);

        // Button activity follows config as read at layout time.
        updateButtonStates();
    }

    private void markTreeDirty() {
        cardsDirty = true;
    }

    /**
     * Runs every frame from render but does nothing outside the tree view.
     */
    private void maybeRefreshTreeCards() {
        if (viewMode != ViewMode.TREE) return;
        var runtime = ObtainGraphRuntime.INSTANCE;
        boolean ready = runtime.ready();
        long gen = runtime.generation();
        boolean need = cardsDirty;
        // Besides an explicit dirty mark, a rebuild is needed when a graph is ready and either
        // none was ready at the last rebuild or its generation changed. While no graph is ready,
        // nothing re-triggers.
        if (!need && ready && (!lastGraphReady || gen != lastGraphGen)) {
            need = true;
        }
        if (need) {
            rebuildTreeCards();
            // rebuildTreeCards drives cardsDirty to false; reset generation
            // tracking inside when a graph lands so this only fires once.
        }
    }

    /**
     * Builds the tree from the route's item id and steps, derives each card's rows and icons, lays
     * the cards out, and stores the layout fields that render and scroll use. Requirement rows
     * come from the current graph, so a rebuild after the graph lands can change card heights.
     */
    private void rebuildTreeCards() {
        int innerW = this.contentRight - this.contentLeft;
        int innerH = this.contentBottom - this.contentTop;
        // The bar layout's bar covers the bottom of the content area (render clips the tree above
        // it), so the tree scrolls within what is left.
        if ("bar".equals(routeSummaryLayout())) innerH -= RouteSummaryView.barH(summaryBarExpanded);
        RouteTreeData.Tree tree = RouteTreeBuilder.build(route.itemId(), route.steps());
        PackAiMod.LOGGER.info("route.tree.build route={} nodes={} omitted={} truncated={} forced={}",
                route.itemId(), tree.nodes().size(), tree.omitted(), tree.truncated(), autotestForceTruncated);
        if (autotestForceTruncated && !tree.truncated()) {
            // Autotest: keep only the root so the truncation card shows up.
            List<RouteTreeData.Node> rootOnly = tree.nodes().isEmpty() ? tree.nodes()
                    : List.of(tree.nodes().get(0));
            tree = new RouteTreeData.Tree(rootOnly, true, 1);
        }
        List<RouteStoreCodec.StepDto> steps = orderedSteps();
        List<TreeCardLayout.Card> layoutCards = new ArrayList<>();
        List<TreeCardData> data = new ArrayList<>();
        for (int i = 0; i < tree.nodes().size(); i++) {
            RouteTreeData.Node node = tree.nodes().get(i);
            // Nodes whose step index falls outside the ordered steps get no step, so their card
            // has no requirement, fluid or machine lines.
            RouteStoreCodec.StepDto step = node.stepIndex() >= 0 && node.stepIndex() < steps.size()
                    ? steps.get(node.stepIndex()) : null;
            List<CardReqLine> reqLines = step != null ? requirementLinesForStep(step) : List.of();
            List<String> fluidLines = step != null ? fluidLinesForStep(step) : List.of();
            // The row count given to the layout must equal the lines renderTreeCards draws:
            // requirements, then fluids, then one status line for any status other than OK.
            int statusRows = node.status() != RouteTreeData.Status.OK ? 1 : 0;
            int rows = reqLines.size() + fluidLines.size() + statusRows;
            boolean hasMachine = false;
            ItemStack machineStack = ItemStack.f_41583_;
            String machineLabel = null;
            // Machine icon and label are resolved only for OK nodes that have a step; other
            // statuses show their status line instead.
            if (node.status() == RouteTreeData.Status.OK && step != null) {
                ResourceLocation typeRl = step.typeId() != null && !step.typeId().isBlank()
                        ? ResourceLocation.m_135820_(step.typeId()) : null;
                ItemStack machine = MachineIcons.machineFor(typeRl);
                machineStack = machine != null ? machine : ItemStack.f_41583_;
                // hasMachine depends on whether a machine stack resolved, not on the label, and it
                // tells the layout to reserve the machine line.
                hasMachine = !machineStack.m_41619_();
                machineLabel = RouteMaterials.displayMachineLabel(step.actionLabel(), step.typeId());
            }
            String statusLine = null;
            if (node.status() == RouteTreeData.Status.CYCLE) {
                statusLine = Component.m_237115_("packai.route_tree.cycle").getString();
            } else if (node.status() == RouteTreeData.Status.NOT_IN_ROUTE) {
                statusLine = Component.m_237115_("packai.route_tree.not_in_route").getString();
            } else if (node.status() == RouteTreeData.Status.TRUNCATED) {
                statusLine = Component.m_237115_("packai.route_tree.truncated").getString();
            }
            layoutCards.add(new TreeCardLayout.Card(node.parentIndex(), node.depth(), hasMachine, rows));
            data.add(new TreeCardData(node, reqLines, fluidLines, statusLine, hasMachine, machineLabel, machineStack));
        }
        // A truncated tree gets one extra card that carries only the truncation text, laid out at
        // depth 0 under card 0 with a single row.
        if (tree.truncated()) {
            String truncLine = Component.m_237115_("packai.route_tree.truncated").getString();
            RouteTreeData.Node truncNode = new RouteTreeData.Node("", 0, 0, 1, RouteTreeData.Status.TRUNCATED, -1);
            layoutCards.add(new TreeCardLayout.Card(0, 0, false, 1));
            data.add(new TreeCardData(truncNode, List.of(), List.of(), truncLine, false, null, ItemStack.f_41583_));
        }
        // innerW and innerH form the viewport that the layout uses for card widths and the maximum
        // scroll.
        TreeCardLayout.Result laid = TreeCardLayout.layout(layoutCards, innerW, innerH);
        treeCards = data;
        treeRects = laid.rects();
        treeContentHeight = laid.contentHeight();
        treeMaxScrollY = laid.maxScrollY();
        cardsDirty = false;
        // Stamp the generation we just rebuilt against so refresh only fires
        // again on an actual change.
        var runtime = ObtainGraphRuntime.INSTANCE;
        if (runtime.ready()) {
            lastGraphGen = runtime.generation();
            lastGraphReady = true;
        }
        // First clamps against the new maximum. Then it applies any scroll the autotest asked for
        // before layout existed, clamped to [0, treeMaxScrollY] and used only once.
        clampScroll();
        if (pendingAutotestScrollY >= 0) {
            scrollY = Mth.m_14045_(pendingAutotestScrollY, 0, treeMaxScrollY);
            pendingAutotestScrollY = -1;
        }
    }

    /** One line per fluid input of the step, naming the producing machine when a source is known. */
    private List<String> fluidLinesForStep(RouteStoreCodec.StepDto step) {
        // Steps without fluids yield no lines.
        if (step.fluids() == null || step.fluids().isEmpty()) return List.of();
        List<String> out = new ArrayList<>();
        List<RouteStoreCodec.FluidSourceDto> sources = step.fluidSources() != null ? step.fluidSources() : List.of();
        for (RouteStoreCodec.FluidDto f : step.fluids()) {
            // Entries with a null or blank id or a non-positive amount are skipped. Example: 1000
            // mB of a fluid with a known source gives the fluid_line_src text with the source's
            // machine label, or "" in that slot when no label resolves.
            if (f == null || f.fluidId() == null || f.fluidId().isBlank() || f.amountMb() <= 0) continue;
            String fname = RouteMaterials.displayFluidName(f.fluidId());
            RouteStoreCodec.FluidSourceDto src = findFluidSource(sources, f.fluidId());
            if (src != null) {
                String machine = RouteMaterials.displayMachineLabel(src.actionLabel(), src.typeId());
                if (machine == null) machine = "";
                out.add(Component.m_237110_("packai.route_tree.fluid_line_src",
                        fname, String.valueOf(f.amountMb()), machine).getString());
                continue;
            }
            out.add(Component.m_237110_("packai.route_tree.fluid_line_nosrc",
                    fname, String.valueOf(f.amountMb())).getString());
        }
        return out;
    }

    @Nullable
    private static RouteStoreCodec.FluidSourceDto findFluidSource(List<RouteStoreCodec.FluidSourceDto> sources,
                                                                   String fluidId) {
        // Returns the first source whose fluid id equals fluidId exactly; later duplicates are
        // never used.
        if (sources == null || fluidId == null) return null;
        for (RouteStoreCodec.FluidSourceDto fs : sources) {
            if (fs != null && fluidId.equals(fs.fluidId())) {
                return fs;
            }
        }
        return null;
    }

    /** Requirement lines (energy and extra requirements) from the graph edge matching the step. */
    private List<CardReqLine> requirementLinesForStep(RouteStoreCodec.StepDto step) {
        // With no matched edge (no graph, an unknown output, or no unique match) there are no
        // requirement lines.
        ObtainGraph.Edge edge = findEdgeForStep(step);
        if (edge == null || edge.requirements() == null) return List.of();
        List<CardReqLine> reqLines = new ArrayList<>();
        for (ObtainGraph.Requirement req : edge.requirements()) {
            // Drops null entries and non-positive amounts. countRequirementRows uses the same
            // filter, which lets maybeRefreshCardMetrics compare its live counts with the cached
            // rows.
            if (req == null || req.amount() <= 0) continue;
            String line;
            int lineColor;
            // Energy is matched case-insensitively and drawn blue. Every other kind is grey and
            // names its id, or the kind itself when the id is blank.
            if ("energy".equalsIgnoreCase(req.kind())) {
                line = Component.m_237110_("packai.obtain.req.energy", req.amount()).getString();
                lineColor = 0xFF6EC8FF;
            } else {
                String id = req.id() != null && !req.id().isBlank() ? req.id() : req.kind();
                line = Component.m_237110_("packai.obtain.req.extra", req.amount(), id, req.kind()).getString();
                lineColor = 0xFF9AA4B2;
            }
            // Drops lines whose translated text comes out empty.
            if (line != null && !line.isEmpty()) {
                reqLines.add(new CardReqLine(line, lineColor));
            }
        }
        return reqLines;
    }

    /** Enables the JEI/EMI bookmark buttons according to the route-marks config. */
    private void updateButtonStates() {
        // Each button needs the master route-marks switch plus its own switch.
        boolean feature = PackAiConfig.routeMarks();
        if (btnJei != null) {
            btnJei.f_93623_ = feature && PackAiConfig.routeMarksJei();
        }
        if (btnEmi != null) {
            btnEmi.f_93623_ = feature && PackAiConfig.routeMarksEmi();
        }
    }

    private void injectJei() {
        // The third argument is true for JEI and false for EMI; the returned component becomes the
        // status line shown above the footer.
        this.injectStatus = RouteBookmarkInject.inject(route, jeiBridge, true);
    }

    private void injectEmi() {
        this.injectStatus = RouteBookmarkInject.inject(route, emiBridge, false);
    }

    /**
     * Clears the static autotest flag, then both bridges, logging any RuntimeException rather than
     * rethrowing so leaving still proceeds. Then it passes the parent to m_91152_ when f_96541_ is
     * set.
     */
    private void goBack() {
        autotestForceTruncated = false;
        try {
            jeiBridge.clear();
            emiBridge.clear();
        } catch (RuntimeException ex) {
            PackAiMod.LOGGER.warn("Route tree bookmark clear on back failed", ex);
        }
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(this.parent);
        }
    }

    /**
     * Routes to goBack, so this path also clears the bridges and restores the parent.
     */
    @Override
    public void m_7379_() {
        autotestForceTruncated = false;
        goBack();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Sets listContentHeight for the active view, or rebuilds the tree or card caches, which carry
     * their own metrics. It is called on init, on a view switch, from maybeRefreshCardMetrics, and
     * on table or checklist scroll.
     */
    private void rebuildListMetrics() {
        if (viewMode == ViewMode.TABLE) {
            List<RouteMaterials.Row> rows = RouteMaterials.compute(
                    route, RouteMaterials.playerInventoryCounts());
            List<RouteMaterials.FluidRow> fluids = RouteMaterials.computeFluids(route);
            // Example: 5 item rows and 2 fluid rows give 10 + 12 + 5*16 + 12 + 2*16 = 146 px. The
            // fluids section label is counted only when fluids exist, as in renderMaterialsTable.
            int h = TABLE_HEADER + TABLE_SECTION + rows.size() * TABLE_ROW;
            if (!fluids.isEmpty()) {
                h += TABLE_SECTION + fluids.size() * TABLE_ROW;
            }
            listContentHeight = h;
        } else if (viewMode == ViewMode.CHECKLIST) {
            // Example: 6 steps give 6 * 32 = 192 px.
            int steps = route.steps() != null ? route.steps().size() : 0;
            listContentHeight = steps * (CHECKLIST_ROW + CHECKLIST_MAT_LINE);
        } else if (viewMode == ViewMode.CARDS) {
            rebuildCardCache();
            int n = cardReqRows != null ? cardReqRows.length : 0;
            // CardListLayout derives the total from the per-card requirement row counts.
            listContentHeight = CardListLayout.contentHeight(n, cardReqRows);
        } else if (viewMode == ViewMode.TREE) {
            // The tree stores treeMaxScrollY instead of listContentHeight.
            rebuildTreeCards();
        } else if (viewMode == ViewMode.SUMMARY) {
            ensureSummaryData();
            RouteSummary.Data data = cachedSummary;
            int innerW = Math.max(0, this.contentRight - this.contentLeft);
            // Content narrower than 248 px stacks materials over machines; renderSummaryTab and
            // the scroll handler use the same threshold.
            boolean stacked = innerW < 248;
            listContentHeight = stacked ? stackedSummaryContentHeight(data)
                    : RouteSummaryView.contentHeight(data.materials().size(), data.machines().size());
        } else {
            listContentHeight = 0;
        }
    }

    /**
     * Autotest hook: while on, the next tree rebuild keeps only the root node so the truncation
     * card appears.
     */
    public static void autotestSetForceTruncated(boolean on) {
        autotestForceTruncated = on;
    }

    public static boolean autotestIsForceTruncated() {
        return autotestForceTruncated;
    }

    /**
     * Applies at once only when the tree has rects and can scroll. Otherwise the request, floored
     * at zero, waits for the next rebuildTreeCards.
     */
    public void autotestScrollTo(int y) {
        if (!treeRects.isEmpty() && treeMaxScrollY > 0) {
            scrollY = Mth.m_14045_(y, 0, treeMaxScrollY);
            return;
        }
        // Tree not laid out yet: apply once rebuildTreeCards runs.
        pendingAutotestScrollY = Math.max(0, y);
    }

    /**
     * Brings the active view's scroll back into range after layout changes. For SUMMARY it also
     * refreshes summaryMaxScrollY from listContentHeight over the full content height.
     */
    private void clampScroll() {
        int innerW = this.contentRight - this.contentLeft;
        int innerH = this.contentBottom - this.contentTop;
        if (viewMode == ViewMode.TREE) {
            scrollY = Mth.m_14008_(scrollY, 0.0D, treeMaxScrollY);
        } else if (viewMode == ViewMode.SUMMARY) {
            // Example: 300 px of summary content in a 108 px viewport allows offsets 0..192.
            int maxScrollY = Math.max(0, listContentHeight - innerH);
            summaryScrollY = Mth.m_14008_(summaryScrollY, 0.0D, maxScrollY);
            summaryMaxScrollY = maxScrollY;
        } else if (viewMode == ViewMode.CARDS && cardReqRows != null && cardReqRows.length > 0) {
            // Snap clamp: cardIndex is the snapped top card, scrollY is its exact top.
            int n = cardReqRows.length;
            int maxScrollY = CardListLayout.maxScroll(n, cardReqRows, innerH);
            int last = n - 1;
            // The snapped top card is clamped first to a valid index, then to the last index whose
            // top still fits within maxScrollY, so the list never snaps past its end. scrollY
            // becomes that card's top, capped at maxScrollY.
            cardIndex = Mth.m_14045_(cardIndex, 0, last);
            List<CardListLayout.Card> snapCards = CardListLayout.layout(n, cardReqRows, 0);
            int maxIdx = CardListLayout.maxIndexForScroll(snapCards, maxScrollY);
            if (cardIndex > maxIdx) cardIndex = maxIdx;
            scrollY = CardListLayout.snapTop(snapCards, cardIndex);
            if (scrollY > maxScrollY) scrollY = maxScrollY;
        } else {
            // Table, checklist, and cards with no rows scroll freely between 0 and the content
            // height minus the viewport height.
            int maxScrollY = Math.max(0, listContentHeight - innerH);
            scrollY = Mth.m_14008_(scrollY, 0.0D, maxScrollY);
        }
    }

    /** Ordered steps (null-safe). */
    private List<RouteStoreCodec.StepDto> orderedSteps() {
        List<RouteStoreCodec.StepDto> steps = route.steps();
        return steps != null ? steps : List.of();
    }

    /** Rebuild per-step requirement-row counts and card data. */
    private void rebuildCardCache() {
        // Rebuilds cardReqRows and cachedCards with one entry per ordered step, so their indices
        // stay aligned for renderCards and clampScroll.
        List<RouteStoreCodec.StepDto> steps = orderedSteps();
        int n = steps.size();
        cardReqRows = new int[n];
        List<CardData> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            RouteStoreCodec.StepDto step = steps.get(i);
            // Edge and requirement lines are resolved against the current graph. Without a graph
            // every row count is zero, which maybeRefreshCardMetrics later detects.
            ObtainGraph.Edge edge = findEdgeForStep(step);
            List<CardReqLine> reqLines = requirementLinesForStep(step);
            cardReqRows[i] = reqLines.size();
            String machineLabel = step != null
                    ? RouteMaterials.displayMachineLabel(step.actionLabel(), step.typeId())
                    : null;
            ResourceLocation typeRl = (step != null && step.typeId() != null && !step.typeId().isBlank())
                    ? ResourceLocation.m_135820_(step.typeId()) : null;
            // MachineIcons can return null here; CardData keeps the field nullable, and
            // renderCards checks for it.
            ItemStack machine = MachineIcons.machineFor(typeRl);
            ItemStack product = step != null ? stackFor(step.output()) : ItemStack.f_41583_;
            // Edges without a positive output count store 0, which hides the ×n line.
            int outputCount = (edge != null && edge.outputCount() > 0) ? edge.outputCount() : 0;
            list.add(new CardData(step, edge, reqLines, machineLabel, machine, product, outputCount));
        }
        cachedCards = list;
    }

    /** Recompute card metrics when the current view is Cards and the live graph changed requirement rows. */
    private void maybeRefreshCardMetrics() {
        // Runs every frame from render in the Cards view, re-matching each step's edge to see
        // whether its row count has moved.
        if (viewMode != ViewMode.CARDS) return;
        List<RouteStoreCodec.StepDto> steps = orderedSteps();
        if (steps.isEmpty()) return;
        ObtainGraph graph = ObtainGraphRuntime.INSTANCE.graph();
        boolean graphReady = graph != null;
        boolean need = cardReqRows == null;
        if (!need && graphReady && !metricsFromGraph) {
            // Metrics were computed in offline mode (no graph yet) — drop them
            // and re-layout now that real requirement edges are available.
            need = true;
        }
        if (!need && graphReady && cardReqRows != null) {
            // Requirement row counts can change once a graph lands.
            for (int i = 0; i < steps.size(); i++) {
                RouteStoreCodec.StepDto step = steps.get(i);
                int live = step != null ? countRequirementRows(step) : 0;
                // A length mismatch or any differing count forces a rebuild.
                if (i >= cardReqRows.length || live != cardReqRows[i]) {
                    need = true;
                    break;
                }
            }
        }
        // metricsFromGraph is set only when a graph was present, so offline metrics stay marked
        // for replacement. The clamp follows because card heights may have changed.
        if (need) {
            rebuildListMetrics();
            if (graphReady) metricsFromGraph = true;
            clampScroll();
        }
    }

    /** Width of the segmented-control band; matches {@link #contentRight} − {@link #contentLeft}. */
    private int viewSwitcherBandWidth() {
        return this.contentRight - this.contentLeft;
    }

    /** Pixel width of a single segment (well, rounded down). */
    private int viewSegmentW() {
        // Two pixels are left for the outer border. Example: a 404 px band with five segments
        // gives (404 - 2) / 5 = 80 px. viewModeAt repeats this formula, so the two must stay in
        // step.
        return Math.max(1, (viewSwitcherBandWidth() - 2) / viewModeCount());
    }

    /** Left edge of the segmented-control band. */
    private int viewSwitcherLeft() {
        return this.contentLeft;
    }

    private int viewSwitcherTop() {
        // The switcher starts 4 px below the title strip.
        return this.panelTop + TITLE_BAND + 4;
    }

    /**
     * Returns null outside the 18 px switcher strip.
     */
    @Nullable
    private ViewMode viewModeAt(double mouseX, double mouseY) {
        int x0 = viewSwitcherLeft();
        int y0 = viewSwitcherTop();
        int x1 = this.contentRight;
        if (mouseX < x0 || mouseX >= x1 || mouseY < y0 || mouseY >= y0 + VIEW_SEGMENT_H) return null;
        int n = viewModeCount();
        int segW = Math.max(1, (this.contentRight - this.contentLeft - 2) / n);
        int rel = (int) mouseX - x0 - 1; // 1px divider left edge
        // Clamping folds the right-hand remainder into the last segment. Example: with 80 px
        // segments, a click 170 px from the band's left edge gives rel 169 and index 2, which is
        // TABLE; a click in the last 2 px gives index 5, clamped to 4.
        int idx = Mth.m_14045_(rel / segW, 0, n - 1);
        return ViewMode.values()[idx];
    }

    /** Switch the active view. Resets scroll, requests a relayout, and optionally saves the choice to config. */
    private void setViewMode(ViewMode mode, boolean persist) {
        // Switching to the view that is already active does nothing, including the persist step.
        if (viewMode == mode) return;
        viewMode = mode;
        desiredViewName = mode.name().toLowerCase(Locale.ROOT);
        scrollY = 0.0D;
        cardIndex = 0;
        // Clearing metricsFromGraph makes the Cards view redo its metrics against a graph on the
        // next frame.
        metricsFromGraph = false;
        markTreeDirty();
        if (mode == ViewMode.SUMMARY) {
            markSummaryDirty();
        }
        rebuildListMetrics();
        clampScroll();
        // The summary tab is never written to config, so config keeps the last non-summary view.
        if (persist && mode != ViewMode.SUMMARY) {
            PackAiConfig.setRouteTreeViewMode(mode.name().toLowerCase(Locale.ROOT));
        }
    }

    /** Segmented view switcher band: Tree · Cards · Table · Checklist (· Summary in tab layout). */
    private void renderViewSwitcher(GuiGraphics g, int mouseX, int mouseY) {
        // segW leaves a remainder that the last segment absorbs by running to x1 - 1; for example,
        // 2 extra px for a 404 px band and five segments.
        int x0 = viewSwitcherLeft();
        int y0 = viewSwitcherTop();
        int x1 = this.contentRight;
        int y1 = y0 + VIEW_SEGMENT_H;
        int segW = viewSegmentW();

        // Band: ink fill + 1px stroke + segment dividers.
        g.fill(x0, y0, x1, y1, 0xFF0E121C);
        g.fill(x0,      y0,      x1,     y0 + 1, 0xFF3A4658);
        g.fill(x0,      y1 - 1,  x1,     y1,     0xFF3A4658);
        g.fill(x0,      y0,      x0 + 1, y1,     0xFF3A4658);
        g.fill(x1 - 1,  y0,      x1,     y1,     0xFF3A4658);

        int n = viewModeCount();
        // Labels are indexed like ViewMode ordinals; the fifth reuses the drawer key for the
        // summary segment.
        Component[] labels = new Component[n];
        labels[0] = Component.m_237115_("packai.route_view.tree");
        labels[1] = Component.m_237115_("packai.route_view.cards");
        labels[2] = Component.m_237115_("packai.route_view.table");
        labels[3] = Component.m_237115_("packai.route_view.checklist");
        if (n > 4) {
            labels[4] = Component.m_237115_("packai.route_summary.drawer");
        }
        for (int i = 0; i < n; i++) {
            int sx = x0 + 1 + i * segW;
            int ex = (i == n - 1) ? x1 - 1 : sx + segW;
            boolean sel = ViewMode.values()[i] == viewMode;
            int bg = sel ? 0xFF3A6A88 : 0xFF0A0E16;
            g.fill(sx, y0 + 1, ex, y1 - 1, bg);
            // Each segment after the first gets a 1 px divider on its left edge.
            if (i > 0) {
                g.fill(sx, y0 + 1, sx + 1, y1 - 1, 0xFF2E3848);
            }

            int textColor = sel ? 0xFFF2F5FA : 0xFF9AA4B2;
            int ty = y0 + (VIEW_SEGMENT_H - 9) / 2; // 9 = font line height
            drawFitted(g, labels[i].getString(), sx + 4, ty, ex - 4, textColor);
        }
    }

    /**
     * Draws the dimmed backdrop, panel, title, switcher and inject status, then the active view
     * clipped to the content area, then any summary overlay. Last come the widgets via super and
     * their tooltips via WidgetCompat.
     */
    @Override
    public void m_6305_(PoseStack pose, int mouseX, int mouseY, float partialTick) {
        GuiGraphics g = new GuiGraphics(this.f_96541_, this, pose);
        g.fill(0, 0, this.f_96543_, this.f_96544_, 0x99000000);
        GuiShell.panel(g, this.panelLeft, this.panelTop, this.panelRight, this.panelBottom,
                0xFF0C1018, 0xFF3A4658);

        String title = displayName(route.itemId());
        g.drawString(this.f_96547_, title, panelLeft + CONTENT_PAD, panelTop + 7, 0xFFF2F5FA, false);
        renderViewSwitcher(g, mouseX, mouseY);

        // Inject status — drawn just above the bottom button row, callback
        // success/failure surface here without needing chat.
        if (!injectStatus.getString().isEmpty()) {
            String st = injectStatus.getString();
            // Status text may use the inner width less 64 px; longer text is cut short with a
            // trailing "...".
            int max = this.panelRight - this.panelLeft - 2 * CONTENT_PAD - 64;
            if (this.f_96547_.m_92895_(st) > max) {
                st = this.f_96547_.m_92834_(st, max - this.f_96547_.m_92895_("...")) + "...";
            }
            // Drawn at panelBottom - 18 or ten pixels above btnClose's f_93621_, whichever is
            // higher on screen.
            g.drawString(this.f_96547_, st, panelLeft + CONTENT_PAD,
                    Math.min(panelBottom - 18, btnClose.f_93621_ - 10), 0xFF9AA4B2, false);
        }

        // A null or empty step list shows only a centered message and skips every view, including
        // the refresh calls.
        boolean empty = route.steps() == null || route.steps().isEmpty();
        if (empty) {
            GuiShell.mutedCentered(g, this.f_96547_,
                    Component.m_237115_("packai.route_tree.empty"),
                    (this.panelLeft + this.panelRight) / 2, (contentTop + contentBottom) / 2);
        } else {
            // Metrics are long-stable; rebuild only when invalidated by a
            // view-mode switch or a fresh obtain graph (requirement lines
            // change once the graph lands).
            maybeRefreshTreeCards();
            maybeRefreshCardMetrics();

            // The summary bar sits at the bottom of the content area; keep the tree out of it.
            int scissorBottom = this.contentBottom;
            if (viewMode == ViewMode.TREE && "bar".equals(routeSummaryLayout())) {
                scissorBottom -= RouteSummaryView.barH(summaryBarExpanded);
            }
            boolean scissorEnabled = false;
            // Clipping is skipped when the area would be empty or inverted, and it is disabled
            // afterwards only if it was enabled.
            if (this.contentRight > this.contentLeft
                    && scissorBottom > this.contentTop) {
                g.enableScissor(this.contentLeft, this.contentTop,
                        this.contentRight, scissorBottom);
                scissorEnabled = true;
            }
            switch (viewMode) {
                case TREE      -> renderTreeCards(g);
                case CARDS     -> renderCards(g);
                case TABLE     -> renderMaterialsTable(g, mouseX, mouseY);
                case CHECKLIST -> renderChecklist(g, mouseX, mouseY);
                case SUMMARY   -> renderSummaryTab(g, mouseX, mouseY);
            }
            if (scissorEnabled) g.disableScissor();

            // Summary overlays are drawn after clipping ends, so they are not clipped, and only in
            // the tree view. The drawer toggle is drawn even while the drawer is closed.
            if (viewMode == ViewMode.TREE) {
                String layout = routeSummaryLayout();
                if ("drawer".equals(layout)) {
                    if (summaryDrawerOpen) {
                        renderSummaryDrawer(g, mouseX, mouseY);
                    }
                    renderSummaryDrawerToggle(g, mouseX, mouseY);
                } else if ("bar".equals(layout)) {
                    renderSummaryBar(g, mouseX, mouseY);
                }
            }
        }

        super.m_6305_(pose, mouseX, mouseY, partialTick);
        WidgetCompat.renderHoveredTips(this, pose, mouseX, mouseY);
    }

    /** Tree view: one card per node, connected by indent lines; item icons are drawn last. */
    private void renderTreeCards(GuiGraphics g) {
        // There are no cards only when the built tree has no nodes and is not truncated.
        if (treeCards.isEmpty()) {
            g.drawString(this.f_96547_, Component.m_237115_("packai.route_tree.empty").getString(),
                    contentLeft, contentTop, 0xFF9AA4B2, false);
            return;
        }
        // Draws nothing while the card and rect lists differ in size.
        if (treeRects.size() != treeCards.size()) return;
        int baseX = contentLeft;
        int baseY = contentTop - (int) scrollY;
        // Connectors are drawn first, so the card fills drawn afterwards cover their ends.
        drawTreeIndentLines(g, baseX, baseY);
        List<ItemStack> deferredStacks = new ArrayList<>();
        List<int[]> deferredPos = new ArrayList<>();
        for (int i = 0; i < treeCards.size(); i++) {
            TreeCardData data = treeCards.get(i);
            TreeCardLayout.Rect rect = treeRects.get(i);
            int rx = baseX + rect.x();
            int ry = baseY + rect.y();
            int rw = rect.w();
            int rh = rect.h();
            g.fill(rx, ry, rx + rw, ry + rh, 0xFF0A0E16);
            g.fill(rx, ry, rx + rw, ry + 1, 0xFF2A3344);
            g.fill(rx, ry + rh - 1, rx + rw, ry + rh, 0xFF2A3344);
            g.fill(rx, ry, rx + 1, ry + rh, 0xFF2A3344);
            g.fill(rx + rw - 1, ry, rx + rw, ry + rh, 0xFF2A3344);

            RouteTreeData.Node node = data.node;
            ItemStack product = stackFor(node.itemId());
            if (!product.m_41619_()) {
                deferredStacks.add(product);
                deferredPos.add(new int[]{rx + 3, ry + 2});
            }
            // A ×n suffix appears only for counts above one, right-aligned 4 px from the card
            // edge, and the name width shrinks to leave room for it.
            String countSuffix = node.count() > 1 ? "\u00d7" + node.count() : "";
            int countW = countSuffix.isEmpty() ? 0 : this.f_96547_.m_92895_(countSuffix);
            int nameAvail = TreeCardLayout.nameAvail(rw, countSuffix.isEmpty() ? 0 : countW);
            String name = Fit.fit(displayName(node.itemId()), nameAvail, this.f_96547_::m_92895_);
            g.drawString(this.f_96547_, name, rx + 22, ry + TreeCardLayout.nameY(), 0xFFF2F5FA, false);
            if (!countSuffix.isEmpty()) {
                drawRightNumber(g, countSuffix, rx + rw - 4, ry + TreeCardLayout.nameY(), 0xFF9AA4B2);
            }
            if (data.hasMachine) {
                if (!data.machineStack.m_41619_()) {
                    deferredStacks.add(data.machineStack);
                    deferredPos.add(new int[]{rx + 3, ry + 20});
                }
                if (data.machineLabel != null) {
                    String ml = Fit.fit(data.machineLabel, rw - 26, this.f_96547_::m_92895_);
                    g.drawString(this.f_96547_, ml, rx + 22, ry + TreeCardLayout.machineY(), 0xFF9AA4B2, false);
                }
            }
            // Row order here must match the order in which rebuildTreeCards counted rows:
            // requirements, fluids, then the status line.
            int row = 0;
            for (CardReqLine reqLine : data.requirementLines) {
                String line = Fit.fit(reqLine.text, rw - 8, this.f_96547_::m_92895_);
                g.drawString(this.f_96547_, line, rx + 4, ry + TreeCardLayout.rowY(data.hasMachine, row),
                        reqLine.color, false);
                row++;
            }
            for (String fluidLine : data.fluidLines) {
                String line = Fit.fit(fluidLine, rw - 8, this.f_96547_::m_92895_);
                g.drawString(this.f_96547_, line, rx + 4, ry + TreeCardLayout.rowY(data.hasMachine, row),
                        0xFF9AA4B2, false);
                row++;
            }
            if (data.statusLine != null) {
                String line = Fit.fit(data.statusLine, rw - 8, this.f_96547_::m_92895_);
                g.drawString(this.f_96547_, line, rx + 4, ry + TreeCardLayout.rowY(data.hasMachine, row),
                        MISSING_WARN, false);
            }
        }
        // Icons collected in the loop are drawn in a second pass, after all card boxes and text,
        // each at its recorded position.
        for (int i = 0; i < deferredStacks.size(); i++) {
            ItemStack one = deferredStacks.get(i).m_41777_();
            one.m_41764_(1);
            int[] pos = deferredPos.get(i);
            g.renderItem(one, pos[0], pos[1]);
        }
        RenderSystem.m_69465_();
    }

    /** Connector lines from each card's parent bottom edge down to the child's left side. */
    private void drawTreeIndentLines(GuiGraphics g, int baseX, int baseY) {
        for (int i = 0; i < treeCards.size(); i++) {
            TreeCardData data = treeCards.get(i);
            if (data.node.parentIndex() < 0) continue;
            int parent = data.node.parentIndex();
            if (parent >= treeRects.size()) continue;
            TreeCardLayout.Rect child = treeRects.get(i);
            TreeCardLayout.Rect parentRect = treeRects.get(parent);
            int lineX = baseX + child.x() - 6;
            int childTop = baseY + child.y();
            int parentBottomY = baseY + parentRect.y() + parentRect.h();
            int parentCenterX = baseX + parentRect.x() + parentRect.w() / 2;
            int y0 = Math.min(childTop, parentBottomY);
            int y1 = Math.max(childTop, parentBottomY);
            g.fill(lineX - 1, y0, lineX + 1, y1, 0xFF3A4658);
            if (lineX != parentCenterX) {
                int left = Math.min(lineX, parentCenterX);
                int right = Math.max(lineX, parentCenterX);
                g.fill(left, parentBottomY - 1, right + 1, parentBottomY + 1, 0xFF3A4658);
            }
        }
    }

    /** Resolve an item id string to an {@link ItemStack}. Empty when unknown. */
    private static ItemStack stackFor(String id) {
        // Ids that RouteBookmarkInject cannot map, or that map to Items.f_41852_, give
        // ItemStack.f_41583_; all others go through SuggestIcons.resolveRef.
        Item item = RouteBookmarkInject.itemFromId(id);
        if (item == null || item == Items.f_41852_) return ItemStack.f_41583_;
        return SuggestIcons.resolveRef(id);
    }

    /** Friendly display name with the id as fallback via {@link SuggestIcons}. */
    private static String displayName(String itemId) {
        ItemStack stack = stackFor(itemId);
        return SuggestIcons.labelFor(itemId, stack);
    }

    // ===== Materials views =====

    private void renderMaterialsTable(GuiGraphics g, int mouseX, int mouseY) {
        // Rows, including the player's inventory counts, are recomputed every frame, so Have and
        // Missing follow the live inventory.
        List<RouteMaterials.Row> rows = RouteMaterials.compute(route, RouteMaterials.playerInventoryCounts());
        List<RouteMaterials.FluidRow> fluidRows = RouteMaterials.computeFluids(route);
        int y = contentTop - (int) scrollY;
        int right = contentRight;
        // Columns are right edges laid out from the content's right side. Example: contentRight
        // 452 puts Missing at 448, Have at 420 and Need at 392, and item names must end by 386.
        int colMiss = right - 4;
        int colHave = colMiss - 28;
        int colNeed = colHave - 28;
        int nameRight = colNeed - 6;
        // Fluid totals are right-aligned under the Missing column.
        int colFluidMb = colMiss;

        drawTableHeader(g, y, colNeed, colHave, colMiss);
        y += TABLE_HEADER;

        y = drawTableSectionLabel(g, y, Component.m_237115_("packai.route_table.section.items"));
        for (int i = 0; i < rows.size(); i++) {
            RouteMaterials.Row row = rows.get(i);
            y = drawItemTableRow(g, mouseX, mouseY, y, row,
                    nameRight, colNeed, colHave, colMiss);
        }

        if (!fluidRows.isEmpty()) {
            y = drawTableSectionLabel(g, y, Component.m_237115_("packai.route_table.section.fluids"));
            for (RouteMaterials.FluidRow row : fluidRows) {
                int rowY0 = y;
                int rowY1 = y + TABLE_ROW;
                // Hover requires the row to lie at least partly inside the content area, and the
                // highlight is clipped to that area.
                boolean hover = mouseX >= contentLeft && mouseX < contentRight
                        && mouseY >= rowY0 && mouseY < rowY1
                        && rowY1 > contentTop && rowY0 < contentBottom;
                if (hover) {
                    g.fill(contentLeft, Math.max(rowY0, contentTop), contentRight, Math.min(rowY1, contentBottom), 0xFF0A0E16);
                }
                ItemStack bucket = RouteMaterials.bucketStackForFluidId(row.fluidId());
                if (!bucket.m_41619_()) g.renderItem(bucket, contentLeft, rowY0);
                String name = RouteMaterials.displayFluidName(row.fluidId());
                int maxName = nameRight - contentLeft - 18;
                // Names are shortened only when more than 8 px are available, so a very narrow
                // table leaves them whole.
                if (maxName > 8 && this.f_96547_.m_92895_(name) > maxName) {
                    name = this.f_96547_.m_92834_(name, maxName - this.f_96547_.m_92895_("...")) + "...";
                }
                g.drawString(this.f_96547_, name, contentLeft + 18, rowY0 + 4, 0xFFF2F5FA, false);
                String mb = row.totalMb() + " mB";
                drawRightNumber(g, mb, colFluidMb, rowY0 + 4, 0xFF9AA4B2);
                g.fill(contentLeft, rowY1 - 1, contentRight, rowY1, 0xFF2E3848);
                y = rowY1;
            }
        }
    }

    /** One-line section header in the table (eyebrow + hairline). Returns next y. */
    private int drawTableSectionLabel(GuiGraphics g, int y, Component label) {
        // Returns y advanced by TABLE_SECTION, with a hairline on the section's last pixel row.
        g.drawString(this.f_96547_, label, contentLeft + 2, y + 2, 0xFF9AA4B2, false);
        y += TABLE_SECTION;
        g.fill(contentLeft, y - 1, contentRight, y, 0xFF2E3848);
        return y;
    }

    private int drawItemTableRow(GuiGraphics g, int mouseX, int mouseY, int y, RouteMaterials.Row row,
                                 int nameRight, int colNeed, int colHave, int colMiss) {
        // Draws one item row at y and returns the next row's y, which is y + TABLE_ROW.
        int rowY0 = y;
        int rowY1 = y + TABLE_ROW;
        boolean hover = mouseX >= contentLeft && mouseX < contentRight
                && mouseY >= rowY0 && mouseY < rowY1
                && rowY1 > contentTop && rowY0 < contentBottom;
        if (hover) {
            g.fill(contentLeft, Math.max(rowY0, contentTop), contentRight, Math.min(rowY1, contentBottom), 0xFF0A0E16);
        }
        ItemStack stack = stackFor(row.id());
        if (!stack.m_41619_()) g.renderItem(stack, contentLeft, rowY0);
        String name = displayName(row.id());
        int maxName = nameRight - contentLeft - 18;
        if (maxName > 8 && this.f_96547_.m_92895_(name) > maxName) {
            name = this.f_96547_.m_92834_(name, maxName - this.f_96547_.m_92895_("...")) + "...";
        }
        g.drawString(this.f_96547_, name, contentLeft + 18, rowY0 + 4, 0xFFF2F5FA, false);
        // Missing counts above zero use the warning color.
        int missColor = row.missing() > 0 ? MISSING_WARN : 0xFF9AA4B2;
        drawRightNumber(g, String.valueOf(row.total()), colNeed, rowY0 + 4, 0xFF9AA4B2);
        drawRightNumber(g, String.valueOf(row.have()), colHave, rowY0 + 4, 0xFF9AA4B2);
        drawRightNumber(g, String.valueOf(row.missing()), colMiss, rowY0 + 4, missColor);
        g.fill(contentLeft, rowY1 - 1, contentRight, rowY1, 0xFF2E3848);
        return rowY1;
    }

    /** Header row for the Table view — three right-aligned numeric column labels at half scale. */
    private void drawTableHeader(GuiGraphics g, int y, int colNeed, int colHave, int colMiss) {
        PoseStack pose = g.pose();
        pose.m_85836_();
        pose.m_85841_(0.5F, 0.5F, 1.0F);
        // Coordinates are doubled because the pose is scaled by 0.5: y + 1 maps to (y + 1) * 2.
        // drawHeaderLabel doubles the column edge too, so each label's scaled right edge lands on
        // colRight.
        int hy = (y + 1) * 2;
        drawHeaderLabel(g, Component.m_237115_("packai.route_view.col_need"), colNeed, hy);
        drawHeaderLabel(g, Component.m_237115_("packai.route_view.col_have"), colHave, hy);
        drawHeaderLabel(g, Component.m_237115_("packai.route_view.col_miss"), colMiss, hy);
        // The hairline is drawn after the pose is restored, at full scale, on the header's last
        // pixel row.
        pose.m_85849_();
        g.fill(contentLeft, y + TABLE_HEADER - 1, contentRight, y + TABLE_HEADER, 0xFF2E3848);
    }

    private void drawHeaderLabel(GuiGraphics g, Component text, int colRight, int hy) {
        String s = text.getString();
        int tw = this.f_96547_.m_92895_(s);
        // tw is measured unscaled, which matches the scaled space the label is drawn in.
        g.drawString(this.f_96547_, s, colRight * 2 - tw, hy, 0xFF9AA4B2, false);
    }

    private void drawRightNumber(GuiGraphics g, String num, int colRight, int y, int color) {
        int tw = this.f_96547_.m_92895_(num);
        // Right-aligns the text so it ends at colRight.
        g.drawString(this.f_96547_, num, colRight - tw, y, color, false);
    }

    // ===== Checklist view =====

    private void renderChecklist(GuiGraphics g, int mouseX, int mouseY) {
        // Reads route.steps() directly; a null list draws nothing.
        List<RouteStoreCodec.StepDto> steps = route.steps();
        if (steps == null) return;
        boolean routeDone = route.complete();
        int n = steps.size();
        int y = contentTop - (int) scrollY;
        // Walks the steps backwards, so #1 is the last stored step. Example: with three steps, #1
        // is steps[2] and #3 is steps[0].
        for (int stepNo = 1; stepNo <= n; stepNo++) {
            RouteStoreCodec.StepDto step = steps.get(n - stepNo);
            if (step == null) continue;
            int blockH = CHECKLIST_ROW + CHECKLIST_MAT_LINE;
            int rowY0 = y;
            int rowY1 = y + blockH;
            boolean hover = mouseX >= contentLeft && mouseX < contentRight
                    && mouseY >= rowY0 && mouseY < rowY1
                    && rowY1 > contentTop && rowY0 < contentBottom;
            if (hover) {
                g.fill(contentLeft, Math.max(rowY0, contentTop), contentRight, Math.min(rowY1, contentBottom), 0xFF0A0E16);
            }
            // A completed route is drawn in muted grey.
            int textColor = routeDone ? 0xFF9AA4B2 : 0xFFF2F5FA;
            String machine = RouteMaterials.displayMachineLabel(step.actionLabel(), step.typeId());
            String product = displayName(step.output());
            // The heading is "#n", the machine in brackets when one resolves, the product, and a
            // fixed ×1.
            String head = machine != null
                    ? "#" + stepNo + "  [" + machine + "]  " + product + " \u00d71"
                    : "#" + stepNo + "  " + product + " \u00d71";
            int maxW = contentRight - contentLeft - 4;
            if (this.f_96547_.m_92895_(head) > maxW) {
                head = this.f_96547_.m_92834_(head, maxW - this.f_96547_.m_92895_("...")) + "...";
            }
            g.drawString(this.f_96547_, head, contentLeft + 2, rowY0 + 6, textColor, false);
            String mats = formatStepMaterials(step);
            int matColor = routeDone ? 0xFF9AA4B2 : textColor;
            int matX = contentLeft + 12;
            int matMax = contentRight - matX - 2;
            if (matMax > 8 && this.f_96547_.m_92895_(mats) > matMax) {
                mats = this.f_96547_.m_92834_(mats, matMax - this.f_96547_.m_92895_("...")) + "...";
            }
            g.drawString(this.f_96547_, mats, matX, rowY0 + CHECKLIST_ROW, matColor, false);
            g.fill(contentLeft, rowY1 - 1, contentRight, rowY1, 0xFF2E3848);
            y = rowY1;
        }
    }

    /**
     * Draw {@code text} starting at {@code x}, fitted into {@code [x, limit)}
     * horizontal pixels at base y {@code y}. When the string overflows the
     * pixel budget it is hard-truncated with an ASCII "..." suffix. Returns
     * the rendered width, useful for chaining subsequent runs.
     */
    private int drawFitted(GuiGraphics g, String text, int x, int y, int limit, int color) {
        // Null or empty text, or no room, gives width 0 and draws nothing.
        if (text == null || text.isEmpty()) return 0;
        int maxW = limit - x;
        if (maxW <= 0) return 0;
        if (this.f_96547_.m_92895_(text) <= maxW) {
            g.drawString(this.f_96547_, text, x, y, color, false);
            return this.f_96547_.m_92895_(text);
        }
        String ellipsis = "...";
        int ellW = this.f_96547_.m_92895_(ellipsis);
        String base = text;
        // Drops characters from the end one at a time until the rest plus "..." fits. Example:
        // with maxW 30 and "..." measuring 9, characters go until the remainder measures at most
        // 21. If nothing fits, only "..." is drawn, even if it overflows.
        while (base.length() > 0 && this.f_96547_.m_92895_(base) + ellW > maxW) {
            base = base.substring(0, base.length() - 1);
        }
        String shown = base.isEmpty() ? ellipsis : base + ellipsis;
        g.drawString(this.f_96547_, shown, x, y, color, false);
        return this.f_96547_.m_92895_(shown);
    }

    // ===== Summary =====

    private void refreshSummaryScrollBounds(int viewportH, boolean stackedSections) {
        // Sets summaryMaxScrollY for a viewport of viewportH and clamps summaryScrollY into it;
        // the stacked and two-column layouts have different content heights.
        ensureSummaryData();
        RouteSummary.Data data = cachedSummary;
        int contentH = stackedSections ? stackedSummaryContentHeight(data)
                : RouteSummaryView.contentHeight(data.materials().size(), data.machines().size());
        summaryMaxScrollY = Math.max(0, contentH - Math.max(0, viewportH));
        summaryScrollY = Mth.m_14008_(summaryScrollY, 0.0D, summaryMaxScrollY);
    }

    /** Height of the summary when materials and machines are stacked in one column. */
    private static int stackedSummaryContentHeight(RouteSummary.Data data) {
        int m = data.materials().size();
        int mc = data.machines().size();
        // An empty summary reserves 28 px for the totals and empty lines.
        if (data.empty() || (m == 0 && mc == 0)) return 28;
        // Example: 3 materials and 2 machines give 14 + (14 + 36) + 6 + (14 + 24) = 108 px. The 14
        // px header rows and 12 px item rows match renderSummaryPanel.
        int h = 14;
        if (m > 0) {
            h += 14 + m * 12;
        }
        if (mc > 0) {
            if (m > 0) h += SUMMARY_SECTION_GAP;
            h += 14 + mc * 12;
        }
        return h;
    }

    private void renderSummaryTab(GuiGraphics g, int mouseX, int mouseY) {
        // The tab fills the whole content area and scrolls with summaryScrollY.
        int innerW = this.contentRight - this.contentLeft;
        int innerH = this.contentBottom - this.contentTop;
        boolean stacked = innerW < 248;
        refreshSummaryScrollBounds(innerH, stacked);
        renderSummaryPanel(g, contentLeft, contentTop, innerW, innerH, (int) summaryScrollY, mouseX, mouseY, stacked);
    }

    private void renderSummaryDrawerToggle(GuiGraphics g, int mouseX, int mouseY) {
        // The width fits the label plus 12 px, but no more than the content width less 8.
        String label = Component.m_237115_("packai.route_summary.drawer").getString();
        int btnW = Math.min(contentRight - contentLeft - 8, this.f_96547_.m_92895_(label) + 12);
        int btnH = 18;
        int btnX = contentRight - btnW - 2;
        // When the drawer is open, the toggle moves to its left, clamped to contentLeft. The
        // bounds stored here are what m_6375_ tests, so they follow the last drawn frame.
        if (summaryDrawerOpen) {
            // Sit just left of the open drawer.
            int innerW = contentRight - contentLeft;
            int drawerLeft = contentRight - RouteSummaryView.drawerW(innerW);
            btnX = drawerLeft - btnW - 4;
        }
        if (btnX < contentLeft) btnX = contentLeft;
        int btnY = contentTop + 2;
        summaryDrawerBtnX = btnX;
        summaryDrawerBtnY = btnY;
        summaryDrawerBtnW = btnW;
        summaryDrawerBtnH = btnH;
        boolean hover = mouseX >= btnX && mouseX < btnX + btnW && mouseY >= btnY && mouseY < btnY + btnH;
        g.fill(btnX, btnY, btnX + btnW, btnY + btnH, hover ? 0xFF0A0E16 : 0xFF0E121C);
        g.fill(btnX, btnY, btnX + btnW, btnY + 1, 0xFF3A4658);
        g.fill(btnX, btnY + btnH - 1, btnX + btnW, btnY + btnH, 0xFF3A4658);
        g.fill(btnX, btnY, btnX + 1, btnY + btnH, 0xFF3A4658);
        g.fill(btnX + btnW - 1, btnY, btnX + btnW, btnY + btnH, 0xFF3A4658);
        int ty = btnY + (btnH - 9) / 2; // 9 = font line height
        drawFitted(g, label, btnX + 6, ty, btnX + btnW - 4, summaryDrawerOpen ? 0xFFF2F5FA : 0xFF9AA4B2);
    }

    private void renderSummaryDrawer(GuiGraphics g, int mouseX, int mouseY) {
        // The drawer spans the full content height at the right edge, always uses the stacked
        // layout, and records its bounds for scroll hit-testing.
        int innerW = contentRight - contentLeft;
        int dw = RouteSummaryView.drawerW(innerW);
        int dh = contentBottom - contentTop;
        int dx = contentRight - dw;
        int dy = contentTop;
        refreshSummaryScrollBounds(dh, true);
        summaryPanelX = dx;
        summaryPanelY = dy;
        summaryPanelW = dw;
        summaryPanelH = dh;
        renderSummaryPanel(g, dx, dy, dw, dh, (int) summaryScrollY, mouseX, mouseY, true);
    }

    private void renderSummaryBar(GuiGraphics g, int mouseX, int mouseY) {
        // The bar covers the bottom of the content area, with a height that RouteSummaryView.barH
        // gives for the current expanded state.
        int barH = RouteSummaryView.barH(summaryBarExpanded);
        int x0 = contentLeft;
        int y0 = contentBottom - barH;
        int w = contentRight - contentLeft;
        g.fill(x0, y0, contentRight, contentBottom, 0xFF0E121C);
        g.fill(x0, y0, contentRight, y0 + 1, 0xFF3A4658);
        if (!summaryBarExpanded) {
            // Collapsed: a single totals line plus an expand hint.
            ensureSummaryData();
            RouteSummary.Totals totals = cachedSummary.totals();
            int ty = y0 + (barH - 9) / 2; // 9 = font line height
            String totalsLine = summaryTotalsLine(totals, contentRight - 6 - (x0 + 6));
            g.drawString(this.f_96547_, totalsLine, x0 + 6, ty, 0xFF9AA4B2, false);
            String expand = Component.m_237115_("packai.route_summary.expand").getString();
            drawRightNumber(g, expand, contentRight - 6, ty, 0xFF6EC8FF);
            summaryPanelX = x0;
            summaryPanelY = y0;
            summaryPanelW = w;
            summaryPanelH = barH;
            return;
        }
        // When expanded, the scroll viewport excludes the 14 px totals line at the top of the
        // panel.
        refreshSummaryScrollBounds(barH - 14, true);
        summaryPanelX = x0;
        summaryPanelY = y0;
        summaryPanelW = w;
        summaryPanelH = barH;
        renderSummaryPanel(g, x0, y0, w, barH, (int) summaryScrollY, mouseX, mouseY, true);
    }

    /** Totals line, falling back to the short form when the full one is wider than {@code maxWidth}. */
    private String summaryTotalsLine(RouteSummary.Totals totals, int maxWidth) {
        // Uses the singular key when exactly one machine is counted, switches to the short key if
        // the full text is wider than maxWidth, and finally fits whatever remains to maxWidth.
        String dm = String.valueOf(totals.distinctMaterials());
        String ti = String.valueOf(totals.totalItems());
        String mc = String.valueOf(totals.machines());
        String key = totals.machines() == 1 ? "packai.route_summary.totals_one" : "packai.route_summary.totals";
        String full = Component.m_237110_(key, dm, ti, mc).getString();
        if (maxWidth > 0 && this.f_96547_.m_92895_(full) > maxWidth) {
            full = Component.m_237110_("packai.route_summary.totals_short", dm, ti, mc).getString();
        }
        return Fit.fit(full, Math.max(0, maxWidth), this.f_96547_::m_92895_);
    }

    /** Machine label for the summary; a raw id-like label is replaced by the machine item's name. */
    private String summaryMachineDisplay(RouteSummary.Machine machine) {
        // A null or blank label falls back to the raw type id. A label containing ':' is replaced
        // by the resolved machine stack's m_41786_ text when that text is non-blank.
        String label = RouteMaterials.displayMachineLabel(machine.label(), machine.typeId());
        if (label == null || label.isBlank()) {
            label = machine.typeId();
        } else if (label.indexOf(':') >= 0 && machine.typeId() != null && !machine.typeId().isBlank()) {
            ResourceLocation rl = ResourceLocation.m_135820_(machine.typeId());
            if (rl != null) {
                ItemStack stack = MachineIcons.machineFor(rl);
                if (stack != null && !stack.m_41619_()) {
                    String hover = stack.m_41786_().getString();
                    if (hover != null && !hover.isBlank()) {
                        label = hover;
                    }
                }
            }
        }
        return label != null ? label : "";
    }

    /**
     * Summary panel with a totals line and the materials / machines lists,
     * either stacked in one column or side by side in two columns.
     */
    private void renderSummaryPanel(GuiGraphics g, int x, int y, int w, int h, int scroll, int mouseX, int mouseY,
                                    boolean stackedSections) {
        // Nothing is drawn for a zero or negative size.
        if (w <= 0 || h <= 0) return;
        ensureSummaryData();
        RouteSummary.Data data = cachedSummary;
        g.fill(x, y, x + w, y + h, 0xFF0E121C);
        g.fill(x, y, x + w, y + 1, 0xFF3A4658);
        g.fill(x, y + h - 1, x + w, y + h, 0xFF3A4658);
        g.fill(x, y, x + 1, y + h, 0xFF3A4658);
        g.fill(x + w - 1, y, x + w, y + h, 0xFF3A4658);
        RouteSummary.Totals totals = data.totals();
        int ty = y + 2;
        String totalsLine = summaryTotalsLine(totals, w - 8);
        g.drawString(this.f_96547_, totalsLine, x + 4, ty, 0xFF9AA4B2, false);

        // With no materials and no machines, a single message is placed in the middle of the area
        // below the totals.
        if (data.empty() || (data.materials().isEmpty() && data.machines().isEmpty())) {
            String empty = Component.m_237115_("packai.route_summary.empty").getString();
            int ey = y + 14 + (h - 14) / 2;
            drawFitted(g, empty, x + 4, ey, x + w - 4, 0xFF9AA4B2);
            return;
        }

        int innerX = x + 4;
        int innerW = w - 8;
        // Body rows start 14 px below the panel top, shifted up by the scroll offset.
        int bodyY = y + 14 - scroll;
        if (stackedSections) {
            int rowY = bodyY;
            if (!data.materials().isEmpty()) {
                String matTitle = Component.m_237115_("packai.route_summary.title").getString();
                // Rows wholly outside the panel's vertical span are skipped but still advance
                // rowY, so later rows keep their positions; partly visible rows are still drawn.
                if (rowY + 14 >= y && rowY <= y + h) {
                    drawFitted(g, matTitle, innerX, rowY, innerX + innerW, 0xFF9AA4B2);
                }
                rowY += 14;
                for (RouteSummary.Material mat : data.materials()) {
                    if (rowY + 12 >= y && rowY <= y + h) {
                        String line = Fit.fit(displayName(mat.itemId()) + " \u00d7" + mat.count(), innerW,
                                this.f_96547_::m_92895_);
                        g.drawString(this.f_96547_, line, innerX, rowY, 0xFF9AA4B2, false);
                    }
                    rowY += 12;
                }
            }
            if (!data.machines().isEmpty()) {
                if (!data.materials().isEmpty()) rowY += SUMMARY_SECTION_GAP;
                String macTitle = Component.m_237115_("packai.route_summary.machines").getString();
                if (rowY + 14 >= y && rowY <= y + h) {
                    drawFitted(g, macTitle, innerX, rowY, innerX + innerW, 0xFF9AA4B2);
                }
                rowY += 14;
                for (RouteSummary.Machine machine : data.machines()) {
                    if (rowY + 12 >= y && rowY <= y + h) {
                        String line = Fit.fit(summaryMachineDisplay(machine) + " \u00d7" + machine.steps(),
                                innerW, this.f_96547_::m_92895_);
                        g.drawString(this.f_96547_, line, innerX, rowY, 0xFF9AA4B2, false);
                    }
                    rowY += 12;
                }
            }
            return;
        }

        // The two columns share one row index: materials on the left, machines on the right when
        // RouteSummaryView gives that column any width. Example: 4 materials and 2 machines make 4
        // rows, and the last two hold only a material.
        RouteSummaryView.Columns cols = RouteSummaryView.columns(innerX, innerW);
        int headerY = bodyY;
        drawFitted(g, Component.m_237115_("packai.route_summary.title").getString(), cols.leftX(), headerY,
                cols.leftX() + cols.leftW(), 0xFFF2F5FA);
        if (cols.rightW() > 0) {
            drawFitted(g, Component.m_237115_("packai.route_summary.machines").getString(), cols.rightX(),
                    headerY, cols.rightX() + cols.rightW(), 0xFFF2F5FA);
        }
        int rowY = headerY + 14;
        int rowCount = Math.max(data.materials().size(), data.machines().size());
        for (int i = 0; i < rowCount; i++) {
            int lineY = rowY + i * 12;
            if (lineY + 12 < y || lineY > y + h) continue;
            if (i < data.materials().size()) {
                RouteSummary.Material mat = data.materials().get(i);
                String line = Fit.fit(displayName(mat.itemId()) + " \u00d7" + mat.count(), cols.leftW(),
                        this.f_96547_::m_92895_);
                g.drawString(this.f_96547_, line, cols.leftX(), lineY, 0xFF9AA4B2, false);
            }
            if (cols.rightW() > 0 && i < data.machines().size()) {
                RouteSummary.Machine machine = data.machines().get(i);
                String line = Fit.fit(summaryMachineDisplay(machine) + " \u00d7" + machine.steps(),
                        cols.rightW(), this.f_96547_::m_92895_);
                g.drawString(this.f_96547_, line, cols.rightX(), lineY, 0xFF9AA4B2, false);
            }
        }
    }

    private boolean mouseInSummaryPanel(double mouseX, double mouseY) {
        // Uses the bounds stored by the last drawer or bar render.
        return mouseX >= summaryPanelX && mouseX < summaryPanelX + summaryPanelW
                && mouseY >= summaryPanelY && mouseY < summaryPanelY + summaryPanelH;
    }

    private void scrollSummary(double scrollDelta) {
        // Each wheel unit moves 16 px, and positive deltas scroll up; the result stays within [0,
        // summaryMaxScrollY].
        summaryScrollY = Mth.m_14008_(summaryScrollY - scrollDelta * 16.0D, 0.0D, summaryMaxScrollY);
    }

    // ===== Cards view =====

    private int cardWidth() {
        // Card width starts between 240 and 604, is then capped by the room right of cardX0, and
        // is floored at 120. Example: 404 px of content gives 396; 200 px gives 240, which the cap
        // brings to 192.
        int panelInner = contentRight - contentLeft;
        int w = Math.max(240, Math.min(panelInner - 8, 604));
        int maxW = contentRight - cardX0() - 4;
        return Math.max(120, Math.min(w, maxW));
    }

    private int cardX0() {
        return contentLeft + 4;
    }

    /**
     * Graph edge producing the step's output: the one with the step's recipe id
     * when set, otherwise the only edge if there is exactly one.
     */
    @Nullable
    private ObtainGraph.Edge findEdgeForStep(RouteStoreCodec.StepDto step) {
        // Needs a step, an output that maps to an item, and a loaded graph with edges for that
        // item; if any is missing the result is null.
        if (step == null) return null;
        Item out = RouteBookmarkInject.itemFromId(step.output());
        if (out == null || out == Items.f_41852_) return null;
        ObtainGraph graph = ObtainGraphRuntime.INSTANCE.graph();
        if (graph == null) return null;
        List<ObtainGraph.Edge> edges = graph.edgesFor(out);
        if (edges.isEmpty()) return null;
        ResourceLocation rid = step.recipeId() != null && !step.recipeId().isBlank()
                ? ResourceLocation.m_135820_(step.recipeId()) : null;
        // With a recipe id, only an edge with that exact id counts, and no match gives null rather
        // than falling back to a lone edge. Without a recipe id, a single edge is taken and
        // several are treated as ambiguous.
        if (rid != null) {
            for (ObtainGraph.Edge edge : edges) {
                if (edge.recipeId() != null && edge.recipeId().equals(rid)) {
                    return edge;
                }
            }
            return null;
        }
        if (edges.size() == 1) return edges.get(0);
        return null;
    }

    /**
     * Counts the same requirements that requirementLinesForStep turns into lines, without building
     * the text.
     */
    private int countRequirementRows(RouteStoreCodec.StepDto step) {
        ObtainGraph.Edge edge = findEdgeForStep(step);
        if (edge == null || edge.requirements() == null) return 0;
        int n = 0;
        for (ObtainGraph.Requirement req : edge.requirements()) {
            if (req != null && req.amount() > 0) n++;
        }
        return n;
    }

    private void renderCards(GuiGraphics g) {
        // Nothing is drawn until rebuildCardCache has run.
        if (cachedCards.isEmpty() || cardReqRows == null) return;
        int cardW = cardWidth();
        int cardX0 = cardX0();
        int cardX1 = cardX0 + cardW;
        int iconX = cardX0 + CARD_PAD;
        // Text starts 24 px right of the icon. Its right limit is the card's inner edge or 4 px
        // inside contentRight, whichever is further left.
        int leftX = iconX + 24;
        int rightX1 = Math.min(cardX1 - CARD_PAD, contentRight - 4);
        int scrollY = (int) this.scrollY;
        // The layout already takes the current scroll into account, so each slot's top is simply
        // added to contentTop.
        List<CardListLayout.Card> layout = CardListLayout.layout(cardReqRows.length, cardReqRows, scrollY);
        List<ItemStack> deferredStacks = new ArrayList<>();
        List<int[]> deferredPos = new ArrayList<>();
        // Loops over the shorter of the layout and the cached cards; null steps leave their slot
        // empty.
        for (int i = 0; i < layout.size() && i < cachedCards.size(); i++) {
            CardListLayout.Card slot = layout.get(i);
            CardData data = cachedCards.get(i);
            RouteStoreCodec.StepDto step = data.step;
            if (step == null) continue;
            int y = contentTop + slot.top();
            int cardH = slot.height();
            int cardY0 = y;
            int cardY1 = y + cardH;
            g.fill(cardX0, cardY0, cardX1, cardY1, 0xFF0A0E16);
            g.fill(cardX0, cardY0, cardX1, cardY0 + 1, 0xFF2A3344);
            g.fill(cardX0, cardY1 - 1, cardX1, cardY1, 0xFF2A3344);
            g.fill(cardX0, cardY0, cardX0 + 1, cardY1, 0xFF2A3344);
            g.fill(cardX1 - 1, cardY0, cardX1, cardY1, 0xFF2A3344);
            if (!data.productStack.m_41619_()) {
                deferredStacks.add(data.productStack);
                deferredPos.add(new int[]{iconX, y + 12});
            }
            // Each card has fixed text lines: the product name at +10, the output count at +24
            // when positive, the machine at +38, then requirement lines from +56, spaced
            // CARD_ROW_H apart.
            drawFitted(g, displayName(step.output()), leftX, y + 10, rightX1, 0xFFF2F5FA);
            if (data.outputCount > 0) {
                drawFitted(g, "\u00d7" + data.outputCount, leftX, y + 24, rightX1, 0xFF9AA4B2);
            }
            if (data.machineStack != null && !data.machineStack.m_41619_()) {
                deferredStacks.add(data.machineStack);
                deferredPos.add(new int[]{iconX, y + 38});
            }
            if (data.machineLabel != null) {
                drawFitted(g, data.machineLabel, leftX, y + 38, rightX1, 0xFF9AA4B2);
            }
            int row = 0;
            for (CardReqLine reqLine : data.requirementLines) {
                drawFitted(g, reqLine.text, leftX, y + 56 + CARD_ROW_H * row, rightX1, reqLine.color);
                row++;
            }
        }
        for (int i = 0; i < deferredStacks.size(); i++) {
            ItemStack one = deferredStacks.get(i).m_41777_();
            one.m_41764_(1);
            int[] pos = deferredPos.get(i);
            g.renderItem(one, pos[0], pos[1]);
        }
        RenderSystem.m_69465_();
    }

    /** Materials of one step as " · name ×n" items followed by " · fluid n mB" fluids. */
    private static String formatStepMaterials(RouteStoreCodec.StepDto step) {
        // Builds " · name ×n" entries for items and " · fluid n mB" entries for fluids, then trims
        // the leading space.
        if (step == null) return "";
        boolean hasFluids = step.fluids() != null && !step.fluids().isEmpty();
        // Returns "" when inputs() is null or empty and there are no fluids; this check looks at
        // inputs(), not inputItems().
        if ((step.inputs() == null || step.inputs().isEmpty()) && !hasFluids) return "";
        Map<String, Integer> counts = new LinkedHashMap<>();
        // Counted inputItems take precedence. The plain inputs() list, where each entry counts as
        // one, is used only when inputItems is absent or empty. Repeated ids are merged in
        // first-seen order, so ["a", "a", "b"] gives a ×2 then b ×1.
        if (step.inputItems() != null && !step.inputItems().isEmpty()) {
            for (RouteStoreCodec.InputDto in : step.inputItems()) {
                if (in != null && in.id() != null && !in.id().isBlank() && in.count() > 0) {
                    counts.merge(in.id(), in.count(), Integer::sum);
                }
            }
        } else if (step.inputs() != null) {
            for (String in : step.inputs()) {
                if (in != null && !in.isBlank()) {
                    counts.merge(in, 1, Integer::sum);
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            String name = displayName(e.getKey());
            sb.append(" \u00b7 ").append(name).append(" \u00d7").append(e.getValue());
        }
        if (step.fluids() != null) {
            for (RouteStoreCodec.FluidDto f : step.fluids()) {
                if (f != null && f.fluidId() != null && !f.fluidId().isBlank() && f.amountMb() > 0) {
                    sb.append(" \u00b7 ").append(RouteMaterials.displayFluidName(f.fluidId())).append(" ")
                            .append(f.amountMb()).append(" mB");
                }
            }
        }
        return sb.toString().trim();
    }

    /**
     * Handles the wheel in three tiers: the summary tab, then an open drawer or expanded bar over
     * the tree, then the active view's content. Each handled case returns true; otherwise super
     * decides.
     */
    @Override public boolean m_6050_(double mouseX, double mouseY, double scrollDelta) {
        if (viewMode == ViewMode.SUMMARY && mouseX >= contentLeft && mouseX <= contentRight
                && mouseY >= contentTop && mouseY <= contentBottom) {
            int innerW = this.contentRight - this.contentLeft;
            int innerH = this.contentBottom - this.contentTop;
            boolean stacked = innerW < 248;
            // Bounds are refreshed first, so the scroll is clamped against the current content
            // height.
            refreshSummaryScrollBounds(innerH, stacked);
            scrollSummary(scrollDelta);
            return true;
        }
        // In the drawer layout the drawer must be open, and in the bar layout the bar must be
        // expanded. The mouse must also be inside the last drawn panel, and the panel must be
        // scrollable; otherwise the wheel falls through to the tree.
        if (viewMode == ViewMode.TREE && ("drawer".equals(routeSummaryLayout()) ? summaryDrawerOpen
                : "bar".equals(routeSummaryLayout()) && summaryBarExpanded)
                && mouseInSummaryPanel(mouseX, mouseY) && summaryMaxScrollY > 0) {
            scrollSummary(scrollDelta);
            return true;
        }
        if (mouseX >= contentLeft && mouseX <= contentRight
                && mouseY >= contentTop && mouseY <= contentBottom) {
            int innerW = this.contentRight - this.contentLeft;
            int innerH = this.contentBottom - this.contentTop;
            if (viewMode == ViewMode.TREE) {
                // The tree scrolls 16 px per wheel unit within [0, treeMaxScrollY].
                scrollY = Mth.m_14008_(scrollY - scrollDelta * 16.0D, 0.0D, treeMaxScrollY);
            } else if (viewMode == ViewMode.CARDS
                    && cardReqRows != null && cardReqRows.length > 0) {
                // Cards move one card per event whatever the delta size: a negative delta moves
                // down to the next card, a positive one moves back. The snap clamp that follows
                // matches clampScroll.
                int dir = scrollDelta < 0 ? 1 : (scrollDelta > 0 ? -1 : 0);
                int n = cardReqRows.length;
                cardIndex = CardListLayout.nextIndex(n, cardIndex, dir);
                List<CardListLayout.Card> snapCards = CardListLayout.layout(n, cardReqRows, 0);
                int maxScrollY = CardListLayout.maxScroll(n, cardReqRows, innerH);
                int maxIdx = CardListLayout.maxIndexForScroll(snapCards, maxScrollY);
                if (cardIndex > maxIdx) cardIndex = maxIdx;
                scrollY = CardListLayout.snapTop(snapCards, cardIndex);
                if (scrollY > maxScrollY) scrollY = maxScrollY;
            } else {
                // Table and checklist recompute their height first, since the table's rows depend
                // on the live inventory.
                rebuildListMetrics();
                int maxScrollY = Math.max(0, listContentHeight - innerH);
                scrollY = Mth.m_14008_(scrollY - scrollDelta * 16.0D, 0.0D, maxScrollY);
            }
            return true;
        }
        return super.m_6050_(mouseX, mouseY, scrollDelta);
    }

    /**
     * Left clicks are checked in order: the drawer toggle, then the summary bar (anywhere on it),
     * then the view switcher. Each one consumes the click and plays a sound through f_96541_ when
     * it is set.
     */
    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && viewMode == ViewMode.TREE && "drawer".equals(routeSummaryLayout())
                && mouseX >= summaryDrawerBtnX && mouseX < summaryDrawerBtnX + summaryDrawerBtnW
                && mouseY >= summaryDrawerBtnY && mouseY < summaryDrawerBtnY + summaryDrawerBtnH) {
            summaryDrawerOpen = !summaryDrawerOpen;
            summaryScrollY = 0.0D;
            if (this.f_96541_ != null) {
                this.f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
            }
            return true;
        }
        if (button == 0 && viewMode == ViewMode.TREE && "bar".equals(routeSummaryLayout())) {
            int barH = RouteSummaryView.barH(summaryBarExpanded);
            int y0 = contentBottom - barH;
            if (mouseX >= contentLeft && mouseX < contentRight && mouseY >= y0 && mouseY < contentBottom) {
                summaryBarExpanded = !summaryBarExpanded;
                summaryScrollY = 0.0D;
                markTreeDirty(); // the tree's scroll range depends on the bar's height
                if (this.f_96541_ != null) {
                    this.f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
                }
                return true;
            }
        }
        ViewMode hit = viewModeAt(mouseX, mouseY);
        if (hit != null && button == 0) {
            // Clicking a segment saves the choice to config, except SUMMARY; the sound plays even
            // when the segment was already selected.
            setViewMode(hit, true);
            if (this.f_96541_ != null) {
                this.f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
            }
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /** Small back-arrow button: ink fill with a border that lightens on hover. */
    private static final class RouteBackButton extends Button implements TooltipAccessor {
        /**
         * Tooltip text returned through m_141932_.
         */
        private final Component tip;
        RouteBackButton(int x, int y, int w, int h, Component label,
                        Button.OnPress onPress, Component tip) {
            super(x, y, w, h, label, onPress);
            this.tip = tip;
        }
        /**
         * Draws a dark fill and a 1 px border that turns blue while m_198029_ is true, then the
         * label centered horizontally and vertically on a 9 px line.
         */
        @Override public void m_6303_(PoseStack pose, int mouseX, int mouseY, float partialTick) {
            boolean hovered = this.m_198029_();
            int border = hovered ? 0xFF6EC8FF : 0xFF3A4658;
            GuiComponent.m_93172_(pose, this.f_93620_, this.f_93621_, this.f_93620_ + this.f_93618_, this.f_93621_ + this.f_93619_, 0xFF0E121C);
            GuiComponent.m_93172_(pose, this.f_93620_, this.f_93621_, this.f_93620_ + this.f_93618_, this.f_93621_ + 1, border);
            GuiComponent.m_93172_(pose, this.f_93620_, this.f_93621_ + this.f_93619_ - 1, this.f_93620_ + this.f_93618_, this.f_93621_ + this.f_93619_, border);
            GuiComponent.m_93172_(pose, this.f_93620_, this.f_93621_, this.f_93620_ + 1, this.f_93621_ + this.f_93619_, border);
            GuiComponent.m_93172_(pose, this.f_93620_ + this.f_93618_ - 1, this.f_93621_, this.f_93620_ + this.f_93618_, this.f_93621_ + this.f_93619_, border);
            Font font = Minecraft.m_91087_().f_91062_;
            int ty = this.f_93621_ + (this.f_93619_ - 9) / 2; // 9 = font line height
            GuiComponent.m_93215_(pose, font, this.m_6035_(),
                    this.f_93620_ + this.f_93618_ / 2, ty, 0xFFF2F5FA);
        }
        /**
         * Tooltip lines come from WidgetCompat.tipLines.
         */
        @Override public List<FormattedCharSequence> m_141932_() {
            return WidgetCompat.tipLines(this.tip);
        }
    }

    /**
     * Precomputed per-screen data for one card: step, matched {@link ObtainGraph.Edge},
     * requirement lines (graph-derived), machine label, and resolved ItemStacks.
     * Rebuilt with the list metrics, e.g. when a fresh obtain graph lands
     * ({@link #maybeRefreshCardMetrics()}).
     */
    private static final class CardData {
        @Nullable final RouteStoreCodec.StepDto step;
        @Nullable final ObtainGraph.Edge edge;
        final List<CardReqLine> requirementLines;
        @Nullable final String machineLabel;
        /**
         * Null when MachineIcons resolves nothing for the step's type.
         */
        @Nullable final ItemStack machineStack;
        final ItemStack productStack;
        /**
         * Output count of the matched edge, or 0 when there is none; 0 hides the ×n line.
         */
        final int outputCount;
        CardData(@Nullable RouteStoreCodec.StepDto step,
                 @Nullable ObtainGraph.Edge edge,
                 List<CardReqLine> requirementLines,
                 @Nullable String machineLabel,
                 @Nullable ItemStack machineStack,
                 ItemStack productStack,
                 int outputCount) {
            this.step = step;
            this.edge = edge;
            this.requirementLines = requirementLines;
            this.machineLabel = machineLabel;
            this.machineStack = machineStack;
            this.productStack = productStack;
            this.outputCount = outputCount;
        }
    }

    /**
     * One requirement line on a card: the translated text and its ARGB color.
     */
    private static final class CardReqLine {
        final String text;
        final int color;
        CardReqLine(String text, int color) { this.text = text; this.color = color; }
    }

    /**
     * Tree-card content prepared by rebuildTreeCards; its line lists and statusLine must add up to
     * the row count given to TreeCardLayout for the same card.
     */
    private static final class TreeCardData {
        final RouteTreeData.Node node;
        final List<CardReqLine> requirementLines;
        final List<String> fluidLines;
        @Nullable final String statusLine;
        final boolean hasMachine;
        @Nullable final String machineLabel;
        final ItemStack machineStack;

        TreeCardData(RouteTreeData.Node node, List<CardReqLine> requirementLines,
                     List<String> fluidLines, @Nullable String statusLine, boolean hasMachine,
                     @Nullable String machineLabel, ItemStack machineStack) {
            this.node = node;
            this.requirementLines = requirementLines;
            this.fluidLines = fluidLines;
            this.statusLine = statusLine;
            this.hasMachine = hasMachine;
            this.machineLabel = machineLabel;
            // A null machine stack becomes ItemStack.f_41583_, so renderTreeCards can call
            // m_41619_ without a null check.
            this.machineStack = machineStack != null ? machineStack : ItemStack.f_41583_;
        }
    }
}
