package com.ixmeno.wifil;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int black = 2131034167;
        public static final int map_header_bg_color = 2131034229;
        public static final int map_popup_bg2_color = 2131034230;
        public static final int map_popup_bg_color = 2131034231;
        public static final int purple_200 = 2131034315;
        public static final int purple_500 = 2131034316;
        public static final int purple_700 = 2131034317;
        public static final int teal_200 = 2131034331;
        public static final int teal_700 = 2131034332;
        public static final int text_bubble_netcount = 2131034333;
        public static final int text_bubble_title = 2131034334;
        public static final int white = 2131034354;

        private color() {
        }
    }

    public static final class dimen {
        public static final int map_info_padding = 2131099815;
        public static final int map_info_pic_height = 2131099816;
        public static final int map_info_text_big_size = 2131099817;
        public static final int map_info_text_size = 2131099818;
        public static final int map_info_win_height = 2131099819;
        public static final int map_info_win_margin = 2131099820;
        public static final int map_info_win_width = 2131099821;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int chooseicon_airport = 2131165476;
        public static final int chooseicon_bar = 2131165477;
        public static final int chooseicon_cafe = 2131165478;
        public static final int chooseicon_club = 2131165479;
        public static final int chooseicon_fitness = 2131165480;
        public static final int chooseicon_gasstation = 2131165481;
        public static final int chooseicon_home = 2131165482;
        public static final int chooseicon_hotel = 2131165483;
        public static final int chooseicon_library = 2131165484;
        public static final int chooseicon_movie = 2131165485;
        public static final int chooseicon_museum = 2131165486;
        public static final int chooseicon_office = 2131165487;
        public static final int chooseicon_park = 2131165488;
        public static final int chooseicon_post = 2131165489;
        public static final int chooseicon_railway = 2131165490;
        public static final int chooseicon_salon = 2131165491;
        public static final int chooseicon_school = 2131165492;
        public static final int chooseicon_shop = 2131165493;
        public static final int chooseicon_unknow = 2131165494;
        public static final int icon = 2131165557;
        public static final int icon_image = 2131165558;
        public static final int net_pin_gray = 2131165718;
        public static final int net_pin_gray_h = 2131165719;
        public static final int net_pin_green = 2131165720;
        public static final int net_pin_green_h = 2131165721;
        public static final int net_pin_level_0 = 2131165722;
        public static final int net_pin_level_1 = 2131165723;
        public static final int net_pin_level_2 = 2131165724;
        public static final int net_pin_level_3 = 2131165725;
        public static final int net_pin_orange = 2131165726;
        public static final int net_pin_orange_h = 2131165727;
        public static final int pin_gray_pr = 2131165747;
        public static final int pin_green_pr = 2131165748;
        public static final int pin_orange_pr = 2131165749;
        public static final int poi_airport = 2131165750;
        public static final int poi_bank = 2131165751;
        public static final int poi_bar = 2131165752;
        public static final int poi_business = 2131165753;
        public static final int poi_business2 = 2131165754;
        public static final int poi_concert = 2131165755;
        public static final int poi_concert2 = 2131165756;
        public static final int poi_fitness = 2131165757;
        public static final int poi_food = 2131165758;
        public static final int poi_health = 2131165759;
        public static final int poi_home = 2131165760;
        public static final int poi_hotel = 2131165761;
        public static final int poi_library = 2131165762;
        public static final int poi_movie = 2131165763;
        public static final int poi_movie2 = 2131165764;
        public static final int poi_museum = 2131165765;
        public static final int poi_park = 2131165766;
        public static final int poi_parking = 2131165767;
        public static final int poi_post = 2131165768;
        public static final int poi_railway = 2131165769;
        public static final int poi_salon = 2131165770;
        public static final int poi_school = 2131165771;
        public static final int poi_shop = 2131165772;
        public static final int poi_unknown = 2131165773;

        private drawable() {
        }
    }

    public static final class id {
        public static final int im_net_level = 2131231060;
        public static final int loader = 2131231307;
        public static final int map = 2131231308;
        public static final int privacy_policy = 2131231539;
        public static final int root = 2131231553;
        public static final int tv_net_id_name = 2131231647;
        public static final int tv_net_password = 2131231648;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_maps = 2131427356;
        public static final int map_info_view = 2131427545;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_round = 2131558401;
        public static final int icon_dropdownarrow = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int address_not_found = 2131689503;
        public static final int app_name = 2131689505;
        public static final int apply = 2131689517;
        public static final int bubbles_newnetwork = 2131689575;
        public static final int bubbles_newreview = 2131689576;
        public static final int bubbles_newspeedtest = 2131689577;
        public static final int dates_days_ago = 2131689653;
        public static final int dates_days_in = 2131689654;
        public static final int dates_hours_ago = 2131689655;
        public static final int dates_hours_in = 2131689656;
        public static final int dates_minutes_ago = 2131689657;
        public static final int dates_minutes_in = 2131689658;
        public static final int dates_months_ago = 2131689659;
        public static final int dates_months_in = 2131689660;
        public static final int dates_years_ago = 2131689661;
        public static final int dates_years_in = 2131689662;
        public static final int dialog_select_image = 2131689667;
        public static final int disclaimer_header = 2131689668;
        public static final int disclaimer_header_lite = 2131689669;
        public static final int disclaimer_ok = 2131689670;
        public static final int disclaimer_ok_shot = 2131689671;
        public static final int disclaimer_text_lite = 2131689672;
        public static final int filesize = 2131689705;
        public static final int filter_menu_title = 2131689706;
        public static final int home_navigation_drawer_close = 2131689766;
        public static final int home_navigation_drawer_open = 2131689767;
        public static final int image_description = 2131689779;
        public static final int llt_noads_descr = 2131689782;
        public static final int llt_noads_title = 2131689783;
        public static final int llt_premium_descr = 2131689784;
        public static final int llt_premium_title = 2131689785;
        public static final int location_agreement_text = 2131689786;
        public static final int location_agreement_title = 2131689787;
        public static final int loyalty_noads_description = 2131689788;
        public static final int loyalty_notif_content = 2131689789;
        public static final int loyalty_notif_tada_content = 2131689790;
        public static final int loyalty_notif_tada_title = 2131689791;
        public static final int loyalty_notif_title = 2131689792;
        public static final int loyalty_purchase_now_ask = 2131689793;
        public static final int loyalty_purchase_now_button = 2131689794;
        public static final int loyalty_title_change = 2131689795;
        public static final int loyalty_title_remain = 2131689796;
        public static final int map_menu_point_mode = 2131689804;
        public static final int netsubtype_coffee = 2131689855;
        public static final int netsubtype_paid = 2131689856;
        public static final int netsubtype_shared = 2131689857;
        public static final int netsubtype_trial = 2131689858;
        public static final int nettype_commercial = 2131689859;
        public static final int nettype_opened = 2131689860;
        public static final int nettype_opened_pass = 2131689861;
        public static final int nettype_opened_pass_should_be = 2131689862;
        public static final int nettype_unknown = 2131689863;
        public static final int networks_header = 2131689864;
        public static final int networks_item_connected = 2131689865;
        public static final int networks_item_connecting = 2131689866;
        public static final int networks_not_connected = 2131689867;
        public static final int networks_not_connected_comment = 2131689868;
        public static final int networks_wifi_off = 2131689869;
        public static final int networks_wifi_off_comment = 2131689870;
        public static final int networks_wifi_switch_on = 2131689871;
        public static final int offline_allaroundworld = 2131689875;
        public static final int offline_download_cancel_ask = 2131689876;
        public static final int offline_download_cancel_ask_message = 2131689877;
        public static final int offline_download_progress = 2131689878;
        public static final int offline_download_success = 2131689879;
        public static final int offline_download_summary_region_list = 2131689880;
        public static final int offline_download_title = 2131689881;
        public static final int offline_item_outdated = 2131689882;
        public static final int offline_load_offer = 2131689883;
        public static final int offline_load_regions = 2131689884;
        public static final int offline_loaded_regions = 2131689885;
        public static final int offline_loaded_regions_empty = 2131689886;
        public static final int offline_notify_update = 2131689887;
        public static final int offline_notify_update_fail = 2131689888;
        public static final int offline_notify_update_success = 2131689889;
        public static final int offline_refresh = 2131689890;
        public static final int offline_refresh_offer = 2131689891;
        public static final int offline_refresh_outdated = 2131689892;
        public static final int offline_region_remove_message = 2131689893;
        public static final int offline_region_remove_title = 2131689894;
        public static final int offline_regions_empty = 2131689895;
        public static final int offline_regions_search_empty = 2131689896;
        public static final int offline_search_regions = 2131689897;
        public static final int offline_subscribed = 2131689898;
        public static final int offline_subscription_about = 2131689899;
        public static final int offline_subscription_button = 2131689900;
        public static final int offline_subscription_button_inlist = 2131689901;
        public static final int offline_subscription_button_w_price = 2131689902;
        public static final int offline_subscription_text = 2131689903;
        public static final int offline_subscription_text_at_noads = 2131689904;
        public static final int offline_subscription_title = 2131689905;
        public static final int offline_switch_offer = 2131689906;
        public static final int offline_update_fail = 2131689907;
        public static final int offline_update_fail_cannot_resume = 2131689908;
        public static final int offline_update_fail_copying = 2131689909;
        public static final int offline_update_fail_device_not_found = 2131689910;
        public static final int offline_update_fail_file_already_exists = 2131689911;
        public static final int offline_update_fail_file_error = 2131689912;
        public static final int offline_update_fail_http_data_error = 2131689913;
        public static final int offline_update_fail_insufficient_space = 2131689914;
        public static final int offline_update_fail_too_many_redirects = 2131689915;
        public static final int offline_update_fail_unhandled_http_code = 2131689916;
        public static final int offline_update_fail_unknown = 2131689917;
        public static final int offline_update_paused_queued_for_wifi = 2131689918;
        public static final int offline_update_paused_unknown = 2131689919;
        public static final int offline_update_paused_waiting_for_network = 2131689920;
        public static final int offline_update_paused_waiting_to_retry = 2131689921;
        public static final int offline_update_planned = 2131689922;
        public static final int offline_update_updated = 2131689923;
        public static final int pass_copied = 2131689925;
        public static final int permissions_text_allow = 2131689926;
        public static final int permissions_text_location = 2131689927;
        public static final int point_show_modes_item_all = 2131689928;
        public static final int point_show_modes_item_w_access = 2131689929;
        public static final int point_show_modes_item_w_reviews = 2131689930;
        public static final int purchase_btn_text = 2131689932;
        public static final int purchase_no_adv = 2131689933;
        public static final int purchase_no_adv_already = 2131689934;
        public static final int purchase_no_adv_ok = 2131689935;
        public static final int purchase_no_adv_res_ok = 2131689936;
        public static final int rate_dialog_report_problem = 2131689939;
        public static final int rate_dialog_text_title = 2131689940;
        public static final int recent_connect_title = 2131689941;
        public static final int regions = 2131689942;
        public static final int review_notification_text = 2131689943;
        public static final int review_notification_title = 2131689944;
        public static final int reviews_add_review_btn = 2131689945;
        public static final int reviews_comfortrate = 2131689946;
        public static final int reviews_my_empty_text = 2131689947;
        public static final int reviews_my_review = 2131689948;
        public static final int reviews_my_send = 2131689949;
        public static final int reviews_my_sent_text = 2131689950;
        public static final int reviews_my_sent_title = 2131689951;
        public static final int reviews_my_sign = 2131689952;
        public static final int reviews_my_spotname = 2131689953;
        public static final int reviews_my_spottype = 2131689954;
        public static final int reviews_my_spottype_unknw = 2131689955;
        public static final int reviews_my_text = 2131689956;
        public static final int reviews_no_reviews = 2131689957;
        public static final int reviews_reviews = 2131689958;
        public static final int reviews_show_password = 2131689959;
        public static final int reviews_speedrate = 2131689960;
        public static final int search_hint = 2131689964;
        public static final int section_policy = 2131689966;
        public static final int section_policy_link = 2131689967;
        public static final int section_policy_title = 2131689968;
        public static final int share = 2131689974;
        public static final int show_more = 2131689975;
        public static final int speedtest_cell_traffic_warning_text = 2131689978;
        public static final int speedtest_cell_traffic_warning_title = 2131689979;
        public static final int speedtest_download = 2131689980;
        public static final int speedtest_downloading = 2131689981;
        public static final int speedtest_find_place = 2131689982;
        public static final int speedtest_header = 2131689983;
        public static final int speedtest_high_speed = 2131689984;
        public static final int speedtest_hint = 2131689985;
        public static final int speedtest_low_speed = 2131689986;
        public static final int speedtest_medium_speed = 2131689987;
        public static final int speedtest_no_wifi = 2131689988;
        public static final int speedtest_ping = 2131689989;
        public static final int speedtest_provider = 2131689990;
        public static final int speedtest_repeat_button = 2131689991;
        public static final int speedtest_stopped = 2131689992;
        public static final int speedtest_test_ping = 2131689993;
        public static final int speedtest_upload = 2131689994;
        public static final int speedtest_uploading = 2131689995;
        public static final int spottype_airport = 2131689996;
        public static final int spottype_bank = 2131689997;
        public static final int spottype_bar = 2131689998;
        public static final int spottype_beauty = 2131689999;
        public static final int spottype_cafe = 2131690000;
        public static final int spottype_cinema = 2131690001;
        public static final int spottype_club = 2131690002;
        public static final int spottype_fitness = 2131690003;
        public static final int spottype_global = 2131690004;
        public static final int spottype_home = 2131690005;
        public static final int spottype_hospital = 2131690006;
        public static final int spottype_hotel = 2131690007;
        public static final int spottype_library = 2131690008;
        public static final int spottype_museum = 2131690009;
        public static final int spottype_office = 2131690010;
        public static final int spottype_park = 2131690011;
        public static final int spottype_post = 2131690012;
        public static final int spottype_railway = 2131690013;
        public static final int spottype_shopping = 2131690014;
        public static final int spottype_university = 2131690015;
        public static final int spottype_unknown = 2131690016;
        public static final int title_activity_maps = 2131690036;
        public static final int warning_connecting = 2131690163;
        public static final int warning_map_init_error = 2131690164;
        public static final int warning_network_init_error = 2131690165;
        public static final int warning_no_connect_no_internet = 2131690166;
        public static final int warning_no_connect_server_down = 2131690167;
        public static final int warning_no_connection_to_send_review = 2131690168;
        public static final int warning_no_location_no_service = 2131690169;
        public static final int warning_no_location_waiting = 2131690170;
        public static final int warning_photo_add_error = 2131690171;
        public static final int warning_sd_error = 2131690172;
        public static final int warning_sd_error_title = 2131690173;
        public static final int warning_wait = 2131690174;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_WiFiLiteTrans = 2131755290;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2131886081;
        public static final int data_extraction_rules = 2131886082;

        private xml() {
        }
    }
}
