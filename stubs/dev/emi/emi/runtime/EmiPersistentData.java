// Stand-in of EMI's EmiPersistentData for the Pack AI build: only the members the mod (EmiFavoriteBridge, by reflection) reaches.
package dev.emi.emi.runtime;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;

/** Saves EMI's favorites to {@code <gameDir>/emi.json} (its favorites as item ids). */
public final class EmiPersistentData {
    public static void save() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91069_ == null) {
            return;
        }
        List<String> ids = new ArrayList<>();
        for (EmiIngredient ingredient : EmiFavorites.favorites()) {
            if (ingredient instanceof EmiStack stack) {
                ids.add("\"" + Registry.f_122827_.m_7981_(stack.getItemStack().m_41720_()) + "\"");
            }
        }
        Path file = mc.f_91069_.toPath().resolve("emi.json");
        try {
            Files.writeString(file, "{\"favorites\":[" + String.join(",", ids) + "]}\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
