package com.synora.packai.logic;

import net.minecraft.world.item.ItemStack;

/** Card grid label for one slot: item + ANY_OF_N + NBT qualifier. */
public final class CardSlotLabels {
    private CardSlotLabels() {}

    /** Uses the current reply language when {@code lang} is null or blank. */
    public static String labelFor(String itemName, SlotOptions opt, String lang) {
        return labelForStack(itemName, opt, null, lang);
    }

    /**
     * @param concrete first concrete stack to derive NBT qualifier from; null = no qualifier
     * @param lang reply language code, or null/blank to read ReplyLang.current()
     */
    public static String labelForStack(
            String itemName, SlotOptions opt, ItemStack concrete, String lang) {
        String name = itemName == null ? "" : itemName;
        String code = (lang == null || lang.isBlank()) ? ReplyLang.current() : lang;
        if (opt != null) {
            // A zero count replaces the name outright with the unknown-slot text. A count of one
            // leaves the name bare. Only counts above one append the any-of-N suffix.
            if (opt.count() == 0) {
                name = "?" + ReplyLang.tr(code, "packai.reply.unknown_slot");
            } else if (opt.count() > 1) {
                name = name + " (" + ReplyLang.tr(code, "packai.reply.any_of_n",
                        String.valueOf(opt.count())) + ")";
            }
        }
        if (concrete != null && !concrete.m_41619_()) {
            String qualifier = NbtQualifier.qualifier(concrete);
            if (!qualifier.isEmpty()) {
                // The qualifier wraps the name after the any-of-N suffix is added, so that suffix
                // ends up inside the NBT-qualified form.
                name = ReplyLang.tr(code, "packai.reply.nbt_qualifier", name, qualifier);
            }
        }
        return name;
    }
}
