/*
 * Draws and drives the chat screen. It reads ChatSession on every frame instead of caching it, so
 * answers added from elsewhere appear on the next render. Questions go out through
 * AskService.submit, either typed (with the held item attached in auto mode) or through FocusAsk
 * for the panel's target. Send and the ask button are disabled while ChatSession reports busy, and
 * this is rechecked each tick. A periodic FocusProbe probe, paced by the tick counter, refreshes
 * the shown target for the selected mode, and the same counter drives card slot cycling.
 */
package com.synora.packai.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.synora.packai.client.chat.ChatMessage;
import com.synora.packai.client.chat.ChatSession;
import com.synora.packai.client.focus.FocusAsk;
import com.synora.packai.client.focus.FocusProbe;
import com.synora.packai.client.focus.FocusTarget;
import com.synora.packai.client.focus.FocusTrace;
import com.synora.packai.client.service.AskService;
import com.synora.packai.config.PackAiConfig;
import com.synora.packai.logic.CardLabelMerge;
import com.synora.packai.logic.CardSlotLabels;
import com.synora.packai.logic.CardSlotPick;
import com.synora.packai.logic.RecipeCard;
import com.synora.packai.logic.SlotOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.state.BlockState;
import org.lwjgl.glfw.GLFW;

/**
 * The chat screen. Top: the focus panel (the mode-aware focus line, the auto / block / entity
 * selector and the button that asks about the focus). Middle: the transcript of the current
 * {@link ChatSession}, and beside it the recipe cards of the last answer, each slot cycling through
 * its options. Bottom: the question box with Send, and the route library button.
 *
 * <p>The static openers are what {@link FocusAsk} calls: they open this screen (or keep the one
 * already open) and submit a question about the block's item or the entity.</p>
 */
public class AiAssistantScreen extends Screen {
    /**
     * Layout constants in GUI pixels. BODY_TOP and BOTTOM_BAND bound the transcript and cards
     * panels vertically, and the widths reserve room for the right-hand buttons and the cards
     * column.
     */
    private static final int MARGIN = 8;
    private static final int FOCUS_Y = 20;
    private static final int BODY_TOP = 46;
    private static final int BOTTOM_BAND = 32;
    private static final int ASK_W = 64;
    private static final int SEND_W = 48;
    private static final int ROUTES_W = 60;
    private static final int CARDS_W = 168;
    private static final int CARD_H = 44;
    /**
     * Horizontal step between slot icons: a 16 px icon plus a 1 px gap.
     */
    private static final int SLOT_STEP = 17;
    /**
     * Height of one transcript row. The visible row count is the panel height minus 6, divided by
     * this value.
     */
    private static final int LINE_H = 10;
    /** Lines the transcript moves per wheel notch. */
    private static final int WHEEL_LINES = 3;
    /** Material kinds named on a card's merged input line before "+…". */
    private static final int CARD_KINDS = 3;
    /**
     * The most characters the question box accepts.
     */
    private static final int QUESTION_MAX = 256;

    /**
     * ARGB colours: opaque text, muted secondary text, and the accent used for role lines.
     */
    private static final int TEXT = 0xFFF2F5FA;
    private static final int MUTED = 0xFF9AA4B2;
    private static final int ACCENT = 0xFF6EC8FF;

    /** Selected focus mode: "auto", "block" or "entity" ({@link SegmentedFocusControl}'s values). */
    private String focusMode = "auto";
    /** What the focus line shows; null until the first panel probe. */
    @Nullable private FocusTarget shownTarget;
    /** Screen ticks since opening; drives the panel probe and the card slot cycling. */
    private int ticks;

    /** Transcript lines scrolled up from the newest (0 = newest line at the bottom). */
    private int transcriptScroll;
    /**
     * Written by renderTranscript on each frame and read by the wheel handler for clamping, so it
     * stays 0 until the first render.
     */
    private int transcriptMaxScroll;
    /** Index of the top card shown. */
    private int cardScroll;

    private EditBox questionBox;
    private Button sendButton;
    private Button askButton;

    public AiAssistantScreen() {
        super(Component.m_237115_("packai.screen.title"));
    }

    /** Opens the chat (or keeps it open) and asks about the block's item. */
    public static void openAndAskAboutBlock(BlockState state) {
        if (state == null) return;
        // The question names the stack built from the block's item, and that item's registry id
        // becomes the focus item.
        ItemStack stack = new ItemStack(state.m_60734_().m_5456_());
        String question = Component.m_237110_("packai.chat.ask_block", stack.m_41786_().getString()).getString();
        openAndSubmit(question, itemId(stack.m_41720_()));
    }

