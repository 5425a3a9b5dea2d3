// Stand-in of Forge 43's FluidUtil for the Pack AI build: only the member the mod calls.
package net.minecraftforge.fluids;

import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;

public class FluidUtil {
    /** The fluid a stack holds: a fluid's bucket item holds one bucket (1000 mb) of it. */
    public static Optional<FluidStack> getFluidContained(ItemStack container) {
        if (container == null || container.m_41619_()) return Optional.empty();
        // Only bucket items count here, and the amount is scaled by the stack count. Forge drains
        // the item's fluid handler for a single item of the stack.
        for (Fluid fluid : Registry.f_122822_) {
            if (fluid.m_6859_() != Items.f_41852_ && fluid.m_6859_() == container.m_41720_()) {
                return Optional.of(new FluidStack(fluid, 1000 * container.m_41613_()));
            }
        }
        return Optional.empty();
    }
}
