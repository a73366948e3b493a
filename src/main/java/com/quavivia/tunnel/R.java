package com.quavivia.tunnel;

/**
 * Resource identifiers.
 */
public final class R {
    private R() {
    }

    public static final class color {
        public static int primary = 0x7f0502f4;
        public static int primary_dark = 0x7f0502f5;
        public static int primary_light = 0x7f0502fa;
        public static int primary_gradient_start = 0x7f0502f9;
        public static int primary_gradient_end = 0x7f0502f8;
        public static int accent = 0x7f050019;
        public static int status_connected = 0x7f05030b;
        public static int status_connecting = 0x7f05030d;
        public static int status_disconnected = 0x7f05030f;
        public static int status_error = 0x7f050311;
        public static int status_connected_bg = 0x7f05030c;
        public static int status_connecting_bg = 0x7f05030e;
        public static int status_disconnected_bg = 0x7f050310;
        public static int status_error_bg = 0x7f050312;
        public static int background = 0x7f05001e;
        public static int surface = 0x7f050313;
        public static int surface_secondary = 0x7f050314;
        public static int input_background = 0x7f050064;
        public static int input_stroke = 0x7f050065;
        public static int text_primary = 0x7f05031d;
        public static int text_secondary = 0x7f05031e;
        public static int text_hint = 0x7f05031b;
        public static int text_on_primary = 0x7f05031c;
        public static int divider = 0x7f05005d;
        public static int border = 0x7f050023;
        public static int shadow = 0x7f05030a;
        public static int ripple = 0x7f050301;
        public static int link = 0x7f050066;
        public static int separator = 0x7f050309;
        public static int segmented_text = 0x7f050308;
        public static int card_background = 0x7f05002e;

        private color() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f100074;
        public static int brand_name = 0x7f10007c;

        public static int login_subtitle = 0x7f1000ce;
        public static int hint_account = 0x7f1000b7;
        public static int hint_password = 0x7f1000b9;
        public static int hint_phone = 0x7f1000ba;
        public static int hint_code = 0x7f1000b8;
        public static int btn_login = 0x7f100081;
        public static int btn_register = 0x7f100084;
        public static int btn_password_login = 0x7f100083;
        public static int btn_send_code = 0x7f100088;

        public static int login_mode_code = 0x7f1000cc;
        public static int login_mode_password = 0x7f1000cd;

        public static int register_title = 0x7f100154;
        public static int register_subtitle = 0x7f100152;
        public static int btn_send_code_countdown = 0x7f100089;
        public static int btn_register_account = 0x7f100085;
        public static int btn_registering = 0x7f100086;
        public static int btn_go_register = 0x7f100080;
        public static int btn_go_login = 0x7f10007f;

        public static int register_agreement_text = 0x7f100150;
        public static int register_terms = 0x7f100153;
        public static int register_privacy = 0x7f100151;

        public static int main_subtitle = 0x7f1000df;
        public static int connection_status = 0x7f100098;
        public static int status_connected = 0x7f100164;
        public static int status_connecting = 0x7f100165;
        public static int status_disconnected = 0x7f10016a;
        public static int status_error_format = 0x7f10016c;

        public static int description_tunnel = 0x7f10009a;
        public static int description_adb_channel = 0x7f100099;
        public static int registration_status_registered = 0x7f100155;
        public static int registration_status_unregistered = 0x7f100156;

        public static int btn_connect = 0x7f10007d;
        public static int btn_disconnect = 0x7f10007e;
        public static int btn_logout = 0x7f100082;

        public static int language_label = 0x7f1000cb;
        public static int language_chinese = 0x7f1000c9;
        public static int language_english = 0x7f1000ca;

        public static int label_official_website = 0x7f1000c4;
        public static int label_app_version_format = 0x7f1000bf;

        public static int url_official_website = 0x7f10019a;
        public static int url_terms = 0x7f10019c;
        public static int url_privacy = 0x7f10019b;

        public static int notification_channel_name = 0x7f10013a;
        public static int notification_channel_desc = 0x7f100139;
        public static int notification_status_channel_name = 0x7f10013c;
        public static int notification_status_channel_desc = 0x7f10013b;
        public static int notification_title = 0x7f100140;
        public static int notification_text_connected = 0x7f10013d;
        public static int notification_text_connecting = 0x7f10013e;
        public static int notification_action_stop = 0x7f100138;
        public static int notification_text_reconnecting = 0x7f10013f;

