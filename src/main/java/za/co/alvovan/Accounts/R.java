package za.co.alvovan.Accounts;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static final int ic_launcher_background = 0x7f040034;
        public static final int white_opaque = 0x7f040059;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int activity_horizontal_margin = 0x7f05004b;
        public static final int activity_vertical_margin = 0x7f05004c;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int ic_flag_bw = 0x7f06005b;
        public static final int ic_flag_gh = 0x7f06005c;
        public static final int ic_flag_ke = 0x7f06005d;
        public static final int ic_flag_ls = 0x7f06005e;
        public static final int ic_flag_mz = 0x7f06005f;
        public static final int ic_flag_ng = 0x7f060060;
        public static final int ic_flag_sz = 0x7f060061;
        public static final int ic_flag_ug = 0x7f060062;
        public static final int ic_flag_za = 0x7f060063;
        public static final int ic_flag_zm = 0x7f060064;
        public static final int ic_flag_zw = 0x7f060065;
        public static final int ic_header = 0x7f060066;
        public static final int ic_more = 0x7f060077;
        public static final int ic_network_error = 0x7f060078;
        public static final int ic_retry = 0x7f060092;
        public static final int main_header_selector_blue = 0x7f060094;
        public static final int main_header_selector_darkgray = 0x7f060095;
        public static final int main_header_selector_gray = 0x7f060096;
        public static final int main_header_selector_red = 0x7f060097;
    }

    public static final class id {
        private id() {
        }

        public static final int account_login_activity_password_edit = 0x7f070006;
        public static final int account_login_activity_username_edit = 0x7f070007;
        public static final int account_verify_name_label = 0x7f07000a;
        public static final int activity_main = 0x7f070022;
        public static final int button_anchor = 0x7f07002d;
        public static final int button_bar = 0x7f07002e;
        public static final int confirm_password_edit = 0x7f07003c;
        public static final int content = 0x7f07003d;
        public static final int create_button = 0x7f07003f;
        public static final int create_progress = 0x7f070040;
        public static final int description = 0x7f070046;
        public static final int desired_password_edit = 0x7f070047;
        public static final int desired_username_edit = 0x7f070048;
        public static final int error_action = 0x7f07004c;
        public static final int error_message = 0x7f07004e;
        public static final int error_resolution = 0x7f07004f;
        public static final int forgot_button = 0x7f070057;
        public static final int forgot_password = 0x7f070058;
        public static final int form = 0x7f070059;
        public static final int intdesc = 0x7f07006a;
        public static final int intname = 0x7f07006b;
        public static final int itemget = 0x7f07006d;
        public static final int label = 0x7f07006e;
        public static final int loading = 0x7f070088;
        public static final int login_button = 0x7f070089;
        public static final int login_progress = 0x7f07008a;
        public static final int message0 = 0x7f07009d;
        public static final int message1 = 0x7f07009e;
        public static final int message2 = 0x7f07009f;
        public static final int mnemonic_edit = 0x7f0700a1;
        public static final int name = 0x7f0700a3;
        public static final int new_password_edit = 0x7f0700a5;
        public static final int ok_button = 0x7f0700ab;
        public static final int pin_edit = 0x7f0700c1;
        public static final int pin_sent_err_message = 0x7f0700c2;
        public static final int pin_sent_ok_message = 0x7f0700c3;
        public static final int realm = 0x7f0700c9;
        public static final int realm_country = 0x7f0700ca;
        public static final int realm_icon = 0x7f0700cb;
        public static final int realm_text = 0x7f0700cc;
        public static final int register_button = 0x7f0700cd;
        public static final int register_progress = 0x7f0700ce;
        public static final int registration_types = 0x7f0700cf;
        public static final int registrtion_type_text = 0x7f0700d0;
        public static final int reset_password_button = 0x7f0700d7;
        public static final int reset_password_progress = 0x7f0700d8;
        public static final int retry = 0x7f0700d9;
        public static final int retry_divider = 0x7f0700da;
        public static final int retry_fragment = 0x7f0700db;
        public static final int set_password_button = 0x7f0700ef;
        public static final int set_password_progress = 0x7f0700f0;
        public static final int setting_list = 0x7f0700f1;
        public static final int textView01 = 0x7f07010a;
        public static final int textView1 = 0x7f07010b;
        public static final int textView2 = 0x7f07010c;
        public static final int textView3 = 0x7f07010d;
        public static final int try_again_button = 0x7f070114;
        public static final int username_available_label = 0x7f070118;
        public static final int username_label = 0x7f070119;
        public static final int value = 0x7f07011a;
        public static final int value_indicator = 0x7f07011b;
        public static final int verify_button = 0x7f07011c;
        public static final int verify_progress = 0x7f07011d;
    }

    public static final class layout {
        private layout() {
        }

        public static final int activity_create = 0x7f09001e;
        public static final int activity_error_message = 0x7f090021;
        public static final int activity_login = 0x7f090023;
        public static final int activity_register = 0x7f090029;
        public static final int activity_reset_password = 0x7f09002b;
        public static final int activity_set_password = 0x7f09002d;
        public static final int activity_settings = 0x7f09002e;
        public static final int activity_verify = 0x7f09002f;
        public static final int activity_wizard = 0x7f090030;
        public static final int fragment_retry = 0x7f090031;
        public static final int item_realm = 0x7f090032;
        public static final int item_registration_type = 0x7f090033;
        public static final int item_settings_boolean = 0x7f090034;
        public static final int item_settings_integer = 0x7f090035;
        public static final int item_settings_sheet = 0x7f090036;
        public static final int item_settings_string = 0x7f090037;
        public static final int item_verify_button = 0x7f090038;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static final int ic_launcher = 0x7f0b0000;
    }

    public static final class string {
        private string() {
        }

        public static final int account_create_activity_title = 0x7f0c0027;
        public static final int account_create_button_text = 0x7f0c0028;
        public static final int account_create_confirm_password_label = 0x7f0c0029;
        public static final int account_create_desired_password_label = 0x7f0c002a;
        public static final int account_create_desired_username_label = 0x7f0c002b;
        public static final int account_create_error_action = 0x7f0c002c;
        public static final int account_create_error_activity_title = 0x7f0c002d;
        public static final int account_create_error_icon_description = 0x7f0c002e;
        public static final int account_create_error_message1 = 0x7f0c002f;
        public static final int account_create_error_message2 = 0x7f0c0030;
        public static final int account_create_error_message3 = 0x7f0c0031;
        public static final int account_create_error_message4 = 0x7f0c0032;
        public static final int account_create_error_try_again_button_text = 0x7f0c0033;
        public static final int account_create_icon_description = 0x7f0c0034;
        public static final int account_create_message0 = 0x7f0c0035;
        public static final int account_create_message1 = 0x7f0c0036;
        public static final int account_login_activity_icon_description = 0x7f0c0037;
        public static final int account_login_activity_message0 = 0x7f0c0038;
        public static final int account_login_activity_message1 = 0x7f0c0039;
        public static final int account_login_activity_ok_button = 0x7f0c003a;
        public static final int account_login_activity_password_label = 0x7f0c003b;
        public static final int account_login_activity_realms_label = 0x7f0c003c;
        public static final int account_login_activity_reset_password = 0x7f0c003d;
        public static final int account_login_activity_title = 0x7f0c003e;
        public static final int account_login_activity_username_label = 0x7f0c003f;
        public static final int account_register_activity_title = 0x7f0c0040;
        public static final int account_register_button_text = 0x7f0c0041;
        public static final int account_register_error_action = 0x7f0c0042;
        public static final int account_register_error_activity_title = 0x7f0c0043;
        public static final int account_register_error_disclaimer = 0x7f0c0044;
        public static final int account_register_error_icon_description = 0x7f0c0045;
        public static final int account_register_error_message1 = 0x7f0c0046;
        public static final int account_register_error_message2 = 0x7f0c0047;
        public static final int account_register_error_message3 = 0x7f0c0048;
        public static final int account_register_error_message4 = 0x7f0c0049;
        public static final int account_register_error_try_again_button_text = 0x7f0c004a;
        public static final int account_register_icon_description = 0x7f0c004b;
        public static final int account_register_message0 = 0x7f0c004c;
        public static final int account_register_message1 = 0x7f0c004d;
        public static final int account_register_message2 = 0x7f0c004e;
        public static final int account_register_realms_loading = 0x7f0c004f;
        public static final int account_register_registration_types_loading = 0x7f0c0050;
        public static final int account_reset_password_activity_title = 0x7f0c0051;
        public static final int account_reset_password_button_text = 0x7f0c0052;
        public static final int account_reset_password_error_action = 0x7f0c0053;
        public static final int account_reset_password_error_activity_title = 0x7f0c0054;
        public static final int account_reset_password_error_icon_description = 0x7f0c0055;
        public static final int account_reset_password_error_message1 = 0x7f0c0056;
        public static final int account_reset_password_error_message2 = 0x7f0c0057;
        public static final int account_reset_password_error_message3 = 0x7f0c0058;
        public static final int account_reset_password_error_message4 = 0x7f0c0059;
        public static final int account_reset_password_error_try_again_button_text = 0x7f0c005a;
        public static final int account_reset_password_icon_description = 0x7f0c005b;
        public static final int account_reset_password_message0 = 0x7f0c005c;
        public static final int account_reset_password_message1 = 0x7f0c005d;
        public static final int account_reset_password_message2 = 0x7f0c005e;
        public static final int account_reset_password_realms_loading = 0x7f0c005f;
        public static final int account_reset_password_registration_types_loading = 0x7f0c0060;
        public static final int account_set_password_activity_title = 0x7f0c0061;
        public static final int account_set_password_button_text = 0x7f0c0062;
        public static final int account_set_password_confirm_password_label = 0x7f0c0063;
        public static final int account_set_password_error_action = 0x7f0c0064;
        public static final int account_set_password_error_activity_title = 0x7f0c0065;
        public static final int account_set_password_error_icon_description = 0x7f0c0066;
        public static final int account_set_password_error_message1 = 0x7f0c0067;
        public static final int account_set_password_error_message2 = 0x7f0c0068;
        public static final int account_set_password_error_message3 = 0x7f0c0069;
        public static final int account_set_password_error_message4 = 0x7f0c006a;
        public static final int account_set_password_error_try_again_button_text = 0x7f0c006b;
        public static final int account_set_password_icon_description = 0x7f0c006c;
        public static final int account_set_password_message0 = 0x7f0c006d;
        public static final int account_set_password_message1 = 0x7f0c006e;
        public static final int account_set_password_message2 = 0x7f0c006f;
        public static final int account_set_password_new_password_label = 0x7f0c0070;
        public static final int account_verify_activity_title = 0x7f0c0071;
        public static final int account_verify_button_text = 0x7f0c0072;
        public static final int account_verify_error_action = 0x7f0c0073;
        public static final int account_verify_error_activity_title = 0x7f0c0074;
        public static final int account_verify_error_icon_description = 0x7f0c0075;
        public static final int account_verify_error_message1 = 0x7f0c0076;
        public static final int account_verify_error_message2 = 0x7f0c0077;
        public static final int account_verify_error_message3 = 0x7f0c0078;
        public static final int account_verify_error_message4 = 0x7f0c0079;
        public static final int account_verify_error_try_again_button_text = 0x7f0c007a;
        public static final int account_verify_icon_description = 0x7f0c007b;
        public static final int account_verify_message0 = 0x7f0c007c;
        public static final int account_verify_message1 = 0x7f0c007d;
        public static final int account_verify_message2 = 0x7f0c007e;
        public static final int account_verify_message3 = 0x7f0c007f;
        public static final int account_verify_pin_err = 0x7f0c0080;
        public static final int account_verify_pin_label = 0x7f0c0081;
        public static final int account_verify_pin_sent = 0x7f0c0082;
        public static final int action_settings = 0x7f0c0083;
        public static final int app_name = 0x7f0c00a9;
        public static final int auth_account_name = 0x7f0c00ad;
        public static final int disposition_za = 0x7f0c00ae;
        public static final int error_activity_title = 0x7f0c00af;
        public static final int error_icon_description = 0x7f0c00b0;
        public static final int error_message0 = 0x7f0c00b1;
        public static final int error_message1 = 0x7f0c00b2;
        public static final int error_message2 = 0x7f0c00b3;
        public static final int error_message3 = 0x7f0c00b4;
        public static final int error_message4 = 0x7f0c00b5;
        public static final int error_try_again_button_text = 0x7f0c00b6;
        public static final int fragment_network_error_cant_connect = 0x7f0c00b7;
        public static final int fragment_network_error_image_descr = 0x7f0c00b8;
        public static final int fragment_network_error_retry = 0x7f0c00b9;
        public static final int hello_world = 0x7f0c00ba;
        public static final int send_by = 0x7f0c00e7;
        public static final int title_activity_error_message = 0x7f0c00ea;
        public static final int title_activity_settings = 0x7f0c00eb;
        public static final int ui_activity_authenticating = 0x7f0c00ec;
        public static final int ui_activity_creating = 0x7f0c00ed;
        public static final int ui_activity_registering = 0x7f0c00ee;
        public static final int ui_activity_sending = 0x7f0c00ef;
        public static final int ui_activity_setting = 0x7f0c00f0;
        public static final int ui_activity_verifying = 0x7f0c00f1;
        public static final int wizard_activity_forgot_password_button = 0x7f0c00f2;
        public static final int wizard_activity_message0 = 0x7f0c00f3;
        public static final int wizard_activity_message1 = 0x7f0c00f4;
        public static final int wizard_activity_message2 = 0x7f0c00f5;
        public static final int wizard_activity_message3 = 0x7f0c00f6;
        public static final int wizard_activity_register_button = 0x7f0c00f7;
        public static final int wizard_activity_signin_button = 0x7f0c00f8;
        public static final int wizard_activity_title = 0x7f0c00f9;
    }

    public static final class style {
        private style() {
        }

        public static final int AppBaseTheme = 0x7f0d0005;
        public static final int AppTheme = 0x7f0d0006;
    }

    public static final class xml {
        private xml() {
        }

        public static final int authenticator = 0x7f0f0000;
    }
}
