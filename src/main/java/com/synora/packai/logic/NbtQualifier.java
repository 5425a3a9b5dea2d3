/*
 * Derives a short variant label for a stack carrying NBT by scanning its tooltip for a "Type:
 * namespace:path" line and formatting the last path segment. Stacks whose tag holds only Damage,
 * RepairCost or display get no label. Results are kept in a 256-entry least-recently-used cache
 * keyed by item id and tag hash. Tooltip lines come from an injectable source, or by default from
 * the stack's own tooltip for the client player. Any exception yields "".
 */
package com.synora.packai.logic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Derives NBT variant labels from a {@code Type: namespace:path} tooltip line.
 * Does not consult pack-specific translation dictionaries.
 */
public final class NbtQualifier {

    private static final int CACHE_MAX = 256;
    /**
     * Matches the whole trimmed line, case-insensitively, with an optional percentage in brackets.
     * Example: "Type: mymod:cards/speed (50%)" gives group 2 "cards/speed".
     */
    private static final Pattern TYPE_LINE =
            Pattern.compile("(?i)^type:\\s*([a-z0-9_.-]+):([a-z0-9_/.-]+)(\\s*\\(\\d+%\\))?$");

    /** Optional tooltip lines — tests inject; production uses {@link ItemStack#m_41651_}. */
    @FunctionalInterface
    public interface TooltipLinesSource {
        List<String> lines(ItemStack stack);
    }

    /**
     * volatile so a source set from one thread is seen by calls on another.
     */
    private static volatile TooltipLinesSource tooltipLinesSource;

    /**
     * Access order makes each get refresh an entry; removeEldestEntry then drops the least
     * recently used entry once size goes past 256.
     */
    private static final Map<String, String> CACHE = new LinkedHashMap<>(CACHE_MAX, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > CACHE_MAX;
        }
    };

    private NbtQualifier() {
    }

    /** Test hook: replaces the tooltip source. */
    public static void setTooltipLinesSourceForTest(TooltipLinesSource source) {
        tooltipLinesSource = source;
    }

    /**
     * Also clears the cache so labels computed from an injected source do not outlive it.
     */
    public static void resetTooltipLinesSourceForTest() {
        tooltipLinesSource = null;
        CACHE.clear();
    }

    /**
     * @return qualifier fragment derived from the type path, e.g. {@code "Speed"}.
     *         Empty when tag is consumable-only or no type line matches.
     */
    public static String qualifier(ItemStack stack) {
        try {
            if (stack == null || stack.m_41619_() || !stack.m_41782_()) {
                return "";
            }
            CompoundTag tag = stack.m_41783_();
            if (tag == null || isConsumableOnlyTag(tag)) {
                return "";
            }
            // Blank results are cached too, so a stack with no type line is not scanned again.
            String cacheKey = cacheKey(stack, tag);
            String cached = CACHE.get(cacheKey);
            if (cached != null) {
                return cached;
            }
            String resolved = resolveFromTooltip(stack);
            CACHE.put(cacheKey, resolved);
            return resolved;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** Damage / RepairCost / display only → treat as base item. */
    private static boolean isConsumableOnlyTag(CompoundTag tag) {
        // An empty tag is base-only. Any key other than the three listed makes the tag a variant;
        // for example, a tag with only Damage and display returns true.
        if (tag.m_128456_()) {
            return true;
        }
        for (String key : tag.m_128431_()) {
            if ("Damage".equals(key) || "RepairCost".equals(key) || "display".equals(key)) {
                continue;
            }
            return false;
        }
        return true;
    }

    private static String cacheKey(ItemStack stack, CompoundTag tag) {
        ResourceLocation id = Registry.f_122827_.m_7981_(stack.m_41720_());
        String itemId = id == null ? "?" : id.toString();
        return itemId + "#" + tag.hashCode();
    }

    private static String resolveFromTooltip(ItemStack stack) {
        // The first matching line wins; the namespace group is discarded.
        for (String line : tooltipLines(stack)) {
            if (line == null) {
                continue;
            }
            String trimmed = line.trim();
            if (trimmed.isBlank()) {
                continue;
            }
            Matcher m = TYPE_LINE.matcher(trimmed);
            if (!m.matches()) {
                continue;
            }
            String pathPart = m.group(2);
            return formatTypeLabel(pathPart);
        }
        return "";
    }

    private static List<String> tooltipLines(ItemStack stack) {
        TooltipLinesSource src = tooltipLinesSource;
        if (src != null) {
            List<String> injected = src.lines(stack);
            return injected == null ? List.of() : injected;
        }
        Minecraft mc = Minecraft.m_91087_();
        // player is null when no client instance exists and is passed on to the tooltip call as
        // is.
        LocalPlayer player = mc == null ? null : mc.f_91074_;
        List<String> out = new ArrayList<>();
        for (Component component : stack.m_41651_(player, TooltipFlag.Default.NORMAL)) {
            if (component != null) {
                out.add(component.getString());
            }
        }
        return out;
    }

    /** {@code cards/speed} → {@code Speed}. */
    private static String formatTypeLabel(String pathPart) {
        if (pathPart == null || pathPart.isBlank()) {
            return "";
        }
        int slash = pathPart.lastIndexOf('/');
        String leaf = slash >= 0 ? pathPart.substring(slash + 1) : pathPart;
        String spaced = leaf.replace('_', ' ').trim();
        if (spaced.isEmpty()) {
            return "";
        }
        return Character.toUpperCase(spaced.charAt(0))
                + spaced.substring(1).toLowerCase(Locale.ROOT);
    }
}