        public static int adb_action_enable_developer_title = 0x7f100020;
        public static int adb_action_enable_developer_desc = 0x7f10001b;
        public static int adb_action_enable_usb_title = 0x7f10002f;
        public static int adb_action_enable_usb_desc = 0x7f10002a;
        public static int adb_action_enable_wireless_title = 0x7f100037;
        public static int adb_action_enable_wireless_desc = 0x7f100030;
        public static int adb_action_fix_port_title = 0x7f100041;
        public static int adb_action_fix_port_desc = 0x7f10003a;
        public static int adb_action_enable_port_title = 0x7f100029;
        public static int adb_action_enable_port_desc = 0x7f100022;
        public static int adb_alternative_title = 0x7f100042;
        public static int adb_action_enable_port_alt_1 = 0x7f100021;
        public static int adb_action_fix_port_alt_1 = 0x7f100038;
        public static int adb_action_fix_port_alt_2 = 0x7f100039;
        public static int adb_action_enable_usb_step_1 = 0x7f10002b;
        public static int adb_action_enable_usb_step_2 = 0x7f10002c;
        public static int adb_action_enable_usb_step_3 = 0x7f10002d;
        public static int adb_action_enable_usb_step_4 = 0x7f10002e;
        public static int adb_action_enable_wireless_step_1 = 0x7f100031;
        public static int adb_action_enable_wireless_step_2 = 0x7f100032;
        public static int adb_action_enable_wireless_step_3 = 0x7f100033;
        public static int adb_action_enable_wireless_step_4 = 0x7f100034;
        public static int adb_action_enable_wireless_step_5 = 0x7f100035;
        public static int adb_action_enable_wireless_step_6 = 0x7f100036;
        public static int toast_connecting = 0x7f100181;
        public static int toast_connected = 0x7f100180;
        public static int toast_disconnected = 0x7f100183;
        public static int toast_connection_failed = 0x7f100182;
        public static int notification_action_cancel_pairing = 0x7f100136;
        public static int notification_action_input_pair_code = 0x7f100137;
        public static int notification_wireless_pair_waiting = 0x7f10014a;
        public static int notification_wireless_pair_starting = 0x7f100147;
        public static int notification_wireless_pair_code_hint = 0x7f100142;
        public static int notification_wireless_pair_success = 0x7f100148;
        public static int notification_wireless_pair_failed_format = 0x7f100143;
        public static int notification_wireless_pair_cancelled = 0x7f100141;
        public static int notification_wireless_pair_timeout = 0x7f100149;
        public static int notification_wireless_pair_ready = 0x7f100146;
        public static int notification_wireless_pair_invalid_code = 0x7f100144;
        public static int notification_wireless_pair_no_endpoint = 0x7f100145;
        public static int adb_action_enable_port_step_1 = 0x7f100023;
        public static int adb_action_enable_port_step_2 = 0x7f100024;
        public static int adb_action_enable_port_step_3 = 0x7f100025;
        public static int adb_action_enable_port_step_4 = 0x7f100026;
        public static int adb_action_enable_port_step_5 = 0x7f100027;
        public static int adb_action_enable_port_step_6 = 0x7f100028;
        public static int adb_action_fix_port_step_1 = 0x7f10003b;
        public static int adb_action_fix_port_step_2 = 0x7f10003c;
        public static int adb_action_fix_port_step_3 = 0x7f10003d;
        public static int adb_action_fix_port_step_4 = 0x7f10003e;
        public static int adb_action_fix_port_step_5 = 0x7f10003f;
        public static int adb_action_fix_port_step_6 = 0x7f100040;
        public static int adb_action_enable_developer_step_1 = 0x7f10001c;
        public static int adb_action_enable_developer_step_2 = 0x7f10001d;
        public static int adb_action_enable_developer_step_3 = 0x7f10001e;
        public static int adb_action_enable_developer_step_4 = 0x7f10001f;
        public static int adb_status_prompt = 0x7f10005e;

        public static int adb_error_timeout = 0x7f10004c;
        public static int adb_error_enable_debugging = 0x7f100046;
        public static int adb_error_not_found = 0x7f100048;
        public static int adb_error_connection_failed_format = 0x7f100045;