    /**
     * Opens the chat (or keeps it open) and asks about the entity by name; its spawn egg, when it
     * has one, is the focus item.
     */
    public static void openAndAskAboutEntity(Entity e) {
        if (e == null) return;
        SpawnEggItem egg = SpawnEggItem.m_43213_(e.m_6095_());
        String question = Component.m_237110_("packai.chat.ask_entity", e.m_5446_().getString()).getString();
        // An entity with no spawn egg is asked about by name alone, with a null focus item.
        openAndSubmit(question, egg == null ? null : itemId(egg));
    }

    private static void openAndSubmit(String question, @Nullable String focusItemId) {
        Minecraft mc = Minecraft.m_91087_();
        // An ask from the panel keeps the open screen, with its mode and scroll.
        if (!(mc.f_91080_ instanceof AiAssistantScreen)) {
            mc.m_91152_(new AiAssistantScreen());
        }
        // The accepted flag returned here is ignored; send() is the caller that acts on it.
        AskService.submit(question, focusItemId);
    }

    @Nullable
    private static String itemId(Item item) {
        // Null for a null item or an id the lookup does not give back; callers treat null as no
        // focus item.
        ResourceLocation id = item == null ? null : Registry.f_122827_.m_7981_(item);
        return id == null ? null : id.toString();
    }

    @Override
    protected void m_7856_() {
        // A rebuild (mode change, return from the route library) keeps the typed question.
        String typed = questionBox != null ? questionBox.m_94155_() : "";

        // The ask button sits against the right margin, with the mode selector 4 px to its left
        // (see segmentX).
        int askX = f_96543_ - MARGIN - ASK_W;
        int segX = segmentX();
        // The selector reads focusMode through a supplier, so it always shows the current mode,
        // and it reports clicks to selectMode.
        m_142416_(new SegmentedFocusControl(segX, FOCUS_Y, SegmentedFocusControl.DEFAULT_WIDTH,
                SegmentedFocusControl.DEFAULT_HEIGHT, () -> focusMode, this::selectMode));
        // The ask row's icon: the held item in auto mode, none in block and entity mode.
        askButton = m_142416_(new IconTextButton(askX, FOCUS_Y, ASK_W, 20,
                Component.m_237115_("packai.chat.ask_focus"), FocusLineMode.pickRowFocus(focusMode, heldStack()),
                b -> askFocus(), Component.m_237115_("packai.chat.tooltip.ask_focus")));

        // The bottom row sits 6 px into the bottom band. Routes is right-aligned, Send sits 4 px
        // left of it, and the question box fills the rest from the left margin.
        int rowY = f_96544_ - BOTTOM_BAND + 6;
        int routesX = f_96543_ - MARGIN - ROUTES_W;
        int sendX = routesX - 4 - SEND_W;
        questionBox = new EditBox(f_96547_, MARGIN + 1, rowY, sendX - 4 - MARGIN - 2, 20,
                Component.m_237115_("packai.chat.question"));
        questionBox.m_94199_(QUESTION_MAX);
        questionBox.m_94144_(typed);
        questionBox.m_94178_(true);
        m_142416_(questionBox);
        m_7522_(questionBox);
        sendButton = m_142416_(WidgetCompat.button(sendX, rowY, SEND_W, 20, Component.m_237115_("packai.chat.send"),
                b -> send(), Component.m_237115_("packai.chat.tooltip.send")));
        m_142416_(WidgetCompat.button(routesX, rowY, ROUTES_W, 20, Component.m_237115_("packai.chat.routes"),
                b -> f_96541_.m_91152_(new RouteLibraryScreen(this)),
                Component.m_237115_("packai.chat.tooltip.routes")));
        // Widgets are recreated on every init, so the busy state is applied to the new buttons at
        // once instead of waiting for the next tick.
        updateBusy();
    }

    /** Left edge of the mode selector, just left of the ask button. */
    private int segmentX() {
        return f_96543_ - MARGIN - ASK_W - 4 - SegmentedFocusControl.DEFAULT_WIDTH;
    }

    private void selectMode(String mode) {
        // Picking the current mode again does nothing: no rebuild and no reset of the shown
        // target.
        if (mode == null || mode.equals(focusMode)) return;
        focusMode = mode;
        // A new mode starts its own target (no entity tracked over from another mode); the ask
        // button is rebuilt for the mode's icon.
        shownTarget = null;
        // Re-running init rebuilds every widget at the current size; the typed question survives
        // because init copies it first.
        m_6575_(f_96541_, f_96543_, f_96544_);
    }

