package com.velribex.app;

public final class R {
    private R() {}
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }
    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;
        private xml() {}
    }
}