        public static int label_phone = 0x7f1000c5;
        public static int label_registration_status = 0x7f1000c6;
        public static int label_device_id = 0x7f1000c0;
        public static int label_device_model = 0x7f1000c1;
        public static int label_android_version = 0x7f1000be;
        public static int label_adb_port = 0x7f1000bd;
        public static int label_tunnel_port = 0x7f1000c7;
        public static int label_duration = 0x7f1000c3;
        public static int label_unknown = 0x7f1000c8;

        public static int section_account_device = 0x7f10015b;
        public static int section_adb_channel = 0x7f10015c;

        public static int btn_test = 0x7f10008a;
        public static int btn_retry = 0x7f100087;

        public static int btn_wireless_pair_wait_tunnel = 0x7f10008c;
        public static int adb_wireless_pair_title = 0x7f100072;
        public static int adb_wireless_pair_message = 0x7f10006f;
        public static int adb_wireless_pair_auto_message = 0x7f100066;
        public static int adb_wireless_pair_manual_title = 0x7f10006e;
        public static int adb_wireless_pair_code = 0x7f100067;
        public static int adb_wireless_pair_pair_address = 0x7f100071;
        public static int adb_wireless_pair_connect_address = 0x7f100068;
        public static int adb_wireless_pair_discovering = 0x7f100069;
        public static int adb_wireless_pair_auto_hint = 0x7f100065;
        public static int adb_wireless_pair_invalid_code = 0x7f10006c;
        public static int adb_wireless_pair_invalid_address = 0x7f10006b;
        public static int adb_wireless_pair_manual_fallback = 0x7f10006d;
        public static int adb_wireless_pair_discovery_failed = 0x7f10006a;
        public static int toast_wireless_pairing_starting = 0x7f100196;
        public static int toast_wireless_pairing_success = 0x7f100197;
        public static int toast_wireless_pairing_failed_format = 0x7f100194;
        public static int toast_wireless_pairing_connecting_tunnel = 0x7f100193;
        public static int toast_wireless_pairing_notification_ready = 0x7f100195;

        public static int adb_status_not_detected = 0x7f10005d;
        public static int adb_status_enabled = 0x7f100059;
        public static int adb_status_disabled = 0x7f100058;
        public static int adb_status_available_format = 0x7f100056;
        public static int adb_status_testing = 0x7f100062;

        public static int label_device_name = 0x7f1000c2;
        public static int status_adb_not_ready = 0x7f100161;
        public static int status_adb_connection_failed_format = 0x7f10015f;
        public static int status_adb_forwarding = 0x7f100160;
        public static int status_remote_not_ready = 0x7f100172;
        public static int status_remote_unavailable = 0x7f100177;
        public static int status_remote_check_failed = 0x7f100171;
        public static int status_wait_remote_client = 0x7f10017b;
        public static int status_remote_ready = 0x7f100173;
        public static int status_connecting_detail = 0x7f100166;
        public static int status_disconnected_detail = 0x7f10016b;
        public static int status_connection_failed = 0x7f100167;
        public static int status_device_not_registered = 0x7f100169;

        public static int dialog_close = 0x7f10009f;
        public static int toast_adb_ready = 0x7f10017c;
        public static int toast_connect_tunnel_first = 0x7f10017f;

        public static int status_label_tunnel = 0x7f10016e;
        public static int status_label_remote = 0x7f10016d;
        public static int adb_ready_indicator = 0x7f100055;
        public static int dialog_manual_input = 0x7f1000a8;
        public static int dialog_open_wireless_settings = 0x7f1000ac;
        public static int toast_open_settings_failed = 0x7f10018b;
        public static int toast_notification_permission_required = 0x7f10018a;

        public static int menu_about = 0x7f1000f6;
        public static int menu_logout = 0x7f1000f7;

        public static int dialog_confirm = 0x7f1000a0;
        public static int dialog_done = 0x7f1000a4;
        public static int dialog_open_settings = 0x7f1000ab;
        public static int dialog_view_setup_guide = 0x7f1000af;

        public static int device_info = 0x7f10009b;
        public static int adb_steps_title = 0x7f100064;

        public static int status_remote_start_failed_format = 0x7f100175;
        public static int status_remote_start_timeout = 0x7f100176;
        public static int status_remote_start_auth_required = 0x7f100174;
        public static int status_starting_remote = 0x7f100179;
        public static int status_reporting_disconnect = 0x7f100178;

