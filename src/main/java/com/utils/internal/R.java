package com.utils.internal;

public final class R {

    private R() {}

    public static final class string {
        public static final int gdpr_age_not_confirmed = 2131689719;
        public static final int gdpr_buy_app = 2131689720;
        public static final int gdpr_cheap = 2131689721;
        public static final int gdpr_check_country_by_ip = 2131689722;
        public static final int gdpr_dialog_agree = 2131689723;
        public static final int gdpr_dialog_back = 2131689724;
        public static final int gdpr_dialog_close = 2131689725;
        public static final int gdpr_dialog_confirm_age = 2131689726;
        public static final int gdpr_dialog_disagree_buy_app = 2131689727;
        public static final int gdpr_dialog_disagree_info = 2131689728;
        public static final int gdpr_dialog_disagree_no_ads = 2131689729;
        public static final int gdpr_dialog_disagree_no_thanks = 2131689730;
        public static final int gdpr_dialog_question = 2131689731;
        public static final int gdpr_dialog_question_ads_info = 2131689732;
        public static final int gdpr_dialog_text1_part1 = 2131689733;
        public static final int gdpr_dialog_text1_part2 = 2131689734;
        public static final int gdpr_dialog_text2_plural = 2131689735;
        public static final int gdpr_dialog_text2_singular = 2131689736;
        public static final int gdpr_dialog_text3 = 2131689737;
        public static final int gdpr_dialog_text_explicit_non_personalised_info1 = 2131689738;
        public static final int gdpr_dialog_text_info1 = 2131689739;
        public static final int gdpr_dialog_text_info3 = 2131689740;
        public static final int gdpr_dialog_text_info3_privacy_policy_part = 2131689741;
        public static final int gdpr_dialog_title = 2131689742;
        public static final int gdpr_free = 2131689743;
        public static final int gdpr_googles_check_is_eaa_request_url = 2131689744;
        public static final int gdpr_googles_check_json_field_companies = 2131689745;
        public static final int gdpr_googles_check_json_field_company_name = 2131689746;
        public static final int gdpr_googles_check_json_field_is_request_in_eea_or_unknown = 2131689747;
        public static final int gdpr_googles_check_json_field_policy_url = 2131689748;
        public static final int gdpr_last_list_seperator = 2131689749;
        public static final int gdpr_list_seperator = 2131689750;
        public static final int gdpr_preference = 2131689751;
        public static final int gdpr_preference_app_version = 2131689752;
        public static final int gdpr_preference_date = 2131689753;
        public static final int gdpr_preference_file = 2131689754;
        public static final int gdpr_preference_is_in_eea_or_unknown = 2131689755;
        public static final int gdpr_show_me_partners = 2131689756;
        public static final int gdpr_type_ads = 2131689757;
        public static final int gdpr_type_analytics = 2131689758;
        public static final int gdpr_type_authorization = 2131689759;
        public static final int gdpr_type_cloud_database = 2131689760;
        public static final int gdpr_type_crash = 2131689761;
        public static final int gdpr_type_notifications = 2131689762;
        public static final int gdpr_withdraw_consent = 2131689763;

        private string() {}
    }

    public static final class color {
        public static final int Green = 2131034112;

        private color() {}
    }

    public static final class style {
        public static final int GDPR = 2131755175;
        public static final int GDPR_Button = 2131755176;
        public static final int GDPR_Button_BorderLess = 2131755177;
        public static final int GDPR_Button_Colored = 2131755178;
        public static final int gdpr_button_borderless_text = 2131755403;
        public static final int gdpr_button_colored_text = 2131755404;

        private style() {}
    }

    public static final class drawable {
        public static final int gdpr_btn_borderless_material = 2131165514;
        public static final int gdpr_btn_colored_material = 2131165515;

        private drawable() {}
    }

    public static final class id {
        public static final int btAgree = 2131230905;
        public static final int btAgreeNonPersonalised = 2131230906;
        public static final int btBack = 2131230907;
        public static final int btDisagree = 2131230908;
        public static final int btNoConsentAtAll = 2131230909;
        public static final int cbAge = 2131230926;
        public static final int header = 2131231003;
        public static final int llPage0 = 2131231302;
        public static final int llPage1 = 2131231303;
        public static final int llPage2 = 2131231304;
        public static final int llPages = 2131231305;
        public static final int tvNonPersonalisedInfo1 = 2131231637;
        public static final int tvQuestion = 2131231638;
        public static final int tvServiceInfo1 = 2131231639;
        public static final int tvServiceInfo2 = 2131231640;
        public static final int tvServiceInfo3 = 2131231641;
        public static final int tvText1 = 2131231642;
        public static final int tvText2 = 2131231643;
        public static final int tvText3 = 2131231644;

        private id() {}
    }

    public static final class layout {
        public static final int gdpr_dialog_bottom = 2131427527;
        public static final int gdpr_dialogus = 2131427528;

        private layout() {}
    }

    public static final class dimen {
        public static final int gdpr_big_padding = 2131099757;
        public static final int gdpr_small_padding = 2131099758;
        public static final int gdpr_text_size_big = 2131099759;
        public static final int gdpr_text_size_huge = 2131099760;
        public static final int gdpr_text_size_normal = 2131099761;
        public static final int gdpr_text_size_small = 2131099762;

        private dimen() {}
    }

}
