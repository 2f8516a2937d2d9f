package androidx.recyclerview;

/**
 * Top level class for resources.
 */
public final class R {
    private R() {}
    public static final class attr {
        private attr() {}

        public static int fastScrollEnabled = 2130969165;
        public static int fastScrollHorizontalThumbDrawable = 2130969166;
        public static int fastScrollHorizontalTrackDrawable = 2130969167;
        public static int fastScrollVerticalThumbDrawable = 2130969168;
        public static int fastScrollVerticalTrackDrawable = 2130969169;
        public static int layoutManager = 2130969338;
        public static int recyclerViewStyle = 2130969706;
        public static int reverseLayout = 2130969719;
        public static int spanCount = 2130969827;
        public static int stackFromEnd = 2130969838;
    }
    public static final class dimen {
        private dimen() {}

        public static int fastscroll_default_thickness = 2131165419;
        public static int fastscroll_margin = 2131165420;
        public static int fastscroll_minimum_range = 2131165421;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131165431;
        public static int item_touch_helper_swipe_escape_max_velocity = 2131165432;
        public static int item_touch_helper_swipe_escape_velocity = 2131165433;
    }
    public static final class id {
        private id() {}

        public static int item_touch_helper_previous_elevation = 2131362264;
    }
    public static final class styleable {
        private styleable() {}

        public static int[] RecyclerView = { 16842948, 16842987, 16842993, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969338, 2130969719, 2130969827, 2130969838 };
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;
    }
}
