package androidx.coordinatorlayout;

public final class R {
    private R() {
    }

    public static final class styleable {
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] CoordinatorLayout = {2130903625, 2130904010};
        public static final int[] CoordinatorLayout_Layout = {16842931, 2130903636, 2130903637, 2130903638, 2130903683, 2130903692, 2130903693};

        private styleable() {
        }
    }

    public static final class style {
        public static final int Widget_Support_CoordinatorLayout = 2131821669;

        private style() {
        }
    }

    public static final class id {
        public static final int bottom = 2131230822;
        public static final int end = 2131230893;
        public static final int left = 2131230949;
        public static final int none = 2131231026;
        public static final int right = 2131231058;
        public static final int start = 2131231132;
        public static final int top = 2131231178;

        private id() {
        }
    }

    public static final class attr {
        public static final int coordinatorLayoutStyle = 2130903351;
        public static final int keylines = 2130903625;
        public static final int layout_anchor = 2130903636;
        public static final int layout_anchorGravity = 2130903637;
        public static final int layout_behavior = 2130903638;
        public static final int layout_dodgeInsetEdges = 2130903683;
        public static final int layout_insetEdge = 2130903692;
        public static final int layout_keyline = 2130903693;
        public static final int statusBarBackground = 2130904010;

        private attr() {
        }
    }
}
