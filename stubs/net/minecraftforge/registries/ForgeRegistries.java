// Stand-in of Forge 43's ForgeRegistries for the Pack AI build: only the registries the mod uses.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.material.Fluid;

public class ForgeRegistries {
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>(Registry.f_122827_);
    public static final IForgeRegistry<Fluid> FLUIDS = new ForgeRegistry<>(Registry.f_122822_);
}
