package com.synora.packai.logic;

import java.util.Locale;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.fluids.FluidStack;

/** Fluid ID → player-localized display name. */
public final class FluidNames {
    private FluidNames() {}

    /**
     * Display name for a fluid ID (e.g. {@code "minecraft:water"} → {@code "Water"}).
     * Falls back to a title-cased path when no display name is available; empty for a blank ID.
     */
    public static String display(String fluidId) {
        if (fluidId == null || fluidId.isBlank()) return "";
        ResourceLocation loc = ResourceLocation.m_135820_(fluidId);
        // When loc is null the whole raw id is title-cased, namespace included. Splitting happens
        // only on _ and /, so "ns:molten_iron" becomes "Ns:molten Iron".
        if (loc == null) return titleCasePath(fluidId);
        Fluid fluid = Registry.f_122822_.m_7745_(loc);
        if (fluid != null) {
            try {
                // The amount of 1 exists only to build a stack for its display name. Catching
                // Throwable keeps a failing fluid from breaking the reply.
                FluidStack stack = new FluidStack(fluid, 1);
                String name = stack.getDisplayName().getString();
                if (name != null && !name.isBlank()) return name;
            } catch (Throwable ignored) {
                // Fall through to path fallback.
            }
        }
        // This fallback uses only the path, so "minecraft:flowing_lava" gives "Flowing Lava".
        return titleCasePath(loc.m_135815_());
    }

    /** Localized {@code "packai.obtain.fluid"} text with name and amount. Empty when the name is blank. */
    public static String amountText(String fluidId, int amountMb, String lang) {
        if (fluidId == null || fluidId.isBlank()) return "";
        String name = display(fluidId);
        if (name.isBlank()) return "";
        return ReplyLang.tr(lang, "packai.obtain.fluid", name, amountMb);
    }

    /** Path title-case fallback when display name unknown. */
    private static String titleCasePath(String path) {
        if (path == null || path.isBlank()) return "";
        String[] parts = path.split("[_/]");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(p.charAt(0)));
            // Locale.ROOT keeps locale-specific case rules out of the lowercasing.
            if (p.length() > 1) sb.append(p.substring(1).toLowerCase(Locale.ROOT));
        }
        return sb.toString();
    }
}
