package com.hannesdorfmann.circleprogressview;

public final class R {

    public static final class attr {
        /**
         * Define the color of the whole circle progress
         */
        public static final int cpvColor = 0x7f010023;
        /**
         * The width of the stroke of the whole circle progress
         */
        public static final int cpvStrokeWidth = 0x7f010024;
        /**
         * The duration for being used in circle animation
         */
        public static final int cpvCircleAnimDuration = 0x7f010025;
        /**
         * The duration for being used in the sweep animation
         */
        public static final int cpvSweepAnimDuration = 0x7f010026;
    }

    public static final class styleable {
        public static final int[] CircleProgressView = { 0x7f010023, 0x7f010024, 0x7f010025, 0x7f010026 };
        public static final int CircleProgressView_cpvColor = 0;
        public static final int CircleProgressView_cpvCircleAnimDuration = 2;
        public static final int CircleProgressView_cpvSweepAnimDuration = 3;
        public static final int CircleProgressView_cpvStrokeWidth = 1;
    }
}
