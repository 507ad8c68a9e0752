package com.zenvomex.reminder;

public final class R {
    private R() {}
    public static final class drawable {
        public static int ic_app = 2130968576;
        public static int ic_stat = 2130968583;
        private drawable() {}
    }
    public static final class string {
        public static int app_name = 2131230721;
        private string() {}
    }
    public static final class xml {
        public static int file_paths = 2131427328;
        public static int network_security_config = 2131427329;
        private xml() {}
    }
}
