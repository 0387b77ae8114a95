package jp.Fenrano.logst.resources;

public final class R {
    private R() {
    }

    public static final class xml {
        private xml() {}
        public static final int network_security_config = 2131623936;
    }

    public static final class raw {
        private raw() {}
        public static final int charles_ca = 2131361792;
    }

    public static final class drawable {
        private drawable() {}
        public static final int push_icon = 2131034145;
    }

    public static final class color {
        private color() {}
        public static final int colorPush = 2130903040;
    }
}
