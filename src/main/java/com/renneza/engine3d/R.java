package com.renneza.engine3d;

public final class R {
    public static final class drawable {
        public static final int icon=0x7f02005e;
    }
    public static final class layout {
        public static final int main=0x7f030022;
    }
    public static final class string {
        public static final int app_name=0x7f0b000e;
        public static final int hello=0x7f0b0011;
    }
}
