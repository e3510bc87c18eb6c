package com.brivetor.encoderapp;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int background = 0x7f05001d;
        public static int btn_text_color = 0x7f050029;
        public static int colorAccent = 0x7f050032;
        public static int colorHlsTag = 0x7f050033;
        public static int colorPrimary = 0x7f050034;
        public static int colorPrimaryDark = 0x7f050035;
        public static int colorUdpTag = 0x7f050036;
        public static int white = 0x7f05030b;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_btn_blue = 0x7f070079;
        public static int bg_btn_focus = 0x7f07007a;
        public static int bg_btn_gray = 0x7f07007b;
        public static int bg_btn_gray_focus = 0x7f07007c;
        public static int bg_btn_green_focus = 0x7f07007d;
        public static int bg_btn_orange = 0x7f07007e;
        public static int bg_btn_pick_file = 0x7f07007f;
        public static int bg_card_dark = 0x7f070080;
        public static int bg_channel_item = 0x7f070081;
        public static int bg_edittext = 0x7f070082;
        public static int bg_edittext_dark = 0x7f070083;
        public static int bg_edittext_focus = 0x7f070084;
        public static int bg_flag_selector = 0x7f070085;
        public static int bg_lang_btn_active = 0x7f070086;
        public static int bg_lang_btn_focus = 0x7f070087;
        public static int bg_lang_btn_normal = 0x7f070088;
        public static int bg_link_focus = 0x7f070089;
        public static int bg_scrollview_focus = 0x7f07008a;
        public static int bg_settings_btn = 0x7f07008b;
        public static int bg_side_channel_item = 0x7f07008c;
        public static int bg_tab_normal = 0x7f07008d;
        public static int bg_tab_selected = 0x7f07008e;
        public static int bg_tag_hls = 0x7f07008f;
        public static int bg_tag_udp = 0x7f070090;
        public static int bg_terms_card = 0x7f070091;
        public static int btn_text_selector = 0x7f07009a;
        public static int fg_favorite_badge = 0x7f0700a0;
        public static int ic_favorite_star = 0x7f0700aa;
        public static int ic_launcher_background = 0x7f0700ac;
        public static int ic_launcher_foreground = 0x7f0700ad;
        public static int ic_search = 0x7f0700b5;
        public static int ic_settings_gear = 0x7f0700b7;
        public static int tv_banner = 0x7f070103;
    }

    public static final class id {
        private id() {}
        public static int action_license_status = 0x7f08003c;
        public static int bottomBar = 0x7f080059;
        public static int btnAccept = 0x7f08005b;
        public static int btnActivate = 0x7f08005c;
        public static int btnCategoryLeft = 0x7f08005d;
        public static int btnCategoryRight = 0x7f08005e;
        public static int btnConnectHls = 0x7f08005f;
        public static int btnConnectPlaylist = 0x7f080060;
        public static int btnConnectUdp = 0x7f080061;
        public static int btnHaveKey = 0x7f080062;
        public static int btnHaveKeyFromPending = 0x7f080063;
        public static int btnLangEn = 0x7f080064;
        public static int btnLangKm = 0x7f080065;
        public static int btnLangLo = 0x7f080066;
        public static int btnLangMs = 0x7f080067;
        public static int btnLangMy = 0x7f080068;
        public static int btnLangTh = 0x7f080069;
        public static int btnLangZh = 0x7f08006a;
        public static int btnPickPlaylistFile = 0x7f08006b;
        public static int btnPlayPause = 0x7f08006c;
        public static int btnRefreshPending = 0x7f08006d;
        public static int btnRegister = 0x7f08006e;
        public static int btnReject = 0x7f08006f;
        public static int btnSearch = 0x7f080070;
        public static int btnSearchClose = 0x7f080071;
        public static int btnSettings = 0x7f080072;
        public static int btnSubmitRegister = 0x7f080073;
        public static int btnTouchBack = 0x7f080074;
        public static int btnTouchChannelDown = 0x7f080075;
        public static int btnTouchChannelUp = 0x7f080076;
        public static int categoryScroll = 0x7f08007a;
        public static int epgBar = 0x7f0800be;
        public static int etEmail = 0x7f0800bf;
        public static int etFullName = 0x7f0800c0;
        public static int etIp = 0x7f0800c1;
        public static int etIp2 = 0x7f0800c2;
        public static int etIp3 = 0x7f0800c3;
        public static int etLicenseKey = 0x7f0800c4;
        public static int etNote = 0x7f0800c5;
        public static int etPhone = 0x7f0800c6;
        public static int etPlaylistUrl = 0x7f0800c7;
        public static int etSearch = 0x7f0800c8;
        public static int ivChannelIcon = 0x7f0800f6;
        public static int ivSideLogo = 0x7f0800f7;
        public static int langBar = 0x7f0800fb;
        public static int layoutLicense = 0x7f0800fd;
        public static int layoutPending = 0x7f0800fe;
        public static int layoutRegister = 0x7f0800ff;
        public static int layoutStart = 0x7f080100;
        public static int llCategoryTabs = 0x7f080109;
        public static int progressBar = 0x7f080177;
        public static int progressBarLicense = 0x7f080178;
        public static int progressBarPlayer = 0x7f080179;
        public static int recyclerChannels = 0x7f08017f;
        public static int rvSideChannels = 0x7f08018b;
        public static int searchBar = 0x7f080196;
        public static int seekBarPlayer = 0x7f0801a1;
        public static int sidePanel = 0x7f0801a9;
        public static int svTerms = 0x7f0801cb;
        public static int topBar = 0x7f0801f2;
        public static int touchControlsRight = 0x7f0801f4;
        public static int tvBackToStart = 0x7f0801fe;
        public static int tvChannelInput = 0x7f0801ff;
        public static int tvChannelName = 0x7f080200;
        public static int tvCurrentTime = 0x7f080201;
        public static int tvDuration = 0x7f080202;
        public static int tvEpgChannelName = 0x7f080203;
        public static int tvEpgChannelNum = 0x7f080204;
        public static int tvEpgClock = 0x7f080205;
        public static int tvEpgDate = 0x7f080206;
        public static int tvEpgProgramName = 0x7f080207;
        public static int tvEpgTime = 0x7f080208;
        public static int tvFavEmpty = 0x7f080209;
        public static int tvHaveKeyLink = 0x7f08020a;
        public static int tvHeaderLicense = 0x7f08020b;
        public static int tvHeaderStatus = 0x7f08020c;
        public static int tvPlayerChannelName = 0x7f08020d;
        public static int tvPlayerStatus = 0x7f08020e;
        public static int tvScrollHint = 0x7f08020f;
        public static int tvSearchCount = 0x7f080210;
        public static int tvSideFav = 0x7f080211;
        public static int tvSideHeader = 0x7f080212;
        public static int tvSideName = 0x7f080213;
        public static int tvSideNum = 0x7f080214;
        public static int tvStatus = 0x7f080215;
        public static int tvTermsBody = 0x7f080216;
        public static int tvTermsTitle = 0x7f080217;
        public static int tvTrialDays = 0x7f080218;
        public static int videoLayout = 0x7f08021e;
    }

    public static final class layout {
        private layout() {}
        public static int activity_channel_list = 0x7f0b001c;
        public static int activity_connection = 0x7f0b001d;
        public static int activity_connection_tv = 0x7f0b001e;
        public static int activity_license = 0x7f0b001f;
        public static int activity_license_tv = 0x7f0b0020;
        public static int activity_main = 0x7f0b0021;
        public static int activity_main_tv = 0x7f0b0022;
        public static int activity_player = 0x7f0b0023;
        public static int item_channel = 0x7f0b0036;
        public static int item_channel_side = 0x7f0b0037;
    }

    public static final class menu {
        private menu() {}
        public static int menu_channel_list = 0x7f0d0000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
    }

    public static final class raw {
        private raw() {}
        public static int splash = 0x7f100000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f11001c;
        public static int btn_activate = 0x7f110024;
        public static int btn_back = 0x7f110025;
        public static int btn_cancel = 0x7f110026;
        public static int btn_check_status = 0x7f110027;
        public static int btn_choose_file = 0x7f110028;
        public static int btn_connect = 0x7f110029;
        public static int btn_connect_hls = 0x7f11002a;
        public static int btn_connect_m3u = 0x7f11002b;
        public static int btn_connect_udp = 0x7f11002c;
        public static int btn_got_key = 0x7f11002d;
        public static int btn_have_license = 0x7f11002e;
        public static int btn_hls = 0x7f11002f;
        public static int btn_ok = 0x7f110030;
        public static int btn_register = 0x7f110031;
        public static int btn_save_reload = 0x7f110032;
        public static int btn_submit = 0x7f110033;
        public static int btn_udp = 0x7f110034;
        public static int channel_list = 0x7f11003e;
        public static int channel_number = 0x7f11003f;
        public static int checking = 0x7f110043;
        public static int connect_error = 0x7f110045;
        public static int connect_error_msg = 0x7f110046;
        public static int connect_failed = 0x7f110047;
        public static int connection_error_message = 0x7f110048;
        public static int connection_error_title = 0x7f110049;
        public static int err_generic = 0x7f11004a;
        public static int err_ip_invalid = 0x7f11004b;
        public static int err_ip_required = 0x7f11004c;
        public static int err_key_format = 0x7f11004d;
        public static int err_key_required = 0x7f11004e;
        public static int err_name_required = 0x7f11004f;
        public static int err_phone_required = 0x7f110050;
        public static int err_server_connect = 0x7f110051;
        public static int err_server_connect2 = 0x7f110052;
        public static int err_url_http = 0x7f110053;
        public static int err_url_required = 0x7f110054;
        public static int fav_added = 0x7f11005a;
        public static int fav_empty = 0x7f11005b;
        public static int fav_removed = 0x7f11005c;
        public static int hint_email = 0x7f11005e;
        public static int hint_encoder1 = 0x7f11005f;
        public static int hint_encoder2 = 0x7f110060;
        public static int hint_encoder3 = 0x7f110061;
        public static int hint_fullname = 0x7f110062;
        public static int hint_note = 0x7f110063;
        public static int hint_phone = 0x7f110064;
        public static int label_ip_encoder = 0x7f110067;
        public static int label_ip_encoder2 = 0x7f110068;
        public static int label_playlist_m3u = 0x7f110069;
        public static int label_playlist_url = 0x7f11006a;
        public static int label_url = 0x7f11006b;
        public static int license_expire = 0x7f11006c;
        public static int link_have_key = 0x7f11006d;
        public static int load_success = 0x7f11006e;
        public static int loading_channels = 0x7f11006f;
        public static int loading_encoders = 0x7f110070;
        public static int loading_encoders_count = 0x7f110071;
        public static int loading_playlist = 0x7f110072;
        public static int mode_original = 0x7f110099;
        public static int mode_stretch = 0x7f11009a;
        public static int msg_pending = 0x7f11009b;
        public static int no_channels = 0x7f1100da;
        public static int no_channels_check = 0x7f1100db;
        public static int no_channels_encoder = 0x7f1100dc;
        public static int picker_invalid = 0x7f1100e2;
        public static int picker_no_file_manager = 0x7f1100e3;
        public static int picker_not_found = 0x7f1100e4;
        public static int picker_open_file_manager = 0x7f1100e5;
        public static int picker_permission_denied = 0x7f1100e6;
        public static int picker_read_failed = 0x7f1100e7;
        public static int picker_scanning = 0x7f1100e8;
        public static int picker_selected = 0x7f1100e9;
        public static int picker_title = 0x7f1100ea;
        public static int picker_too_large = 0x7f1100eb;
        public static int player_cannot_play = 0x7f1100ec;
        public static int player_connecting = 0x7f1100ed;
        public static int player_error = 0x7f1100ee;
        public static int player_no_channel = 0x7f1100ef;
        public static int quality_excellent = 0x7f1100f0;
        public static int quality_fair = 0x7f1100f1;
        public static int quality_good = 0x7f1100f2;
        public static int quality_slow = 0x7f1100f3;
        public static int search_close = 0x7f1100f4;
        public static int search_count = 0x7f1100f5;
        public static int search_hint = 0x7f1100f6;
        public static int search_no_result = 0x7f1100f8;
        public static int side_panel_all_channels = 0x7f1100fc;
        public static int status_connected = 0x7f110100;
        public static int status_connected_partial = 0x7f110101;
        public static int status_connecting = 0x7f110102;
        public static int status_failed = 0x7f110103;
        public static int status_local_file = 0x7f110104;
        public static int tab_all = 0x7f110105;
        public static int tab_favorites = 0x7f110106;
        public static int tab_general = 0x7f110107;
        public static int terms_accept = 0x7f110108;
        public static int terms_body = 0x7f110109;
        public static int terms_reject = 0x7f11010a;
        public static int terms_title = 0x7f11010b;
        public static int title_channels_encoders = 0x7f11010c;
        public static int title_channels_ip = 0x7f11010d;
        public static int title_license_key = 0x7f11010e;
        public static int title_pending = 0x7f11010f;
        public static int title_playlist = 0x7f110110;
        public static int title_register = 0x7f110111;
        public static int title_settings = 0x7f110112;
        public static int trial_7days = 0x7f110113;
        public static int trial_days_left = 0x7f110114;
        public static int trial_expired = 0x7f110115;
        public static int trial_expired_label = 0x7f110116;
        public static int udp_channel_number = 0x7f110117;
        public static int unknown_channel = 0x7f110118;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f140000;
    }
}