    /** The main-hand stack, empty without a player. */
    private ItemStack heldStack() {
        Minecraft mc = f_96541_ != null ? f_96541_ : Minecraft.m_91087_();
        // Without a player this returns the shared empty stack, which send() and FocusLineMode
        // treat as nothing held.
        return mc.f_91074_ == null ? ItemStack.f_41583_ : mc.f_91074_.m_150109_().m_36056_();
    }

    /** Sends the typed question, with the held item attached in auto mode. */
    private void send() {
        if (ChatSession.isBusy()) return;
        String question = questionBox.m_94155_().trim();
        if (question.isEmpty()) return;
        ItemStack attach = FocusLineMode.askHeldItem(focusMode, heldStack());
        // An empty attached stack means no focus item, which is sent as null.
        String focusId = attach.m_41619_() ? null : itemId(attach.m_41720_());
        // The box is cleared and the transcript jumps to the newest line only when AskService
        // accepts the question; a refused question stays in the box.
        if (AskService.submit(question, focusId)) {
            questionBox.m_94144_("");
            transcriptScroll = 0;
        }
        updateBusy();
    }

    /** Asks about the panel's focus target through {@link FocusAsk}, with the selected mode. */
    private void askFocus() {
        if (ChatSession.isBusy()) return;
        // Before the first probe there is no shown target, so FocusTarget.none() is passed instead
        // of null.
        FocusTarget target = shownTarget != null ? shownTarget : FocusTarget.none();
        FocusAsk.askResolved(f_96541_, target, focusMode, "panel", "button");
        transcriptScroll = 0;
        updateBusy();
    }

    private void updateBusy() {
        boolean idle = !ChatSession.isBusy();
        // Only the two asking buttons are toggled; the question box and Routes stay usable while
        // an ask runs.
        if (sendButton != null) sendButton.f_93623_ = idle;
        if (askButton != null) askButton.f_93623_ = idle;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        ticks++;
        // FocusProbe decides from the tick count which ticks probe, so refreshFocus does not run
        // on every tick.
        if (FocusProbe.panelProbeDue(ticks)) {
            refreshFocus();
        }
        // Rechecked every tick because busy can change outside this screen, for example when
        // appendAnswer clears it.
        updateBusy();
    }

    /**
     * One panel probe for the selected mode. A tracked entity outranks the probe, the shown target
     * is held while an ask runs, and a change of what is shown writes a {@code check.focus} row.
     */
    private void refreshFocus() {
        Minecraft mc = f_96541_;
        if (mc == null) return;
        double range = PackAiConfig.entityFocusRange();
        // Block and entity modes run one probe each; any other value, auto included, runs both and
        // picks a winner.
        FocusTarget probed = switch (focusMode) {
            case "block" -> FocusProbe.probeBlockOnly(mc, range);
            case "entity" -> FocusProbe.probeEntityOnly(mc, range);
            default -> splitProbe(mc, range);
        };
        FocusTarget tracked = null;
        // Only entity mode shows a creature on the focus line, so only it keeps following one.
        if ("entity".equals(focusMode) && shownTarget != null && shownTarget.kind() == FocusTarget.Kind.ENTITY
                && shownTarget.entityId() >= 0) {
            // Same clamp as the probes' look range.
            double lookRange = Math.min(Math.max(range, 4.0), FocusProbe.RAY_MAX);
            // Example: a configured range of 2 is raised to a look range of 4. resolveTracked gets
            // the entity's id and last label so it can keep following the same creature.
            tracked = FocusProbe.resolveTracked(mc, shownTarget.entityId(), shownTarget.label(), lookRange);
        }
        // panelShown weighs the previous target, the fresh probe and the tracked entity, and is
        // told whether an ask is running so it can hold the shown target during one.
        FocusTarget next = FocusProbe.panelShown(shownTarget, probed, tracked, ChatSession.isBusy());
        // The check.focus row is written only when the shown signature changes, not on every
        // probe.
        if (FocusProbe.panelSigChanged(shownTarget, next)) {
            FocusTrace.emitStateChange(next, range, focusMode, "panel", "focus");
        }
        shownTarget = next;
    }

