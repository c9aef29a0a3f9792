package com.cyvilix.xbiomobile;

public final class R {
    private R() {}

    public static final class color {
        public static final int black = 2131034152;
        public static final int purple_200 = 2131034821;
        public static final int purple_500 = 2131034822;
        public static final int purple_700 = 2131034823;
        public static final int teal_200 = 2131034855;
        public static final int teal_700 = 2131034856;
        public static final int white = 2131034867;

        private color() {}
    }

    public static final class dimen {
        public static final int fab_margin = 2131099795;

        private dimen() {}
    }

    public static final class drawable {
        public static final int ic_launcher_background = 2131165311;
        public static final int ic_launcher_foreground = 2131165312;
        public static final int textfield_border = 2131165481;

        private drawable() {}
    }

    public static final class id {
        public static final int imgButtonCancel = 2131230977;
        public static final int imgButtonCancelEnroll = 2131230978;
        public static final int imgButtonForceCapture = 2131230979;
        public static final int imgButtonForceEnroll = 2131230980;
        public static final int nFaceViewEnroll = 2131231061;
        public static final int nFaceViewVerify = 2131231062;
        public static final int textViewEnrollPrompt = 2131231218;
        public static final int textViewPrompt = 2131231219;

        private id() {}
    }

    public static final class layout {
        public static final int activity_xbioenroll = 2131427356;
        public static final int activity_xbioverify = 2131427357;

        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131492866;
        public static final int ic_launcher_round = 2131492867;

        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 2131689501;
        public static final int clear = 2131689539;
        public static final int enroll = 2131689564;
        public static final int first_fragment_label = 2131689570;
        public static final int hello_first_fragment = 2131689578;
        public static final int hello_second_fragment = 2131689579;
        public static final int next = 2131689667;
        public static final int previous = 2131689674;
        public static final int second_fragment_label = 2131689681;
        public static final int title_activity_xbioenroll = 2131689695;
        public static final int verify = 2131689697;

        private string() {}
    }

    public static final class style {
        public static final int Theme_XBioMobile = 2131755644;
        public static final int Theme_XBioMobile_AppBarOverlay = 2131755645;
        public static final int Theme_XBioMobile_NoActionBar = 2131755646;
        public static final int Theme_XBioMobile_PopupOverlay = 2131755647;

        private style() {}
    }

    public static final class xml {
        public static final int backup_rules = 2131886080;
        public static final int data_extraction_rules = 2131886081;

        private xml() {}
    }
}
