package com.synora.packai.logic;

import java.util.List;

/**
 * Snapshottable description of a recursive route tree. Pure: holds item-id strings + counts + a flat
 * node list (parents before children, preorder) — no Minecraft items.
 */
public final class RouteTreeData {

    /**
     * Holder for the nested types only; it is never instantiated.
     */
    private RouteTreeData() {}

    /** Hard node cap for a tree. */
    public static final int MAX_NODES = 4096;

    /**
     * Status is recorded per Node, while Tree separately carries the whole-tree truncated flag and
     * omitted count.
     */
    public enum Status { OK, CYCLE, NOT_IN_ROUTE, TRUNCATED }

    /** One tree node; {@code parentIndex} points into the flat node list, {@code stepIndex} links it to a plan step. */
    public record Node(String itemId, int parentIndex, int depth, int count, Status status, int stepIndex) {}

    /** Preorder node list + whether the cap dropped anything, and how many subtrees were omitted. */
    public record Tree(List<Node> nodes, boolean truncated, int omitted) {
        /** Convenience for an untruncated tree. */
        public Tree(List<Node> nodes) { this(nodes, false, 0); }
    }
}