    /** Auto mode: a block probe and an entity probe, and the winner of the two. */
    private static FocusTarget splitProbe(Minecraft mc, double range) {
        FocusTarget block = FocusProbe.probeBlockOnly(mc, range);
        FocusTarget entity = FocusProbe.probeEntityOnly(mc, range);
        // When f_91072_ is null, the pick value handed to pickWinner is 0.
        double pick = mc.f_91072_ != null ? mc.f_91072_.m_105286_() : 0.0;
        boolean blockHit = block.kind() == FocusTarget.Kind.BLOCK;
        boolean entityHit = entity.kind() == FocusTarget.Kind.ENTITY;
        // Distances are passed squared. A probe that missed still passes its distance, but its hit
        // flag is false.
        return switch (FocusProbe.pickWinner(blockHit, block.distance() * block.distance(), pick,
                entityHit, entity.distance() * entity.distance())) {
            case BLOCK -> block;
            case ENTITY -> entity;
            default -> FocusTarget.none();
        };
    }

    @Override
    public void m_6305_(PoseStack pose, int mouseX, int mouseY, float partialTick) {
        GuiGraphics g = new GuiGraphics(f_96541_, this, pose);
        // Dims the whole screen with black at alpha 0x99, about 60 % opacity.
        g.fill(0, 0, f_96543_, f_96544_, 0x99000000);
        GuiShell.bodyShell(g, f_96543_, f_96544_);
        GuiShell.titleOnly(g, f_96547_, f_96539_, f_96543_);
        renderFocusLine(g);

        // One snapshot per frame, so the transcript and the cards panel draw from the same list
        // even if an answer is appended mid-frame.
        List<ChatMessage> messages = ChatSession.messages();
        List<RecipeCard> cards = lastAnswerCards(messages);
        int bodyBottom = f_96544_ - BOTTOM_BAND;
        int cardsX = f_96543_ - MARGIN - CARDS_W;
        // Without cards the transcript takes the full width; with cards it stops 4 px left of the
        // cards column.
        int transcriptRight = cards.isEmpty() ? f_96543_ - MARGIN : cardsX - 4;
        renderTranscript(g, messages, MARGIN, BODY_TOP, transcriptRight, bodyBottom);
        // renderCards only returns the hovered slot's label, and its tooltip is drawn after super
        // has rendered the widgets, so it appears on top.
        String slotTip = cards.isEmpty() ? null
                : renderCards(g, cards, cardsX, BODY_TOP, f_96543_ - MARGIN, bodyBottom, mouseX, mouseY);

        // Widgets over the content, then tooltips last.
        super.m_6305_(pose, mouseX, mouseY, partialTick);
        WidgetCompat.renderHoveredTips(this, pose, mouseX, mouseY);
        if (slotTip != null) {
            m_96617_(pose, WidgetCompat.tipLines(Component.m_237113_(slotTip)), mouseX, mouseY);
        }
    }

    /** The focus line left of the selector: the mode icon, then the mode-aware line text. */
    private void renderFocusLine(GuiGraphics g) {
        ItemStack held = heldStack();
        boolean hasItem = !held.m_41619_();
        String itemLabel = hasItem ? held.m_41786_().getString() : "";
        FocusLineMode.Line line = FocusLineMode.resolve(focusMode, hasItem, itemLabel, shownTarget);
        int anchorX = MARGIN + 4;
        boolean icon = FocusLineMode.showModeIcon(f_96541_, focusMode, hasItem, held, shownTarget);
        // The text layout is computed from the anchor, the selector's left edge, and whether a
        // mode icon is drawn.
        FocusLineMode.TextLayout layout = FocusLineMode.textLayout(anchorX, segmentX(), icon);
        if (icon) {
            g.renderItem(FocusLineMode.modeIconStack(f_96541_, focusMode, hasItem, held, shownTarget), anchorX, FOCUS_Y + 2);
            RenderSystem.m_69465_();
        }
        String text = Component.m_237110_(line.key(), (Object[]) line.args()).getString();
        // Fit shortens the line to the layout's width, measured with the screen font.
        g.drawString(f_96547_, Fit.fit(text, layout.textMax(), f_96547_::m_92895_), layout.textX(),
                FOCUS_Y + 6, TEXT, false);
    }

    /** The recipe cards of the newest answer; empty when it has none or nothing was answered. */
    private static List<RecipeCard> lastAnswerCards(List<ChatMessage> messages) {
        // The scan runs from the newest message backwards, so cards come only from the latest
        // assistant turn. A newer answer without cards therefore hides older cards.
        for (int i = messages.size() - 1; i >= 0; i--) {
            ChatMessage m = messages.get(i);
            if (m.role() == ChatMessage.Role.ASSISTANT) return m.cards();
        }
        return List.of();
    }

