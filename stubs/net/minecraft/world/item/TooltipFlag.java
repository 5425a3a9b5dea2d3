// Stand-in of Minecraft 1.19.2's TooltipFlag for the Pack AI build.
package net.minecraft.world.item;

public interface TooltipFlag {
    /** isAdvanced. */
    boolean m_7050_();

    enum Default implements TooltipFlag {
        NORMAL(false),
        ADVANCED(true);

        private final boolean advanced;

        Default(boolean advanced) {
            this.advanced = advanced;
        }

        @Override
        public boolean m_7050_() {
            return advanced;
        }
    }
}
