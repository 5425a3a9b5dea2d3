/*
 * Turns a recipe's action label or type id into a readable machine name. A non-blank action label
 * wins. A few minecraft type paths map to translated names through ReplyLang, and any other path
 * is title-cased word by word.
 */
package com.synora.packai.logic;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Maps JEI category / machine ids to readable labels.
 */
public final class MachineLabels {

    private MachineLabels() {
    }

    @Nullable
    public static String resolve(@Nullable String actionLabel, @Nullable ResourceLocation typeId, String lang) {
        if (actionLabel != null && !actionLabel.isBlank()) {
            return actionLabel.trim();
        }
        if (typeId == null) {
            return null;
        }
        String ns = typeId.m_135827_();
        String path = typeId.m_135815_();
        if ("minecraft".equals(ns)) {
            // This is a prefix test, so every minecraft path starting with "crafting" maps to the
            // crafting table label.
            if (path.startsWith("crafting")) {
                return ReplyLang.tr(lang, "packai.machine.crafting_table");
            }
            switch (path) {
                case "smelting":
                    return ReplyLang.tr(lang, "packai.machine.furnace");
                case "blasting":
                    return ReplyLang.tr(lang, "packai.machine.blast_furnace");
                case "smoking":
                    return ReplyLang.tr(lang, "packai.machine.smoker");
                case "campfire_cooking":
                    return ReplyLang.tr(lang, "packai.machine.campfire");
                default:
                    break;
            }
        }
        // Other namespaces, and minecraft paths not matched above, fall back to the title-cased
        // path.
        return titleCasePath(path);
    }

    private static String titleCasePath(String path) {
        if (path == null || path.isBlank()) {
            return null;
        }
        // Splits on underscores and slashes, skips empty parts and lowercases the rest of each
        // word. Example: "alloy_smelter/ADVANCED" becomes "Alloy Smelter Advanced".
        String[] parts = path.split("[_/]");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(p.charAt(0)));
            if (p.length() > 1) {
                sb.append(p.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }
}
