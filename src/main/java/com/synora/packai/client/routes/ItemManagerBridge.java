package com.synora.packai.client.routes;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Adapter for injecting items into an item-manager mod's queue.
 */
public interface ItemManagerBridge {

    Capability capability();

    /**
     * Queue items into the manager.
     * @return number actually queued
     */
    int inject(List<ItemStack> items);

    int clear();

    enum Capability { FULL, APPEND_ONLY, NONE }

}
