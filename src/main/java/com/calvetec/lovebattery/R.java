package com.calvetec.lovebattery;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int bg_image_status = 2131230801;
        public static final int bg_profile_girl_default = 2131230802;
        public static final int bg_profile_man_default = 2131230803;
        public static final int ic_close = 2131230861;
        public static final int ic_launcher = 2131230866;
        public static final int ic_main_girl = 2131230868;
        public static final int ic_main_man = 2131230869;
        public static final int ic_svip_badge = 2131230884;
        public static final int ic_video_call = 2131230886;
        public static final int ic_vip_badge = 2131230887;
        public static final int launch_background = 2131230888;
        public static final int xml_accept_btn = 2131230930;
        public static final int xml_dlg_bg = 2131230935;
        public static final int xml_dlg_top_bg = 2131230936;
        public static final int xml_refuse_btn = 2131230947;

        private drawable() {}
    }

    public static final class id {
        public static final int iv_close = 2131361947;
        public static final int iv_level = 2131361950;
        public static final int iv_profile = 2131361953;
        public static final int iv_sex = 2131361955;
        public static final int tv_accept = 2131362098;
        public static final int tv_age = 2131362099;
        public static final int tv_nickname = 2131362104;
        public static final int tv_refuse = 2131362105;
        public static final int tv_time = 2131362106;

        private id() {}
    }

    public static final class layout {
        public static final int dlg_request = 2131558433;

        private layout() {}
    }

    public static final class raw {
        public static final int video_call_sound = 2131689475;

        private raw() {}
    }

    public static final class string {
        public static final int app_name = 2131755039;
        public static final int block_alarm = 2131755040;
        public static final int gcm_defaultSenderId = 2131755081;
        public static final int google_api_key = 2131755082;
        public static final int google_app_id = 2131755083;
        public static final int google_crash_reporting_api_key = 2131755084;
        public static final int google_storage_bucket = 2131755085;
        public static final int project_id = 2131755245;
        public static final int recv_message = 2131755246;
        public static final int send_request_audio_chat_nick = 2131755249;
        public static final int send_request_msg_chat_nick = 2131755250;
        public static final int send_request_video_chat_nick = 2131755251;
        public static final int str_permission_denied = 2131755254;
        public static final int videocall_cancel = 2131755269;

        private string() {}
    }

    public static final class style {
        public static final int CropperTheme = 2131820708;
        public static final int LaunchTheme = 2131820709;
        public static final int NormalTheme = 2131820710;

        private style() {}
    }
}
