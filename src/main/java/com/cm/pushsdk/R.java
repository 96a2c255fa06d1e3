package com.cm.pushsdk;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f0c002e;
        private string() {}
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f06006c;
        private drawable() {}
    }
}