    /** One transcript line and its colour. */
    private record Row(String text, int color) {}

    /**
     * The transcript: per message a role line, its text wrapped with {@link Wrap} paragraph by
     * paragraph, then a gap; a "thinking" line while an ask runs. The newest line sits at the
     * bottom unless scrolled up.
     */
    private void renderTranscript(GuiGraphics g, List<ChatMessage> messages, int x0, int y0, int x1, int y1) {
        GuiShell.panel(g, x0, y0, x1, y1, 0xFF0A0E16, 0xFF2A3344);
        int textW = x1 - x0 - 8;
        List<Row> rows = new ArrayList<>();
        for (ChatMessage m : messages) {
            boolean user = m.role() == ChatMessage.Role.USER;
            rows.add(new Row(Component.m_237115_(user ? "packai.chat.you" : "packai.chat.assistant").getString(), ACCENT));
            // The -1 limit keeps trailing empty strings, so blank lines in a message, including a
            // final newline, remain as rows.
            for (String para : m.text().split("\n", -1)) {
                List<String> wrapped = Wrap.textLines(para, textW, f_96547_::m_92895_);
                // An empty paragraph wraps to no lines, so an empty row is added to keep the blank
                // line.
                if (wrapped.isEmpty()) rows.add(new Row("", TEXT));
                for (String s : wrapped) rows.add(new Row(s, TEXT));
            }
            rows.add(new Row("", TEXT));
        }
        if (ChatSession.isBusy()) {
            rows.add(new Row(Component.m_237115_("packai.chat.thinking").getString(), MUTED));
        }
        // rows is empty only when there are no messages and no ask is running.
        if (rows.isEmpty()) {
            GuiShell.mutedCentered(g, f_96547_, Component.m_237115_("packai.chat.empty"), (x0 + x1) / 2, (y0 + y1) / 2 - 4);
            return;
        }
        // Example: a 206 px panel gives (206 - 6) / 10 = 20 visible rows. With 50 rows, the max
        // scroll is 30, and scroll 0 shows rows 30 to 49.
        int visible = Math.max(1, (y1 - y0 - 6) / LINE_H);
        transcriptMaxScroll = Math.max(0, rows.size() - visible);
        transcriptScroll = Mth.m_14045_(transcriptScroll, 0, transcriptMaxScroll);
        // Counting back from the end keeps the newest line at the bottom; a scroll of N moves the
        // window N rows up.
        int first = Math.max(0, rows.size() - visible - transcriptScroll);
        int last = Math.min(rows.size(), first + visible);
        // Clipping to 1 px inside the panel border keeps the drawn rows within the panel.
        g.enableScissor(x0 + 1, y0 + 1, x1 - 1, y1 - 1);
        int y = y0 + 4;
        for (int i = first; i < last; i++) {
            Row r = rows.get(i);
            // Empty rows only advance y.
            if (!r.text().isEmpty()) g.drawString(f_96547_, r.text(), x0 + 4, y, r.color(), false);
            y += LINE_H;
        }
        g.disableScissor();
    }

