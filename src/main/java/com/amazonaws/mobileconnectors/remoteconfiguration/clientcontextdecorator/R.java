package com.amazonaws.mobileconnectors.remoteconfiguration.clientcontextdecorator;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int button_style = 2130837504;
        public static final int text = 2130837514;
    }

    public static final class color {
        private color() {}

        public static final int primary_text_default_material_dark = 2130968579;
        public static final int ripple_material_light = 2130968580;
        public static final int secondary_text_default_material_dark = 2130968581;
        public static final int secondary_text_default_material_light = 2130968582;
    }

    public static final class bool {
        private bool() {}

        public static final int abc_action_bar_embed_tabs = 2130903040;
    }

    public static final class dimen {
        private dimen() {}

        public static final int notification_large_icon_height = 2131034121;
        public static final int notification_large_icon_width = 2131034122;
        public static final int notification_subtext_size = 2131034129;
    }

    public static final class drawable {
        private drawable() {}

        public static final int notification_template_icon_bg = 2131099658;
    }

    public static final class id {
        private id() {}

        public static final int action0 = 2131165185;
        public static final int action_divider = 2131165187;
        public static final int apimageview = 2131165191;
        public static final int apparentlayout = 2131165192;
        public static final int approgressbar = 2131165193;
        public static final int apspinner_progressbar = 2131165194;
        public static final int apwebview = 2131165195;
        public static final int authchallengehandleactivitywebview = 2131165197;
        public static final int cancel_action = 2131165199;
        public static final int chronometer = 2131165200;
        public static final int end_padder = 2131165201;
        public static final int enrollwebview = 2131165202;
        public static final int icon = 2131165204;
        public static final int info = 2131165206;
        public static final int large = 2131165208;
        public static final int line1 = 2131165209;
        public static final int line3 = 2131165210;
        public static final int media_actions = 2131165211;
        public static final int normal = 2131165212;
        public static final int signupandenrollwebview = 2131165218;
        public static final int small = 2131165219;
        public static final int status_bar_latest_event_content = 2131165220;
        public static final int text = 2131165221;
        public static final int text2 = 2131165222;
        public static final int time = 2131165223;
        public static final int title = 2131165224;
    }

    public static final class integer {
        private integer() {}

        public static final int cancel_button_image_alpha = 2131230720;
        public static final int config_maskLocaleOrientationKeyboardKeyboardHiddenLayoutDirectionScreenSize = 2131230721;
        public static final int status_bar_notification_info_maxnum = 2131230722;
    }

    public static final class layout {
        private layout() {}

        public static final int apwebviewlayout = 2131296256;
        public static final int authchallengehandleactivitylayout = 2131296257;
        public static final int enrollwebviewlayout = 2131296258;
        public static final int notification_media_action = 2131296261;
        public static final int notification_media_cancel_action = 2131296262;
        public static final int notification_template_big_media = 2131296263;
        public static final int notification_template_big_media_narrow = 2131296265;
        public static final int notification_template_media = 2131296270;
        public static final int notification_template_part_chronometer = 2131296272;
        public static final int notification_template_part_time = 2131296273;
        public static final int signupandenrollwebviewlayout = 2131296274;
    }

    public static final class string {
        private string() {}

        public static final int sign_in_failure_message_format = 2131361795;
        public static final int status_bar_notification_info_overflow = 2131361796;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] SignInButton = { 2130837504, 2130837514};
        public static final int SignInButton_button_style = 0;
        public static final int SignInButton_text = 1;
    }

    public static final class anim {
        private anim() {}

        public static final int delay_fade_anim = 2130771968;
    }

}
