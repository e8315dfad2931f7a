package com.ralvalix.xunfei;

public final class R {
    public static final class string {
        /**
         *  应用程序的名称.
         */
        public static final int app_name = 0x7f060021;
    }
}
