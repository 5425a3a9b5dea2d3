// Stand-in of Mojang's PoseStack (Minecraft 1.19.2) for the Pack AI build: only the members the mod calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

/** A stack of 2D translate + scale poses; the draw recorder maps GUI coordinates through the top one. */
public class PoseStack {
    /** One pose: screen = translate + scale * local. */
    private static final class Pose {
        double tx, ty, sx = 1.0, sy = 1.0;
        Pose copy() {
            Pose p = new Pose();
            p.tx = tx; p.ty = ty; p.sx = sx; p.sy = sy;
            return p;
        }
    }

    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new Pose());
    }

    /** [pushPose] */
    public void m_85836_() {
        stack.push(stack.peek().copy());
    }

    /** [popPose]; the bottom pose is never popped. */
    public void m_85849_() {
        // The real popPose has no such guard and removes the last pose too.
        if (stack.size() > 1) stack.pop();
    }

    /** [scale] (z is ignored). */
    public void m_85841_(float x, float y, float z) {
        Pose p = stack.peek();
        p.sx *= x;
        p.sy *= y;
    }

    /** Stand-in: a local x mapped to screen x by the current pose. */
    public double mapX(double x) {
        Pose p = stack.peek();
        return p.tx + p.sx * x;
    }

    /** Stand-in: a local y mapped to screen y by the current pose. */
    public double mapY(double y) {
        Pose p = stack.peek();
        return p.ty + p.sy * y;
    }
}
