package me.dm7.barcodescanner.core;

public final class R {
    private R() {
    }

    public static final class color {
        public static int viewfinder_border = 0x7f05031d;
        public static int viewfinder_laser = 0x7f05031e;
        public static int viewfinder_mask = 0x7f05031f;

        private color() {
        }
    }

    public static final class id {
        public static int camera_preview = 0x7f0800a0;
        public static int view_finder_view = 0x7f080321;

        private id() {
        }
    }

    public static final class integer {
        public static int viewfinder_border_length = 0x7f090045;
        public static int viewfinder_border_width = 0x7f090046;

        private integer() {
        }
    }

    public static final class layout {
        public static int merge_camera_preview_view_finder = 0x7f0b005a;

        private layout() {
        }
    }
}