    /**
     * The cards panel: per card its number and category, its input slots (each cycling through
     * its options) then the output, and the merged input labels. Returns the label of the slot
     * under the mouse, or null.
     */
    @Nullable
    private String renderCards(GuiGraphics g, List<RecipeCard> cards, int x0, int y0, int x1, int y1,
            int mouseX, int mouseY) {
        GuiShell.panel(g, x0, y0, x1, y1, 0xFF0E121C, 0xFF2A3344);
        // Only whole cards are shown: a 180 px panel fits (180 - 4) / 44 = 4 cards.
        int visible = Math.max(1, (y1 - y0 - 4) / CARD_H);
        // The clamp happens here because the wheel handler only keeps cardScroll at 0 or above.
        cardScroll = Mth.m_14045_(cardScroll, 0, Math.max(0, cards.size() - visible));
        int innerW = x1 - x0 - 8;
        // Room for the arrow and the output icon after the slots.
        int maxSlots = Math.max(1, (innerW - 30) / SLOT_STEP);
        String tip = null;
        int y = y0 + 4;
        for (int i = cardScroll; i < cards.size() && i < cardScroll + visible; i++) {
            RecipeCard card = cards.get(i);
            int cx = x0 + 4;
            String category = card.categoryTitle() == null ? "" : card.categoryTitle();
            // Numbered as the answer cites them ("card N").
            g.drawString(f_96547_, Fit.fit("[" + (i + 1) + "] " + category, innerW, f_96547_::m_92895_), cx, y, TEXT, false);

            List<ItemStack> inputs = card.inputs();
            List<SlotOptions> options = card.slotOptions();
            List<CardLabelMerge.Entry> entries = new ArrayList<>();
            int sx = cx;
            int iconY = y + 11;
            for (int s = 0; s < inputs.size(); s++) {
                ItemStack base = inputs.get(s);
                // Options are matched to inputs by index; an input past the end of the options
                // list has none.
                SlotOptions opt = s < options.size() ? options.get(s) : null;
                entries.add(new CardLabelMerge.Entry(slotId(base, opt),
                        CardSlotLabels.labelForStack(base.m_41786_().getString(), opt, base, null)));
                // Every input still goes into the merged label, including those past maxSlots that
                // get no icon.
                if (s >= maxSlots) continue;
                // The tick count picks which option is shown, so slots cycle while the screen
                // stays open.
                ItemStack shown = CardSlotPick.pick(base, options, s, ticks);
                g.renderItem(shown, sx, iconY);
                if (over(mouseX, mouseY, sx, iconY)) {
                    // The tooltip names the option currently shown, not the base input.
                    tip = CardSlotLabels.labelForStack(shown.m_41786_().getString(), opt, shown, null);
                }
                sx += SLOT_STEP;
            }
            if (!card.outputs().isEmpty()) {
                // Only the first output is drawn, followed by a count such as ×4 when the stack
                // holds more than one.
                ItemStack out = card.outputs().get(0);
                g.drawString(f_96547_, "\u2192", sx + 1, iconY + 4, MUTED, false);
                g.renderItem(out, sx + 10, iconY);
                if (out.m_41613_() > 1) {
                    g.drawString(f_96547_, "\u00d7" + out.m_41613_(), sx + 28, iconY + 4, MUTED, false);
                }
                if (over(mouseX, mouseY, sx + 10, iconY)) tip = out.m_41786_().getString();
            }
            // No ids are excluded (empty set), and CARD_KINDS caps how many kinds are named.
            String merged = CardLabelMerge.merge(entries, Set.of(), CARD_KINDS);
            g.drawString(f_96547_, Fit.fit(merged, innerW, f_96547_::m_92895_), cx, y + 30, MUTED, false);
            y += CARD_H;
        }
        RenderSystem.m_69465_();
        return tip;
    }

    /** A slot's merge id: its tag for a tag slot, else the item id of its stack. */
    private static String slotId(ItemStack stack, @Nullable SlotOptions opt) {
        // Tag slots use the tag as their id, so every item cycled for one tag counts as a single
        // kind. An empty stack without a tag gets an empty id.
        if (opt != null && !opt.tagId().isEmpty()) return "#" + opt.tagId();
        String id = stack.m_41619_() ? null : itemId(stack.m_41720_());
        return id == null ? "" : id;
    }

    private static boolean over(int mouseX, int mouseY, int x, int y) {
        // Hit test for a 16 by 16 icon; the right and bottom edges are exclusive.
        return mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Only the sign of delta counts, so a smooth-scroll delta of 0.3 moves one full notch.
        int notch = (int) Math.signum(delta);
        int bodyBottom = f_96544_ - BOTTOM_BAND;
        // Outside the body band, or with a zero delta, the event falls through to Screen.
        if (mouseY >= BODY_TOP && mouseY < bodyBottom && notch != 0) {
            boolean hasCards = !lastAnswerCards(ChatSession.messages()).isEmpty();
            int cardsX = f_96543_ - MARGIN - CARDS_W;
            if (hasCards && mouseX >= cardsX) {
                // Render clamps the card index to the list.
                cardScroll = Math.max(0, cardScroll - notch);
            } else {
                // Wheel up (positive) shows older lines.
                transcriptScroll = Mth.m_14045_(transcriptScroll + notch * WHEEL_LINES, 0, transcriptMaxScroll);
            }
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Enter sends from anywhere on the screen, even when the box is not focused, and is always
        // consumed, including while busy.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            send();
            return true;
        }
        // Typing keys go to the question box while it has the focus, whichever widget was clicked last.
        if (keyCode != GLFW.GLFW_KEY_ESCAPE && questionBox.m_7933_(keyCode, scanCode, modifiers)) return true;
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        // Characters always go to the question box first; the screen only sees those the box
        // rejects.
        return questionBox.m_5534_(c, modifiers) || super.m_5534_(c, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
