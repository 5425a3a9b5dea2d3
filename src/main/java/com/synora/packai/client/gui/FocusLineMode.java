package com.synora.packai.client.gui;

import com.synora.packai.client.focus.FocusProbe;
import com.synora.packai.client.focus.FocusTarget;
import com.synora.packai.logic.ItemResolver;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;

/**
 * Mode-aware focus-panel line selection and top-bar mode-icon stack selection. Keyed off the chat
 * mode in {@code focusOnly}, each mode shows only what it can read: the held item in item/auto mode,
 * the crosshair block in block mode and the crosshair entity in entity mode.
 *
 * <p>{@link #modeAware} {@code false} reverts to the legacy always-crosshair line (the
 * {@link #legacyCrosshairLine} formatter).
 */
public final class FocusLineMode {

    /**
     * Master switch for the mode-aware line. A plain field so this stays headlessly unit-testable
     * without a Forge config context. Defaults {@code true}.
     */
    public static boolean modeAware = true;

    /** Status-line mode icon size. */
    public static final int MODE_ICON_SIZE = 16;

    /** Gap between the mode icon and its text in the status line. */
    public static final int MODE_ICON_GAP = 2;

    /** Text x offset when {@link #showModeIcon} — icon (16) + gap (2). */
    public static final int MODE_ICON_TEXT_SHIFT = MODE_ICON_SIZE + MODE_ICON_GAP;

    /** When {@code true}, no icon is shown for a line without a target; otherwise a fallback item is shown. */
    public static boolean omitIconWhenUnselected = true;

    private FocusLineMode() {}

    /**
     * What an ask row renders as its resolved-ingredient icon: the empty stack in {@code block}/{@code
     * entity} mode, otherwise {@code contextStack} (empty when null). Pure → headless-testable.
     * {@code focusOnly} null/blank → {@code "auto"}.
     */
    public static ItemStack pickRowFocus(String focusOnly, ItemStack contextStack) {
        // Mode names are compared case-sensitively. Any value other than exactly "block" or
        // "entity" is treated as item mode and returns contextStack.
        String mode = focusOnly == null || focusOnly.isBlank() ? "auto" : focusOnly;
        if ("block".equals(mode) || "entity".equals(mode)) {
            return ItemStack.f_41583_; // no itemstack exists → bare ghost
        }
        return contextStack == null ? ItemStack.f_41583_ : contextStack;
    }

    /**
     * Which single held itemstack an ask row renders: the empty stack in {@code block}/{@code
     * entity} mode, otherwise {@code contextStack} (empty when null). Pure → testable.
     */
    public static ItemStack askHeldItem(String focusOnly, ItemStack contextStack) {
        String mode = focusOnly == null || focusOnly.isBlank() ? "auto" : focusOnly;
        if ("block".equals(mode) || "entity".equals(mode)) {
            return ItemStack.f_41583_; // no itemstack to enumerate/attach
        }
        return contextStack == null ? ItemStack.f_41583_
                : contextStack;
    }

    /** The text position and width for a line, shifted right when {@code showModeIcon}. */
    public static TextLayout textLayout(int anchorX, int segX, boolean showModeIcon) {
        int textX = anchorX + (showModeIcon ? MODE_ICON_TEXT_SHIFT : 0);
        // Leaves a 6 px right margin and never less than 8 px. For anchorX 10, segX 100 and an
        // icon, textX is 28 and textMax is 66.
        int textMax = Math.max(8, segX - textX - 6);
        return new TextLayout(textX, textMax);
    }

    /** Whether {@link #modeIconStack} yields a non-empty icon for this line. */
    public static boolean showModeIcon(@Nullable Minecraft mc, String focusOnly, boolean hasItem,
            ItemStack contextStack, FocusTarget target) {
        return !modeIconStack(mc, focusOnly, hasItem, contextStack, target).m_41619_();
    }

    /**
     * The single mode-driven icon itemstack for the top-bar status line, derived from the same
     * {@code focusOnly} + held-item discriminant as the text line.
     *
     * <ul>
     *   <li>{@code block} mode → the confirmed block's item icon.</li>
     *   <li>{@code entity} mode → the confirmed entity's spawn egg.</li>
     *   <li>otherwise → the held {@code contextStack} when there is one.</li>
     * </ul>
     *
     * Returns the empty stack when not mode-aware or when there is no confirmed target. When the line
     * has no target at all and {@link #omitIconWhenUnselected} is off, a fixed fallback item is shown.
     */
    public static ItemStack modeIconStack(@Nullable Minecraft mc, String focusOnly, boolean hasItem,
            ItemStack contextStack, FocusTarget target) {
        // This test comes before the fallback, so with modeAware off even the fallback item is
        // never shown.
        if (!modeAware) return ItemStack.f_41583_; // legacy: no mode icon, crosshair line only
        // Only the key matters for this check, which is why lineShowsModeIcon passes an empty
        // label to resolve.
        if (!lineShowsModeIcon(focusOnly, hasItem, target)) {
            // The line has no target, so by default no icon is drawn.
            if (!omitIconWhenUnselected) return new ItemStack(Items.f_42127_);
            return ItemStack.f_41583_;
        }
        String mode = focusOnly == null || focusOnly.isBlank() ? "auto" : focusOnly;

        if ("block".equals(mode)) {
            // This target test matches blockLine, so the icon appears only when the line names a
            // block.
            if (target == null || target.kind() != FocusTarget.Kind.BLOCK || target.state() != FocusTarget.State.OK) {
                return ItemStack.f_41583_;
            }
            return ItemResolver.safeIcon(ItemResolver.stackFromId(target.blockId()));
        }

        if ("entity".equals(mode)) {
            if (target == null || target.kind() != FocusTarget.Kind.ENTITY || target.state() != FocusTarget.State.OK) {
                return ItemStack.f_41583_;
            }
            return entitySpawnEggIcon(mc, target);
        }

        // lineShowsModeIcon only tested hasItem, so an empty or null contextStack still gives no
        // icon here.
        if (hasItem && contextStack != null && !contextStack.m_41619_()) {
            return ItemResolver.safeIcon(contextStack);
        }
        return ItemStack.f_41583_;
    }

