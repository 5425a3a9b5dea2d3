/*
 * One card emitted for an item in a role, with a null item id stored as "" so emissions can be
 * compared and counted.
 */
package com.synora.packai.logic;

/**
 * One recipe card of a role ("output", "upgrade" or "uses") emitted for an item during an ask;
 * {@link NonFocusCardCap} counts these per item. A null item id is kept as "".
 */
public record CardEmission(String itemId, String role) {
    public CardEmission {
        itemId = itemId == null ? "" : itemId;
    }
}
