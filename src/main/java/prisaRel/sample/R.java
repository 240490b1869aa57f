package prisaRel.sample;

public final class R {
    public static final class string {
        public static final int about_msg=2131689505;
        public static final int app_name=2131689543;
        public static final int error_configuration=2131689810;
        public static final int error_security=2131689840;
        public static final int error_unknown=2131689845;
    }
    public static final class raw {
        public static final int canon=2131623936;
        public static final int test=2131623937;
    }
    public static final class array {
        public static final int baudrates_name=2130903060;
        public static final int baudrates_value=2130903061;
    }
}
