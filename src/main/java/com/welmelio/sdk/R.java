package com.welmelio.sdk;

public final class R {
    public static final class attr {
        public attr() {
        }

        public static final int circleCrop = 2130772293;
        public static final int imageAspectRatio = 2130772292;
        public static final int imageAspectRatioAdjust = 2130772291;
    }

    public static final class color {
        public color() {
        }

        public static final int welmelio_inapp_full_screen_msg = 2131689605;
        public static final int welmelio_inapp_modal_msg = 2131689606;
        public static final int welmelio_inapp_slider_msg = 2131689607;
        public static final int welmelio_inapp_title = 2131689608;
    }

    public static final class integer {
        public integer() {
        }

        public static final int google_play_services_version = 2131623950;
        public static final int welmelio_inapp_message_fullscreen_text_max_lines = 2131623952;
        public static final int welmelio_inapp_message_modal_text_max_lines = 2131623953;
        public static final int welmelio_inapp_message_slider_text_max_lines = 2131623954;
    }

    public static final class dimen {
        public dimen() {
        }

        public static final int welmelio_inapp_button_text_size = 2131427356;
        public static final int welmelio_inapp_fullscreen_center_image_top_margin = 2131427377;
        public static final int welmelio_inapp_fullscreen_message_text_size = 2131427357;
        public static final int welmelio_inapp_fullscreen_single_image_height = 2131427358;
        public static final int welmelio_inapp_fullscreen_title_text_bottom_margin = 2131427359;
        public static final int welmelio_inapp_fullscreen_title_text_size = 2131427360;
        public static final int welmelio_inapp_fullscreen_two_images_height = 2131427361;
        public static final int welmelio_inapp_modal_button_margin = 2131427378;
        public static final int welmelio_inapp_modal_image_size = 2131427362;
        public static final int welmelio_inapp_modal_message_text_size = 2131427379;
        public static final int welmelio_inapp_modal_title_text_size = 2131427380;
        public static final int welmelio_inapp_slider_close_box_text_size = 2131427381;
        public static final int welmelio_inapp_slider_image_size = 2131427363;
        public static final int welmelio_inapp_slider_message_text_size = 2131427364;
    }

    public static final class drawable {
        public drawable() {
        }

        public static final int common_full_open_on_phone = 2130837638;
    }

    public static final class id {
        public id() {
        }

        public static final int adjust_height = 2131755100;
        public static final int adjust_width = 2131755101;
        public static final int buttonsLayout = 2131755788;
        public static final int closeTextView = 2131755793;
        public static final int image = 2131755139;
        public static final int image2 = 2131755791;
        public static final int leftButton = 2131755789;
        public static final int message = 2131755287;
        public static final int none = 2131755056;
        public static final int normal = 2131755058;
        public static final int rightButton = 2131755790;
        public static final int sliderLayout = 2131755792;
        public static final int title = 2131755143;
    }

    public static final class layout {
        public layout() {
        }

        public static final int welmelio_inapp_activity_main = 2130968770;
        public static final int welmelio_inapp_fullscreen_1 = 2130968771;
        public static final int welmelio_inapp_fullscreen_2 = 2130968772;
        public static final int welmelio_inapp_fullscreen_3 = 2130968773;
        public static final int welmelio_inapp_modal_1 = 2130968774;
        public static final int welmelio_inapp_slider_1 = 2130968775;
    }

    public static final class styleable {
        public styleable() {
        }

        public static final int[] LoadingImageView = {2130772291, 2130772292, 2130772293};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    }

    public static final class string {
        public string() {
        }

        public static final int app_name = 2131362084;
        public static final int common_google_play_services_enable_button = 2131361879;
        public static final int common_google_play_services_enable_text = 2131361880;
        public static final int common_google_play_services_enable_title = 2131361881;
        public static final int common_google_play_services_install_button = 2131361882;
        public static final int common_google_play_services_install_title = 2131361884;
        public static final int common_google_play_services_notification_ticker = 2131361885;
        public static final int common_google_play_services_unknown_issue = 2131361886;
        public static final int common_google_play_services_unsupported_text = 2131361887;
        public static final int common_google_play_services_update_button = 2131361888;
        public static final int common_google_play_services_update_text = 2131361889;
        public static final int common_google_play_services_update_title = 2131361890;
        public static final int common_google_play_services_updating_text = 2131361891;
        public static final int common_open_on_phone = 2131361893;
        public static final int common_signin_button_text = 2131361894;
        public static final int common_signin_button_text_long = 2131361895;
        public static final int resetAllLabel = 2131362605;
        public static final int resetUserLabel = 2131362606;
        public static final int trackEventLabel = 2131362726;
        public static final int updateUserLabel = 2131362763;
        public static final int userEmailHint = 2131362769;
        public static final int userNameHint = 2131362770;
    }
}
