/*
 * Shows the saved routes from RouteStore as a scrollable list on the left and a step-by-step
 * preview of the selected route on the right, with four buttons below for opening the tree,
 * deleting, clearing and closing. m_7856_ computes the layout, reloads the routes, clamps the
 * selection and builds the buttons. refreshPreview rebuilds the preview lines and marksResult
 * whenever the selection or the route list changes, and the render path reads that cached state
 * each frame. Selection changes by click, double-click or the up and down keys, and the wheel
 * moves listScroll. Delete and clear are enabled only while PackAiConfig.routeMarks() is true.
 */
package com.synora.packai.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import com.synora.packai.client.routes.RouteStore;
import com.synora.packai.client.routes.RouteStoreCodec;
import com.synora.packai.config.PackAiConfig;
import com.synora.packai.logic.ObtainPaths;
import com.synora.packai.logic.RouteMarks;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;
import org.lwjgl.glfw.GLFW;

public class RouteLibraryScreen extends Screen {
    /**
     * Pixel height of one list row; rendering, click hit-testing and visibleListRows all divide by
     * it, so they stay in step.
     */
    private static final int ROW_H = 18;
    /**
     * Only the first 12 preview lines are laid out; any beyond that are simply added to the
     * hidden-line count.
     */
    private static final int PREVIEW_MAX = 12;
    /**
     * Each preview line wraps to at most this many text lines.
     */
    private static final int PREVIEW_LINE_CAP = 2;
    private static final int PREVIEW_ROW_PAD = 9;
    private static final int PREVIEW_TEXT_INSET = 3;
    private static final int PREVIEW_STATUS_PAD = 6;
    /**
     * Length of the window after the first clear press during which a second press really clears.
     */
    private static final long CLEAR_CONFIRM_MS = 3000L;
    /**
     * Locale.ROOT keeps the list timestamp format the same whatever the user's locale.
     */
    private static final DateTimeFormatter LIST_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT);

    private final Screen parent;
    private List<RouteStoreCodec.SavedRoute> routes = List.of();
    /**
     * Index into routes, or -1 when nothing is selected; selectedRoute bounds-checks it before
     * use.
     */
    private int selected = -1;
    /**
     * Index of the first visible list row; renderRouteList clamps it every frame.
     */
    private int listScroll;

    private int listLeft;
    private int listWidth;
    private int listTop;
    private int listBottom;
    private int previewLeft;
    private int previewWidth;
    private int previewTop;
    private int previewBottom;

    /**
     * Preview state derived from the selected route; refreshPreview resets all three together.
     */
    private List<Component> previewLines = List.of();
    private int previewHidden;
    private RouteMarks.Result marksResult = new RouteMarks.Result(List.of(), 0, false);

    /**
     * Epoch millis until which the clear button is armed; 0 means not armed.
     */
    private long clearConfirmUntil;

    /**
     * Time and row of the last list click, used to detect a double-click.
     */
    private long lastListClickMs;
    private int lastListClickRow = -1;

    private Button btnOpenTree;
    private Button btnDelete;
    private Button btnClear;
    private Button btnClose;

    public RouteLibraryScreen() {
        this(null);
    }

    public RouteLibraryScreen(@Nullable Screen parent) {
        super(Component.m_237115_("packai.route_library.title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Splits the inner width 45/55 with an 8 px gap; for example, if f_96543_ is 400 and the
        // inset is 10, innerW is 380, the list gets 171 and the preview 201.
        int margin = GuiShell.frameInset();
        int innerW = f_96543_ - margin * 2;
        int leftW = (int) (innerW * 0.45);
        int gap = 8;
        int rightW = innerW - leftW - gap;

        listLeft = margin;
        listWidth = leftW;
        previewLeft = margin + leftW + gap;
        previewWidth = rightW;
        listTop = GuiShell.frameInset() + 16;
        previewTop = listTop;
        int bottomBar = f_96544_ - 36;
        listBottom = bottomBar - 8;
        previewBottom = bottomBar - 8;

        // Routes are reloaded every time this runs. A valid selection is kept, the first run with
        // routes selects 0, and a list that shrank clamps the selection to its last index.
        routes = RouteStore.load();
        if (selected < 0 && !routes.isEmpty()) {
            selected = 0;
        } else if (selected >= routes.size()) {
            selected = routes.isEmpty() ? -1 : routes.size() - 1;
        }
        refreshPreview();

        int btnY = f_96544_ - 28;
        int btnH = 20;
        int btnGap = 4;
        // Four equal buttons with three gaps; with innerW 380 each is (380 - 12) / 4 = 92 px wide.
        int each = (innerW - btnGap * 3) / 4;

        btnOpenTree = WidgetCompat.button(margin, btnY, each, btnH,
                Component.m_237115_("packai.route_library.button.open_tree"),
                b -> openTree(),
                Component.m_237115_("packai.route_library.tooltip.open_tree"));
        btnDelete = WidgetCompat.button(margin + each + btnGap, btnY, each, btnH,
                Component.m_237115_("packai.route_library.button.delete"),
                b -> deleteSelected(),
                Component.m_237115_("packai.route_library.tooltip.delete"));
        btnClear = WidgetCompat.button(margin + (each + btnGap) * 2, btnY, each, btnH,
                clearButtonLabel(),
                b -> clearAll(),
                Component.m_237115_("packai.route_library.tooltip.clear"));
        btnClose = WidgetCompat.button(margin + (each + btnGap) * 3, btnY, each, btnH,
                Component.m_237115_("gui.done"),
                b -> m_7379_(),
                Component.m_237115_("packai.route_library.tooltip.done"));

        m_142416_(btnOpenTree);
        m_142416_(btnDelete);
        m_142416_(btnClear);
        m_142416_(btnClose);
        // Must run after the buttons exist, because updateButtonStates writes to them directly.
        updateButtonStates();
    }

    /**
     * The label depends on the clock, so it is re-read whenever the button is armed, disarmed in
     * m_86600_, or updated by updateButtonStates.
     */
    private Component clearButtonLabel() {
        if (System.currentTimeMillis() < clearConfirmUntil) {
            return Component.m_237115_("packai.route_library.button.confirm_clear");
        }
        return Component.m_237115_("packai.route_library.button.clear");
    }

    private void updateButtonStates() {
        // Opening the tree only needs a selection; delete and clear also require the route marks
        // feature.
        boolean feature = PackAiConfig.routeMarks();
        boolean hasSel = selectedRoute() != null;
        btnOpenTree.f_93623_ = hasSel;
        btnDelete.f_93623_ = feature && hasSel;
        btnClear.f_93623_ = feature && !routes.isEmpty();
        if (btnClear != null) {
            btnClear.m_93666_(clearButtonLabel());
        }
    }

    @Nullable
    private RouteStoreCodec.SavedRoute selectedRoute() {
        if (selected < 0 || selected >= routes.size()) {
            return null;
        }
        return routes.get(selected);
    }

    /**
     * Out-of-range indexes are ignored. Reselecting the current row only rebuilds the preview,
     * while a new row also refreshes the button states.
     */
    private void selectIndex(int idx) {
        if (idx < 0 || idx >= routes.size() || idx == selected) {
            if (idx >= 0 && idx < routes.size() && idx == selected) {
                refreshPreview();
            }
            return;
        }
        selected = idx;
        refreshPreview();
        updateButtonStates();
    }

    private void refreshPreview() {
        RouteStoreCodec.SavedRoute route = selectedRoute();
        if (route == null) {
            previewLines = List.of();
            previewHidden = 0;
            marksResult = new RouteMarks.Result(List.of(), 0, false);
            return;
        }
        // Builds marks for just this one route; its truncatedCount later feeds the status line.
        ObtainPaths.Path path = RouteBookmarkInject.toPath(route);
        marksResult = RouteMarks.build(List.of(path));
        previewLines = buildPreviewLines(route);
        previewHidden = 0;
    }

    private void openTree() {
        RouteStoreCodec.SavedRoute route = selectedRoute();
        if (route == null || f_96541_ == null) {
            return;
        }
        f_96541_.m_91152_(new RouteTreeScreen(route, this));
    }

    private void deleteSelected() {
        RouteStoreCodec.SavedRoute route = selectedRoute();
        if (route == null) {
            return;
        }
        // After deleting, the list is reloaded and the index is kept, so the next route slides
        // into place. For example, with 3 routes and index 2 selected, the reload leaves 2 routes
        // and the index becomes min(2, 1) = 1.
        RouteStore.delete(route.itemId());
        routes = RouteStore.load();
        if (routes.isEmpty()) {
            selected = -1;
        } else {
            selected = Math.min(selected, routes.size() - 1);
        }
        refreshPreview();
        updateButtonStates();
    }

    // The first press arms the button; a second press within the confirm window clears everything.
    private void clearAll() {
        long now = System.currentTimeMillis();
        if (now < clearConfirmUntil) {
            RouteStore.clear();
            routes = List.of();
            selected = -1;
            clearConfirmUntil = 0;
            refreshPreview();
            updateButtonStates();
            return;
        }
        // Arming only relabels the button; m_86600_ disarms it once the window passes, so a later
        // press starts over.
        clearConfirmUntil = now + CLEAR_CONFIRM_MS;
        if (btnClear != null) {
            btnClear.m_93666_(clearButtonLabel());
        }
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Runs every tick. The > 0 test skips the relabel while the button is not armed; after
        // expiry the field goes back to 0 and the normal label returns.
        if (clearConfirmUntil > 0 && System.currentTimeMillis() >= clearConfirmUntil) {
            clearConfirmUntil = 0;
            if (btnClear != null) {
                btnClear.m_93666_(clearButtonLabel());
            }
        }
    }

    @Override
    public void m_7379_() {
        // Returns to whatever screen was passed in, which is null when the no-argument constructor
        // was used.
        if (f_96541_ != null) {
            f_96541_.m_91152_(parent);
        }
    }

    private void renderScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draw order: dim backdrop, shell, the widgets through super, their tooltips, the title,
        // then the two panels with list and preview text on top.
        graphics.fill(0, 0, f_96543_, f_96544_, 0x99000000);
        GuiShell.bodyShell(graphics, f_96543_, f_96544_);
        super.m_6305_(graphics.pose(), mouseX, mouseY, partialTick);
        WidgetCompat.renderHoveredTips(this, graphics.pose(), mouseX, mouseY);
        GuiShell.titleOnly(graphics, f_96547_, f_96539_, f_96543_);
        GuiShell.panel(graphics, listLeft - 2, listTop - 2, listLeft + listWidth + 2, listBottom + 2, 0xFF0A0E16, 0xFF2A3344);
        GuiShell.panel(graphics, previewLeft - 2, previewTop - 2, previewLeft + previewWidth + 2, previewBottom + 2, 0xFF0E121C, 0xFF2A3344);

        graphics.drawString(f_96547_, Component.m_237115_("packai.route_library.column.routes"),
                listLeft, listTop - 14, 0xFF6EC8FF, false);
        graphics.drawString(f_96547_, Component.m_237115_("packai.route_library.column.preview"),
                previewLeft, previewTop - 14, 0xFF6EC8FF, false);

        if (!PackAiConfig.routeMarks()) {
            GuiShell.mutedCentered(graphics, f_96547_, Component.m_237115_("packai.route_library.hint.feature_off"),
                    f_96543_ / 2, listTop + 4);
        }

        renderRouteList(graphics, mouseX, mouseY);
        renderPreview(graphics);
        renderPreviewStatus(graphics);
    }

    /**
     * Leaves one font line plus PREVIEW_STATUS_PAD at the bottom of the preview for the status
     * line, which renderPreviewStatus draws at exactly this height.
     */
    private int previewContentBottom() {
        return previewBottom - PREVIEW_STATUS_PAD - f_96547_.f_92710_;
    }

    private void renderPreviewStatus(GuiGraphics graphics) {
        Component status = buildStatusLine();
        String text = status.getString();
        if (text.isEmpty()) {
            return;
        }
        int max = previewWidth - 8;
        if (f_96547_.m_92895_(text) > max) {
            // Cuts the text to the width left after the "..." suffix is subtracted, so the
            // shortened string plus suffix still fits within max.
            text = f_96547_.m_92834_(text, max - f_96547_.m_92895_("...")) + "...";
        }
        int y = previewBottom - PREVIEW_STATUS_PAD - f_96547_.f_92710_;
        graphics.drawString(f_96547_, text, previewLeft + 4, y, 0xFF9AA4B2, false);
    }

    private Component buildStatusLine() {
        RouteStoreCodec.SavedRoute route = selectedRoute();
        if (route == null) {
            return Component.m_237119_();
        }
        // The base text tells whether the route is complete; the truncated count is appended only
        // when RouteMarks reported one.
        MutableComponent out = route.complete()
                ? Component.m_237115_("packai.route_library.status.complete")
                : Component.m_237115_("packai.route_library.status.incomplete");
        if (marksResult.truncatedCount() > 0) {
            out = out.m_7220_(Component.m_237113_(" · "))
                    .m_7220_(Component.m_237110_("packai.route_library.status.truncated",
                            marksResult.truncatedCount()));
        }
        return out;
    }

    private void renderRouteList(GuiGraphics graphics, int mouseX, int mouseY) {
        // Clamped here each frame because deletes and clears can shrink routes below the current
        // scroll position.
        listScroll = Mth.m_14045_(listScroll, 0, maxListScroll());
        int y = listTop;
        int end = Math.min(routes.size(), listScroll + visibleListRows());
        for (int i = listScroll; i < end; i++) {
            RouteStoreCodec.SavedRoute r = routes.get(i);
            boolean hover = mouseX >= listLeft && mouseX <= listLeft + listWidth
                    && mouseY >= y && mouseY < y + ROW_H;
            boolean sel = i == selected;
            if (sel) {
                graphics.fill(listLeft, y, listLeft + listWidth, y + ROW_H, 0x664488FF);
            } else if (hover) {
                graphics.fill(listLeft, y, listLeft + listWidth, y + ROW_H, 0x33FFFFFF);
            }
            String name = routeListTitle(r);
            String time = formatCreatedAt(r.createdAt());
            int steps = r.steps() == null ? 0 : r.steps().size();
            // Three candidate labels from most to least detailed: name, time and step count; name
            // and step count; then the name alone. pickListLabel chooses among them for the row
            // width minus 8 px of padding.
            List<String> labels = new ArrayList<>(3);
            labels.add(Component.m_237110_("packai.route_library.list.row", name, time, steps).getString());
            labels.add(Component.m_237110_("packai.route_library.list.row_no_time", name, steps).getString());
            labels.add(Component.m_237110_("packai.route_library.list.row_name", name).getString());
            String text = RouteTextWrap.pickListLabel(labels, listWidth - 8, f_96547_::m_92895_);
            graphics.drawString(f_96547_, text, listLeft + 4, y + 5, 0xFFF2F5FA, false);
            y += ROW_H;
        }
        if (routes.isEmpty()) {
            GuiShell.mutedCentered(graphics, f_96547_, Component.m_237115_("packai.route_library.list.empty"),
                    listLeft + listWidth / 2, (listTop + listBottom) / 2);
        }
    }

    private int previewMaxTextWidth() {
        return Math.max(0, previewWidth - 8);
    }

    private List<List<String>> layoutPreviewRows() {
        int maxTextW = previewMaxTextWidth();
        // Each laid-out row holds the wrapped text lines of one preview line, capped at
        // PREVIEW_LINE_CAP.
        int end = Math.min(previewLines.size(), PREVIEW_MAX);
        List<List<String>> rows = new ArrayList<>(end);
        for (int i = 0; i < end; i++) {
            rows.add(RouteTextWrap.wrapLines(previewLines.get(i).getString(), maxTextW, f_96547_::m_92895_,
                    PREVIEW_LINE_CAP));
        }
        return rows;
    }

    private int previewRowHeight(List<String> row) {
        return RouteTextWrap.rowHeight(row.size(), f_96547_.f_92710_, PREVIEW_ROW_PAD);
    }

    /**
     * Counts how many leading rows fit in availPx, optionally keeping room for the "more lines"
     * hint, and stops at the first empty or overflowing row, so the drawn rows are always a
     * prefix. For example, rows of 30, 30 and 30 px against a limit of 80 give 2.
     */
    private int fittingPreviewRows(List<List<String>> rows, int availPx, boolean reserveHint) {
        int reserve = reserveHint ? (PREVIEW_TEXT_INSET + f_96547_.f_92710_) : 0;
        int limit = availPx - reserve;
        int used = 0;
        int count = 0;
        for (List<String> row : rows) {
            int h = previewRowHeight(row);
            if (row.isEmpty() || used + h > limit) {
                break;
            }
            used += h;
            count++;
        }
        return count;
    }

    private void renderPreview(GuiGraphics graphics) {
        if (previewLines.isEmpty()) {
            GuiShell.mutedCentered(graphics, f_96547_, Component.m_237115_("packai.route_library.preview.empty"),
                    previewLeft + previewWidth / 2, (previewTop + previewBottom) / 2);
            return;
        }
        List<List<String>> rows = layoutPreviewRows();
        int avail = previewContentBottom() - previewTop;
        // A first fit is tried without the hint. If any line is left out, including lines beyond
        // PREVIEW_MAX, the fit is redone with space reserved for the hint below the drawn rows.
        int drawn = fittingPreviewRows(rows, avail, false);
        if (previewLines.size() > drawn) {
            drawn = fittingPreviewRows(rows, avail, true);
        }
        int y = previewTop;
        for (int i = 0; i < drawn; i++) {
            List<String> lines = rows.get(i);
            for (int ln = 0; ln < lines.size(); ln++) {
                graphics.drawString(f_96547_, lines.get(ln), previewLeft + 4,
                        y + PREVIEW_TEXT_INSET + ln * f_96547_.f_92710_, 0xFFF2F5FA, false);
            }
            y += previewRowHeight(lines);
        }
        // Recomputed each frame: the wrapped lines of every laid-out row that was not drawn, plus
        // one for each preview line past PREVIEW_MAX.
        previewHidden = 0;
        for (int i = drawn; i < rows.size(); i++) {
            previewHidden += rows.get(i).size();
        }
        previewHidden += Math.max(0, previewLines.size() - rows.size());
        if (previewHidden > 0) {
            graphics.drawString(f_96547_,
                    Component.m_237110_("packai.route_library.preview.more_lines", previewHidden),
                    previewLeft + 4, y + PREVIEW_TEXT_INSET, 0xFF9AA4B2, false);
        }
    }

    /**
     * Steps are shown in reverse of their stored order, so the last stored step is numbered 1. A
     * null step is skipped but still uses up its number, because stepNo is derived from rev before
     * the null check.
     */
    private List<Component> buildPreviewLines(RouteStoreCodec.SavedRoute route) {
        List<RouteStoreCodec.StepDto> steps = route.steps();
        if (steps == null || steps.isEmpty()) {
            return List.of();
        }
        List<Component> out = new ArrayList<>();
        Set<String> seenItems = new HashSet<>();
        int n = steps.size();
        for (int rev = 0; rev < n; rev++) {
            int stepNo = rev + 1;
            RouteStoreCodec.StepDto step = steps.get(n - 1 - rev);
            if (step == null) {
                continue;
            }
            Item product = RouteBookmarkInject.itemFromId(step.output());
            String productName = itemDisplay(product);
            String machine = RouteMaterials.displayMachineLabel(step.actionLabel(), step.typeId());
            if (machine == null) {
                machine = "";
            }
            List<String> matNames = new ArrayList<>();
            List<String> stepInputs = new ArrayList<>();
            boolean repeat = false;
            if (step.inputs() != null) {
                for (String in : step.inputs()) {
                    Item it = RouteBookmarkInject.itemFromId(in);
                    String dn = itemDisplay(it);
                    matNames.add(dn);
                    String uid = in == null ? "" : in;
                    // A step is marked as a repeat when one of its input ids already appeared as
                    // an input or product of an earlier shown step. Inputs of the same step are
                    // not compared with each other, because they join seenItems only after this
                    // loop.
                    if (!uid.isEmpty() && seenItems.contains(uid)) {
                        repeat = true;
                    }
                    if (!uid.isEmpty()) {
                        stepInputs.add(uid);
                    }
                }
            }
            seenItems.addAll(stepInputs);
            // The product's registry key string is recorded in the same set, so a product made
            // earlier and later used as an input, or made twice, also marks a repeat.
            if (product != null && product != Items.f_41852_) {
                ResourceLocation pid = ForgeRegistries.ITEMS.getKey(product);
                if (pid != null) {
                    String uid = pid.toString();
                    if (seenItems.contains(uid)) {
                        repeat = true;
                    }
                    seenItems.add(uid);
                }
            }
            String mats = String.join(", ", matNames);
            Component base = Component.m_237110_("packai.route_library.preview.step",
                    stepNo, machine, productName, mats);
            if (repeat) {
                base = Component.m_237110_("packai.route_library.preview.step_repeat",
                        stepNo, machine, productName, mats,
                        Component.m_237115_("packai.route_library.preview.repeat_badge"));
            }
            out.add(base);
        }
        return List.copyOf(out);
    }

    private static String routeListTitle(RouteStoreCodec.SavedRoute route) {
        String name = displayName(route.itemId());
        // Truncated routes get a localized suffix after the item name.
        if (route.truncated()) {
            name = name + Component.m_237115_("packai.routes.truncated_suffix").getString();
        }
        return name;
    }

    private static String displayName(String itemId) {
        Item item = RouteBookmarkInject.itemFromId(itemId);
        return itemDisplay(item == null ? Items.f_41852_ : item);
    }

    private static String itemDisplay(Item item) {
        if (item == null || item == Items.f_41852_) {
            return Component.m_237115_("packai.route_library.item.unknown").getString();
        }
        return new ItemStack(item).m_41786_().getString();
    }

    /**
     * A blank or missing value shows the unknown-item text. An ISO instant is shown in the system
     * time zone, and an unparseable string longer than 16 characters is cut to its first 16.
     */
    private static String formatCreatedAt(String iso) {
        if (iso == null || iso.isBlank()) {
            return Component.m_237115_("packai.route_library.item.unknown").getString();
        }
        try {
            Instant inst = Instant.parse(iso);
            return LIST_TIME.format(inst.atZone(ZoneId.systemDefault()));
        } catch (DateTimeParseException e) {
            return iso.length() > 16 ? iso.substring(0, 16) : iso;
        }
    }

    private int visibleListRows() {
        // Never less than 1, so a very short list area still shows one row and maxListScroll stays
        // sane.
        return Math.max(1, (listBottom - listTop) / ROW_H);
    }

    private int maxListScroll() {
        // For example, 10 routes with 6 visible rows allow scrolling up to 4.
        return Math.max(0, routes.size() - visibleListRows());
    }

    @Override
    public void m_6305_(PoseStack pose, int mouseX, int mouseY, float partialTick) {
        // Wraps the pose stack in a GuiGraphics so the whole render path works through one drawing
        // object.
        renderScreen(new GuiGraphics(f_96541_, this, pose), mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && mouseX >= listLeft && mouseX <= listLeft + listWidth
                && mouseY >= listTop && mouseY < listBottom) {
            // Maps the mouse to a route index. For example, with listTop 30, mouseY 68 and
            // listScroll 2, (68 - 30) / 18 = 2, so row 4 is hit.
            int row = listScroll + (int) ((mouseY - listTop) / ROW_H);
            if (row >= 0 && row < routes.size()) {
                long now = System.currentTimeMillis();
                // A second click on the same row within 400 ms opens the tree.
                if (row == lastListClickRow && now - lastListClickMs < 400L) {
                    selectIndex(row);
                    openTree();
                    lastListClickRow = -1;
                    return true;
                }
                lastListClickRow = row;
                lastListClickMs = now;
                selectIndex(row);
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollDelta) {
        // Only the sign of the delta is used, so each wheel event moves one row; a positive delta
        // scrolls toward the top. The hit area is 4 px wider than the list on each side.
        int delta = (int) Math.signum(scrollDelta);
        if (mouseX >= listLeft - 4 && mouseX <= listLeft + listWidth + 4
                && mouseY >= listTop && mouseY <= listBottom) {
            listScroll = Mth.m_14045_(listScroll - delta, 0, maxListScroll());
            return true;
        }
        return super.m_6050_(mouseX, mouseY, scrollDelta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Up with no selection picks row 0, and at row 0 it stays there, which only rebuilds the
        // preview. The key is consumed even when the list is empty.
        if (keyCode == GLFW.GLFW_KEY_UP) {
            if (!routes.isEmpty()) {
                selectIndex(Math.max(0, selected < 0 ? 0 : selected - 1));
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_DOWN) {
            if (!routes.isEmpty()) {
                // Down with no selection picks row 0, and otherwise moves down one row, clamped at
                // the last route.
                int start = selected < 0 ? 0 : selected + 1;
                selectIndex(Math.min(routes.size() - 1, start));
            }
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
