package com.brineria.channel_nullsdk;

/**
 * 自动生成的R类
 */
public final class R {

    private R() {
    }

    public static final class string {

        private string() {
        } 

        public static final int app_name         = 0x7f0a002b;
        public static final int permission_cancel                   = 0x7f0a0065;
        public static final int permission_message_permission_failed= 0x7f0a0066;
        public static final int permission_message_permission_rationale                = 0x7f0a0067;
        public static final int permission_resume                   = 0x7f0a0073;
        public static final int permission_setting                  = 0x7f0a0074;
        public static final int permission_title_permission_failed  = 0x7f0a0075;
        public static final int permission_title_permission_rationale                  = 0x7f0a0076;
        public static final int plugin_name = 0x7f0a0078;
    }

    public static final class layout {

        private layout() {
        }

        public static final int activity_splash_launcher = 0x7f09001c;
    }

    public static final class id {

        private id() {
        }

        public static final int splashView = 0x7f070147;
    }

    public static final class style {

        private style() {
        }

        public static final int SplashActivity                                   = 0x7f0b00c5;
        public static final int permission_PermissionActivity                                   = 0x7f0b0170;
    }

    public static final class xml {
        private xml() {
        }

        public static final int gwnetwork_security = 0x7f0d0007;
    }

}
