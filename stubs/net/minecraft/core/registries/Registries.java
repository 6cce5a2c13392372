// Stand-in for Minecraft's Registries: the creative tab registry is held here directly, not by key.
package net.minecraft.core.registries;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraftforge.registries.IForgeRegistry;

public class Registries {
    /** CREATIVE_MODE_TAB */
    public static final IForgeRegistry<CreativeModeTab> f_279569_ = new IForgeRegistry<>();
}
