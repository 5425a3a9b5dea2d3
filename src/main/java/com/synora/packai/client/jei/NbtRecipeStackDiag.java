/*
 * Logs INFO diagnostics about the first NBT-carrying item stacks seen in recipe slots, at most CAP
 * lines in total. maybeLogSlotStack sends output stacks to the shorter output line and every other
 * role to the ingredient line. The ingredient line also includes up to three tooltip lines. Both
 * methods share one counter and one lock.
 */
package com.synora.packai.client.jei;

import com.synora.packai.PackAiMod;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * INFO diagnostics for the first NBT-bearing recipe stacks, capped at {@link #CAP} lines.
 */
final class NbtRecipeStackDiag {

    private static final int CAP = 40;
    /**
     * Shared by both log methods, so ingredient and output lines together stop at 40.
     */
    private static final AtomicInteger NBT_DIAG_LINES = new AtomicInteger();

    private NbtRecipeStackDiag() {
    }

    static void maybeLogSlotStack(RecipeIngredientRole role, ItemStack stack) {
        if (role == RecipeIngredientRole.OUTPUT) {
            maybeLogOutput(stack);
        } else {
            maybeLogIngredient(stack);
        }
    }

    static void maybeLogIngredient(ItemStack stack) {
        // This unlocked check is a cheap early exit; once the cap is reached, no lock is taken.
        if (stack == null || stack.m_41619_() || !stack.m_41782_() || NBT_DIAG_LINES.get() >= CAP) {
            return;
        }
        try {
            synchronized (NbtRecipeStackDiag.class) {
                // Rechecked under the lock so that threads racing past the first check cannot push
                // the count beyond CAP.
                if (NBT_DIAG_LINES.get() >= CAP) {
                    return;
                }
                // The slot is counted before the lookups, so a line whose lookups then throw still
                // uses up one of the 40.
                NBT_DIAG_LINES.incrementAndGet();
                String id = String.valueOf(Registry.f_122827_.m_7981_(stack.m_41720_()));
                Set<String> keys = stack.m_41783_().m_128431_();
                String hover = stack.m_41786_().getString();
                // Only the first three tooltip lines are logged, which keeps each diagnostic line
                // short.
                List<String> tip = stack.m_41651_(Minecraft.m_91087_().f_91074_, TooltipFlag.Default.NORMAL).stream()
                        .map(c -> c.getString())
                        .limit(3)
                        .toList();
                PackAiMod.LOGGER.info("Pack AI nbt ingredient id={} keys={} hover={} tip={}", id, keys, hover, tip);
            }
        } catch (Throwable ignored) {
            // no-op
        }
    }

    static void maybeLogOutput(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !stack.m_41782_() || NBT_DIAG_LINES.get() >= CAP) {
            return;
        }
        try {
            synchronized (NbtRecipeStackDiag.class) {
                // Same recheck under the shared lock as for ingredients, so output lines also
                // respect the common cap.
                if (NBT_DIAG_LINES.get() >= CAP) {
                    return;
                }
                NBT_DIAG_LINES.incrementAndGet();
                String id = String.valueOf(Registry.f_122827_.m_7981_(stack.m_41720_()));
                Set<String> keys = stack.m_41783_().m_128431_();
                String hover = stack.m_41786_().getString();
                PackAiMod.LOGGER.info("Pack AI nbt output id={} keys={} hover={}", id, keys, hover);
            }
        } catch (Throwable ignored) {
            // no-op
        }
    }
}