        public static int toast_invalid_phone = 0x7f100187;
        public static int toast_enter_account = 0x7f100184;
        public static int toast_enter_password = 0x7f100186;
        public static int toast_password_rule = 0x7f10018d;
        public static int toast_login_success = 0x7f100189;
        public static int toast_login_failed_format = 0x7f100188;
        public static int toast_enter_code = 0x7f100185;
        public static int toast_agree_terms = 0x7f10017d;
        public static int toast_register_failed_format = 0x7f10018f;
        public static int toast_register_success = 0x7f100191;
        public static int toast_register_auto_login_failed = 0x7f10018e;
        public static int toast_code_sent = 0x7f10017e;
        public static int toast_send_failed_format = 0x7f100192;

        public static int adb_status_description_title = 0x7f100057;

        public static int adb_error_unreachable = 0x7f10004e;
        public static int adb_error_port_not_open = 0x7f100049;
        public static int adb_error_run_tcpip = 0x7f10004b;
        public static int adb_error_wireless_active = 0x7f10004f;
        public static int adb_error_enable_developer = 0x7f100047;
        public static int adb_error_recommend_wireless = 0x7f10004a;
        public static int adb_error_toggle_wireless = 0x7f10004d;

        public static int adb_status_need_diagnosis_format = 0x7f10005c;

        public static int adb_label_developer_mode = 0x7f100050;
        public static int adb_label_usb_debugging_short = 0x7f100053;
        public static int adb_label_wireless_debugging = 0x7f100054;
        public static int adb_label_local_port = 0x7f100051;
        public static int adb_status_standby = 0x7f100061;
        public static int adb_status_wireless_pair_available = 0x7f100063;

        public static int dialog_refresh_status = 0x7f1000ae;
        public static int dialog_next_setup_guide = 0x7f1000a9;
        public static int dialog_next_wireless_pair = 0x7f1000aa;

        public static int adb_status_ready = 0x7f10005f;

        public static int dialog_connect_anyway = 0x7f1000a1;

        public static int adb_label_usb_debugging = 0x7f100052;

        public static int adb_status_remote_ready = 0x7f100060;

        public static int adb_background_detecting = 0x7f100043;
        public static int adb_dialog_title = 0x7f100044;
        public static int adb_status_failed = 0x7f10005a;
        public static int adb_status_forwarding = 0x7f10005b;
        public static int adb_wireless_pair_notification_message = 0x7f100070;
        public static int btn_wait_remote_start = 0x7f10008b;
        public static int dialog_battery_optimization_message = 0x7f10009c;
        public static int dialog_battery_optimization_title = 0x7f10009d;
        public static int dialog_cancel = 0x7f10009e;
        public static int dialog_disconnect_message = 0x7f1000a2;
        public static int dialog_disconnect_title = 0x7f1000a3;
        public static int dialog_logout_connected_message = 0x7f1000a5;
        public static int dialog_logout_message = 0x7f1000a6;
        public static int dialog_logout_title = 0x7f1000a7;
        public static int dialog_refresh = 0x7f1000ad;
        public static int dialog_wireless_pair_start = 0x7f1000b0;
        public static int status_auth_failed_format = 0x7f100162;
        public static int status_connection_failed_network = 0x7f100168;
        public static int status_reconnecting = 0x7f10016f;
        public static int status_reconnecting_format = 0x7f100170;
        public static int status_tunnel_watchdog_reconnecting = 0x7f10017a;
        public static int toast_open_website_failed = 0x7f10018c;
        public static int toast_register_first = 0x7f100190;
        public static int toast_wireless_pairing_tunnel_failed = 0x7f100198;
        public static int url_my_devices = 0x7f100199;

        private string() {
        }
    }

    public static final class layout {
        public static int activity_login = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
        public static int activity_register = 0x7f0b001e;
        public static int item_status_check = 0x7f0b0033;
        public static int item_action_guide = 0x7f0b0032;
        public static int dialog_adb_status = 0x7f0b002f;

        private layout() {
        }
    }

    public static final class drawable {
        public static int bg_steps_panel = 0x7f070081;
        public static int indicator_connected = 0x7f0700a4;
        public static int indicator_connecting = 0x7f0700a5;

        public static int indicator_disconnected = 0x7f0700a6;
        public static int indicator_error = 0x7f0700a7;

        public static int bg_status_disconnected = 0x7f07007f;
        public static int bg_status_error = 0x7f070080;

        public static int bg_segmented_control = 0x7f07007b;
        public static int bg_segmented_option = 0x7f07007c;