    private static boolean lineShowsModeIcon(String focusOnly, boolean hasItem, FocusTarget target) {
        String key = resolve(focusOnly, hasItem, "", target).key();
        // Only these three keys get an icon. no_item, no_block, no_entity, entity_gone and too_far
        // get none, because their line has no confirmed target.
        return "packai.focus.item".equals(key) || "packai.focus.block".equals(key) || "packai.focus.current".equals(key);
    }

    /**
     * The confirmed entity's spawn egg — the {@code entity} mode icon. {@code SpawnEggItem.m_43213_(type)}
     * maps the live entity's {@link net.minecraft.world.entity.EntityType} to its spawn egg; a missing
     * world, entity or egg yields the empty stack.
     */
    private static ItemStack entitySpawnEggIcon(@Nullable Minecraft mc, FocusTarget target) {
        // A negative entity id means the target carries no entity. A missing client world gives no
        // icon either.
        if (mc == null || mc.f_91073_ == null || target.entityId() < 0) return ItemStack.f_41583_;
        // The entity is looked up again by id, because it may have left the world since it was
        // probed.
        Entity e = mc.f_91073_.m_6815_(target.entityId());
        if (e == null) return ItemStack.f_41583_;
        SpawnEggItem egg = SpawnEggItem.m_43213_(e.m_6095_());
        if (egg == null) return ItemStack.f_41583_;            // no egg for this mob
        return ItemResolver.safeIcon(new ItemStack(egg));
    }

    /** The {@code packai.focus.*} lang key plus its args; arg order matches the {@code %s} order in the lang value. */
    public record Line(String key, String... args) {}

    /** Text x position and maximum text width for a line that may be shifted for the mode icon. */
    public record TextLayout(int textX, int textMax) {}

    /**
     * Resolve the focus-panel line for the chat mode encoded in {@code focusOnly}.
     *
     * @param focusOnly the chat mode; {@code block} and {@code entity} are special, anything else
     *                  (null/blank → {@code auto}) is treated as item mode
     * @param hasItem   whether an item is resolved
     * @param itemLabel label of the resolved item
     * @param target    the focus probe result
     */
    public static Line resolve(String focusOnly, boolean hasItem, String itemLabel, FocusTarget target) {
        if (!modeAware) return legacyCrosshairLine(target);          // rollback reverts to the old line
        String mode = focusOnly == null || focusOnly.isBlank() ? "auto" : focusOnly;
        if ("block".equals(mode)) return blockLine(target);
        if ("entity".equals(mode)) return entityLine(target);
        return itemLine(hasItem, itemLabel);                          // auto (+ any legacy value) == item
    }

    /** item/auto mode: the resolved item, or an honest "no item" — never an entity. */
    private static Line itemLine(boolean hasItem, String itemLabel) {
        // A null label becomes "", so the %s placeholder never gets null.
        if (hasItem) return new Line("packai.focus.item", itemLabel == null ? "" : itemLabel);
        return new Line("packai.focus.no_item");
    }

    /** block mode: the crosshair block, else honest "no block selected" — never an entity. */
    private static Line blockLine(FocusTarget target) {
        if (target != null && target.kind() == FocusTarget.Kind.BLOCK && target.state() == FocusTarget.State.OK) {
            return new Line("packai.focus.block", target.label());
        }
        return new Line("packai.focus.no_block");
    }

    /**
     * entity mode: the crosshair entity (with gone / too-far states), else "no entity selected".
     */
    private static Line entityLine(FocusTarget target) {
        // Unlike block mode, entity mode gives gone and too-far targets their own lines instead of
        // the fallback.
        if (target != null && target.kind() == FocusTarget.Kind.ENTITY) {
            if (target.state() == FocusTarget.State.GONE) return new Line("packai.focus.entity_gone");
            if (target.state() == FocusTarget.State.TOO_FAR) return new Line("packai.focus.too_far");
            if (target.state() == FocusTarget.State.OK) {
                String mid = Integer.toString(target.entityId());
                // Locale.ROOT keeps a dot as the decimal mark: distance 12.34 becomes "12.3".
                String dist = String.format(Locale.ROOT, "%.1f", target.distance());
                return new Line("packai.focus.current", target.label(), mid, dist);
            }
        }
        return new Line("packai.focus.no_entity");
    }

    /** the legacy human-readable crosshair line for the rollback path. */
    private static Line legacyCrosshairLine(FocusTarget target) {
        // A null target is replaced by the none target, so panelLineKey and the accessors below
        // are never called on null.
        FocusTarget t = target == null ? FocusTarget.none() : target;
        String key = FocusProbe.panelLineKey(t);
        if ("packai.focus.current".equals(key)) {
            // Block targets report their block id in the id slot, and entity targets their numeric
            // entity id.
            String mid = t.kind() == FocusTarget.Kind.BLOCK ? t.blockId() : Integer.toString(t.entityId());
            String dist = String.format(Locale.ROOT, "%.1f", t.distance());
            return new Line(key, t.label(), mid, dist);
        }
        return new Line(key);
    }
}
