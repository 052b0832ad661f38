package com.dalrivo.shuiyue;

/**
 * Project-level resource constants.
 */
public final class R {
    private R() {}

    /** Color resources. */
    public static final class color {
        private color() {}

        public static int ink_bg = 0x7f050040;

        public static int launcher_bg = 0x7f050041;

        public static int moon_rose = 0x7f05004e;
    }

    /** Drawable resources. */
    public static final class drawable {
        private drawable() {}

        public static int logo = 0x7f070075;
        public static int logo_dark = 0x7f070076;
        public static int ic_notify = 0x7f070072;
        /** Alipay (支付宝) payment-method icon. */
        public static int ic_pay_alipay = 0x7f070073;
        /** WeChat (微信支付) payment-method icon. */
        public static int ic_pay_wechat = 0x7f070074;
    }

    /** Mipmap (launcher) resources. */
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    /** String resources. */
    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e001c;
        public static int auto_config_desc = 0x7f0e001d;
    }

    /** Style resources. */
    public static final class style {
        private style() {}

        public static int Theme_Dalrivo = 0x7f0f010f;
    }

    /** XML resources (res/xml/). */
    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f110002;
        public static int auto_config_service = 0x7f110000;
        public static int file_paths = 0x7f110001;
    }
}