        public static int bg_logo_container = 0x7f07007a;

        public static int bg_bottom_bar = 0x7f070079;
        public static int ic_tunnel = 0x7f0700a3;
        public static int ic_stop = 0x7f0700a2;

        public static int bg_status_connecting = 0x7f07007e;

        public static int bg_status_connected = 0x7f07007d;
        public static int ic_launcher_foreground = 0x7f070099;

        private drawable() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f130000;

        private xml() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;

        private mipmap() {
        }
    }

    public static final class menu {
        public static int menu_main = 0x7f0d0000;

        private menu() {
        }
    }

    public static final class id {
        public static int etAccount = 0x7f0800c4;
        public static int etPassword = 0x7f0800c6;
        public static int etRegisterPhone = 0x7f0800c9;
        public static int etRegisterPassword = 0x7f0800c8;
        public static int etCode = 0x7f0800c5;
        public static int etRegisterCode = 0x7f0800c7;
        public static int tilAccount = 0x7f0801ee;
        public static int tilPassword = 0x7f0801f0;
        public static int tilRegisterPhone = 0x7f0801f2;
        public static int tilRegisterPassword = 0x7f0801f1;
        public static int btnRegister = 0x7f08006c;
        public static int btnLogin = 0x7f080069;
        public static int cbAgreement = 0x7f080076;
        public static int rbCodeLogin = 0x7f080180;
        public static int rbPasswordLogin = 0x7f080181;
        public static int layoutCodeLogin = 0x7f080100;
        public static int layoutRegisterCode = 0x7f080101;
        public static int tvAgreementText = 0x7f08020a;
        public static int btnSendCode = 0x7f08006e;
        public static int btnSendRegisterCode = 0x7f08006f;
        public static int btnRegisterAccount = 0x7f08006d;
        public static int rgLoginMode = 0x7f080187;
        public static int tvTunnelStatus = 0x7f080213;
        public static int ivStatusIcon = 0x7f0800fb;
        public static int tunnelStatusIndicator = 0x7f080205;
        public static int tunnelStatusBadge = 0x7f080204;
        public static int remoteStatusIndicator = 0x7f080184;
        public static int remoteStatusBadge = 0x7f080183;
        public static int tvStatusTitle = 0x7f080212;
        public static int tvStatusDetail = 0x7f080211;
        public static int containerActions = 0x7f08008d;

        public static int btnCheckAdb = 0x7f080065;
        public static int statusRows = 0x7f0801c7;
        public static int statusUsb = 0x7f0801c9;

        public static int statusWireless = 0x7f0801ca;
        public static int statusTcp = 0x7f0801c8;
        public static int statusDeveloper = 0x7f0801c6;
        public static int progressBar = 0x7f08017b;
        public static int tvAdbStatus = 0x7f080209;
        public static int actLanguage = 0x7f080030;
        public static int tilLanguage = 0x7f0801ef;
        public static int tvOfficialWebsite = 0x7f08020c;
        public static int tvPhone = 0x7f08020d;
        public static int tvRegistrationStatus = 0x7f08020f;
        public static int tvActionTitle = 0x7f080208;

        public static int tvAppVersion = 0x7f08020b;

        public static int tvActionSteps = 0x7f080207;
        public static int tvActionDescription = 0x7f080206;
        public static int btnConnect = 0x7f080066;
        public static int btnOpenSettings = 0x7f08006b;
        public static int btnWirelessPair = 0x7f080070;
        public static int btnGoRegister = 0x7f080068;
        public static int btnGoLogin = 0x7f080067;
        public static int btnLogout = 0x7f08006a;
        public static int tvRemoteStatus = 0x7f080210;
        public static int tvReady = 0x7f08020e;

        public static int toolbar = 0x7f0801f8;

        public static int action_about = 0x7f080034;
        public static int action_logout = 0x7f080040;

        private id() {
        }
    }

    public static final class style {
        public static int Theme_TunnelClient = 0x7f110271;
        public static int Theme_TunnelClient_Splash = 0x7f110272;
        public static int Widget_Tunnel_Button_Outlined = 0x7f11045e;
        public static int Widget_Tunnel_Button_Primary = 0x7f11045f;
        public static int Widget_Tunnel_Button_Text = 0x7f110460;
        public static int Widget_Tunnel_TextInput = 0x7f110461;

        private style() {
        }
    }
}
