// Stand-in of Forge 43's FluidStack for the Pack AI build: a fluid and an amount in millibuckets.
package net.minecraftforge.fluids;

import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public class FluidStack {
    private final Fluid fluid;
    private final int amount;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public boolean isEmpty() {
        return fluid == Fluids.f_76191_ || amount <= 0;
    }

    public Fluid getFluid() {
        return isEmpty() ? Fluids.f_76191_ : fluid;
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    /** The fluid type's translated name, key {@code fluid_type.<namespace>.<path>}. */
    public Component getDisplayName() {
        ResourceLocation id = Registry.f_122822_.m_7981_(getFluid());
        // The key is built from the registry id only, while Forge asks the fluid's FluidType,
        // whose key can differ; for vanilla water it is block.minecraft.water.
        return Component.m_237115_("fluid_type." + id.m_135827_() + "." + id.m_135815_().replace('/', '.'));
    }

    @Override
    public String toString() {
        return getAmount() + "mb " + Registry.f_122822_.m_7981_(getFluid());
    }
}
