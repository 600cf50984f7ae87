/*
 * Collects named int handles for the app's resources, one nested class per kind (animations,
 * colors, dimensions, drawables, view ids, integers, layouts, strings, styles), using the
 * lowercase class names of Android's generated R class. No logic runs here: callers read a field
 * such as AppResources.layout.rating_push and pass the int wherever a resource handle is expected.
 * Within each nested class the values rise in case-sensitive alphabetical order of the field
 * names. The value ranges of the nested classes rise from anim to style without overlapping. No
 * state is shared between groups and no call order is needed.
 */
package com.welmetix.welmetix;

/**
 * Serves only as a namespace, so every use names a nested class, as in
 * AppResources.id.rating_submit. The same field name can appear in two nested classes with
 * different values, so the nested class must always be written out: app_name is 2131296339 under
 * id but 2131755038 under string.
 */
public final class AppResources {
    /**
     * Private, so the outer class cannot be instantiated from outside; it holds no fields of its
     * own.
     */
    private AppResources() {
    }

    /**
     * Animation handles. Like every field in this class they are static but not final. Each read
     * therefore loads the field at run time, and the values are not compile-time constants. They
     * cannot be used as case labels in a switch, so comparisons against them need if/else.
     */
    public static final class anim {
        /**
         * Values in a group are not contiguous: fade_in is 2130771998 and left_to_right is
         * 2130772000. No handle can be computed by adding an offset to another, so each must be
         * referred to by its field name.
         */
        public static int bottom_to_top = 2130771980;
        public static int bounce = 2130771981;
        public static int fade_in = 2130771998;
        public static int left_to_right = 2130772000;
        public static int right_to_left = 2130772004;
        public static int rollin = 2130772005;
        public static int rotate_in = 2130772006;
        public static int rotate_in_down_left = 2130772007;
        public static int rotate_in_down_right = 2130772008;
        public static int rotate_in_up_left = 2130772009;
        public static int rotate_in_up_right = 2130772010;
        public static int shake = 2130772011;
        public static int slide_out_bottom = 2130772012;
        public static int slide_out_left = 2130772013;
        public static int slide_out_right = 2130772014;
        public static int slide_out_up = 2130772015;
        public static int top_to_bottom = 2130772016;
        public static int wobble = 2130772017;
        public static int zoom_in = 2130772018;
        public static int zoom_rotate = 2130772019;
    }

    /**
     * Color handles. The group jumps from gray at 2131099779 to nvCBHeaderBg at 2131100258, so the
     * distance between two handles carries no meaning.
     */
    public static final class color {
        public static int custom_push_background = 2131099732;
        public static int gray = 2131099779;


        /**
         * Names with the nv prefix come in two spellings, nvX... and nv_.... Case-sensitive
         * sorting puts every uppercase letter before the underscore, so all nvX names come first.
         * That is why nvStickyLogoColorFilter (2131100268) sits just below
         * nv_CBHeaderCloseBtnColor (2131100269).
         */
        public static int nvCBHeaderBg = 2131100258;
        public static int nvCBHeaderDefTitleTextColor = 2131100259;

        public static int nvCBStatusBarColor = 2131100260;
        public static int nvCenterTimeColor = 2131100261;
        public static int nvRatingSelectColor = 2131100262;
        public static int nvRatingUnSelectColor = 2131100263;
        public static int nvStickyBgColorNotification = 2131100264;

        public static int nvStickyCloseBtnColorFilter = 2131100265;
        public static int nvStickyIconTextColor = 2131100266;
        public static int nvStickyIconsColorFiler = 2131100267;
        public static int nvStickyLogoColorFilter = 2131100268;

        public static int nv_CBHeaderCloseBtnColor = 2131100269;
        public static int nv_actionbarButtonColor = 2131100270;
        public static int nv_actionbarTitleTextColor = 2131100271;
        public static int nv_center_cardview_borderColor = 2131100272;
        public static int nv_center_contentBgColor = 2131100273;
        public static int nv_center_coupon_codeColor = 2131100274;

        public static int nv_center_cta_BtnDividerColor = 2131100275;
        public static int nv_center_cta_first = 2131100276;
        public static int nv_center_cta_firstBgColor = 2131100277;
        public static int nv_center_cta_second = 2131100278;
        public static int nv_center_cta_secondBgColor = 2131100279;
        public static int nv_center_iconBgColor = 2131100280;
        public static int nv_center_lineAboveCTAColor = 2131100281;
        public static int nv_center_pushSummaryColor = 2131100282;

        public static int nv_center_push_messageColor = 2131100283;
        public static int nv_center_push_titleColor = 2131100284;
        public static int nv_center_removeIconBg = 2131100285;
        public static int nv_center_tab_badge_bg = 2131100286;
        public static int nv_center_tab_badge_textColor = 2131100287;
        public static int nv_center_tab_view_bg = 2131100288;
        public static int nv_emptyImageTintColor = 2131100289;

        public static int nv_headerBgColor = 2131100290;
        public static int nv_headerBorderColor = 2131100291;
        public static int nv_headerTextColor = 2131100292;
        public static int nv_noNotificatioMsgColor = 2131100293;
        public static int nv_statusBarColor = 2131100294;

        public static int push_small_icon_background = 2131100303;

    }

    /**
     * Dimension handles. Names sharing a stem are not adjacent: timer_padding_coll_bottom is
     * 2131165797 and timer_padding_exp_bottom is 2131165799. timer_padding_end (2131165798) falls
     * between them because of alphabetical order.
     */
    public static final class dimen {
        public static int header_height = 2131165353;
        public static int header_small_icon_width = 2131165354;
        public static int timer_padding_coll_bottom = 2131165797;
        public static int timer_padding_end = 2131165798;
        public static int timer_padding_exp_bottom = 2131165799;
        public static int timer_padding_start = 2131165800;
        public static int timer_padding_top = 2131165801;
        /**
         * timer_push_cta2_left_margin (2131165802) comes before timer_push_cta_bottom_margin
         * (2131165803) because the digit 2 sorts before the underscore.
         */
        public static int timer_push_cta2_left_margin = 2131165802;
        public static int timer_push_cta_bottom_margin = 2131165803;
        public static int timer_push_cta_text_size = 2131165804;
        public static int timer_push_cta_top_margin = 2131165805;
        public static int timer_push_rich_image_height = 2131165806;
        public static int timer_push_rich_img_bottom_padding = 2131165807;
        public static int timer_push_rich_img_top_margin = 2131165808;
        public static int timer_push_title_top_margin = 2131165809;
    }

    /**
     * Drawable handles. nvdefaulticon (2131230949) comes after nv_previous_btn (2131230948)
     * because the underscore sorts before lowercase letters. The same rule puts sm_push_logo
     * (2131230962) before small (2131230963).
     */
    public static final class drawable {
        public static int close_push_alert = 2131230815;
        public static int cross_nv_new = 2131230866;
        public static int empty = 2131230873;

        public static int nv_delbtn = 2131230945;
        public static int nv_next_btn = 2131230946;
        public static int nv_play_icon = 2131230947;
        public static int nv_previous_btn = 2131230948;
        public static int nvdefaulticon = 2131230949;

        public static int playgificon = 2131230950;
        public static int pt_dot_sep = 2131230951;
        public static int sm_push = 2131230961;
        public static int sm_push_logo = 2131230962;
        public static int small = 2131230963;
    }

    /**
     * View id handles, the largest group. An int from another group is a different number even
     * where the names look alike; id.app_name and string.app_name are one example.
     */
    public static final class id {
        public static int appIcon = 2131296337;
        public static int appName = 2131296338;
        public static int app_name = 2131296339;
        public static int autoBtnLayout = 2131296344;

        public static int big_image = 2131296353;
        public static int big_image_full = 2131296354;
        public static int bottomLayout = 2131296358;

        /**
         * btnId1 through btnId4 happen to be consecutive (2131296366 to 2131296369), so btnId1 + i
         * for i from 0 to 3 reaches each of them. The same arithmetic fails elsewhere, as the icon
         * and star ids below show.
         */
        public static int btnId1 = 2131296366;
        public static int btnId2 = 2131296367;
        public static int btnId3 = 2131296368;
        public static int btnId4 = 2131296369;
        public static int btnLayout = 2131296370;
        public static int chikletIconIV = 2131296391;
        public static int chronometer = 2131296397;
        public static int closeBtn = 2131296404;

        public static int content_view_big = 2131296422;
        public static int content_view_small = 2131296423;

        public static int cta1 = 2131296429;
        public static int cta2 = 2131296430;
        public static int featureLayout = 2131296482;

        public static int gifBackground = 2131296504;
        public static int gifMsg = 2131296505;
        public static int gifSummary = 2131296506;
        public static int gifTitle = 2131296507;

        public static int header = 2131296519;
        public static int headerLayout = 2131296520;
        public static int headerTile = 2131296521;

        /**
         * Value order follows spelling, not the number word: iconFourI is 2131296531, iconOneI
         * 2131296532, iconThreeI 2131296533 and iconTwoI 2131296534. An ordered list of these four
         * must therefore be built field by field.
         */
        public static int iconFourI = 2131296531;
        public static int iconOneI = 2131296532;
        public static int iconThreeI = 2131296533;
        public static int iconTwoI = 2131296534;
        public static int icon_container = 2131296535;

        public static int imageBackground = 2131296542;
        public static int image_app = 2131296543;
        public static int infoLayout = 2131296545;
        public static int infoLayout2 = 2131296546;

        public static int ir_frame_container = 2131296550;

        public static int layout = 2131296558;
        public static int layoutFive = 2131296559;
        public static int layoutFour = 2131296560;
        public static int layoutMain = 2131296561;
        public static int layoutOne = 2131296562;
        public static int layoutThree = 2131296563;
        public static int layoutTwo = 2131296564;
        public static int line2 = 2131296569;
        public static int logoIcon = 2131296575;
        public static int logoLayout = 2131296576;

        public static int mainLayout = 2131296578;
        public static int mainPushLayout = 2131296579;
        public static int mainRL2 = 2131296580;
        public static int metadata = 2131296607;
        public static int msg = 2131296618;
        public static int msg2 = 2131296619;
        /**
         * msgS (2131296620) sorts after msg2 (2131296619) because digits precede uppercase
         * letters. msg, msg2 and msgS are three separate handles.
         */
        public static int msgS = 2131296620;
        public static int myLayout = 2131296645;
        public static int myLayoutAuto = 2131296646;

        public static int notification_main = 2131296660;
        public static int nv_carouseSmallIcon = 2131296663;
        public static int nv_carouselActionBtn1 = 2131296664;
        public static int nv_carouselActionBtn2 = 2131296665;
        public static int nv_carouselActionLayout = 2131296666;
        public static int nv_carouselAppName = 2131296667;
        public static int nv_carouselFrameImages = 2131296668;
        public static int nv_carouselFrameLayout = 2131296669;
        public static int nv_carouselMainLayout = 2131296670;
        public static int nv_carouselNext = 2131296671;
        public static int nv_carouselPrevious = 2131296672;
        public static int nv_carouselSummary = 2131296673;
        public static int nv_carouselTime = 2131296674;
        public static int nv_gifIv = 2131296675;
        public static int nv_gifLL = 2131296676;
        public static int nv_msg = 2131296677;
        public static int nv_msg2 = 2131296678;
        public static int nv_nextBtn = 2131296679;
        public static int nv_prevBtn = 2131296680;
        public static int nv_progressBar = 2131296681;

        public static int nv_pushImage = 2131296682;
        public static int nv_pushImage2 = 2131296683;
        public static int nv_recycler_view = 2131296684;
        public static int nv_richImagePB = 2131296685;
        /**
         * The nv_row_ ids form one unbroken block: 23 names, one value each, from nv_row_abTV1 at
         * 2131296686 to nv_row_titleTV at 2131296708. Adding a name inside this block in the same
         * order would shift every later value in it.
         */
        public static int nv_row_abTV1 = 2131296686;
        public static int nv_row_abTV2 = 2131296687;
        public static int nv_row_actionBtnDivider = 2131296688;
        public static int nv_row_actionBtnMainLL = 2131296689;
        public static int nv_row_btnIV1 = 2131296690;
        public static int nv_row_btnIV2 = 2131296691;
        public static int nv_row_btnLL1 = 2131296692;
        public static int nv_row_btnLL2 = 2131296693;
        public static int nv_row_cardView = 2131296694;
        public static int nv_row_cardViewLL = 2131296695;
        public static int nv_row_couponTV = 2131296696;
        public static int nv_row_descriptionLL = 2131296697;
        public static int nv_row_iconIV = 2131296698;
        public static int nv_row_iconRL = 2131296699;
        public static int nv_row_line = 2131296700;
        public static int nv_row_msgTV = 2131296701;
        public static int nv_row_richIV = 2131296702;
        public static int nv_row_richRL = 2131296703;
        public static int nv_row_subMainLL = 2131296704;
        public static int nv_row_summaryTV = 2131296705;
        public static int nv_row_timeRL = 2131296706;
        public static int nv_row_timeTV = 2131296707;
        public static int nv_row_titleTV = 2131296708;
        public static int nv_thumbnail = 2131296709;
        public static int nv_title = 2131296710;
        public static int nv_title2 = 2131296711;


        public static int rating_bigImg = 2131296739;
        public static int rating_frame = 2131296740;
        public static int rating_icon = 2131296741;
        public static int rating_message = 2131296742;
        /**
         * Star ids do not rise with their number: rating_star1 is 2131296743, rating_star10 is
         * 2131296744 and rating_star2 is 2131296745. So rating_star1 + 1 yields star 10, not star
         * 2. A loop over the stars needs an explicit array of the ten fields in the wanted order.
         */
        public static int rating_star1 = 2131296743;
        public static int rating_star10 = 2131296744;
        public static int rating_star2 = 2131296745;
        public static int rating_star3 = 2131296746;
        public static int rating_star4 = 2131296747;
        public static int rating_star5 = 2131296748;
        public static int rating_star6 = 2131296749;
        public static int rating_star7 = 2131296750;
        public static int rating_star8 = 2131296751;
        public static int rating_star9 = 2131296752;
        public static int rating_submit = 2131296753;
        public static int rating_title = 2131296754;
        public static int rating_v1_body = 2131296755;
        public static int rating_v1_star_body = 2131296756;
        public static int rating_v1_submit_margin = 2131296757;

        public static int rel_lyt = 2131296760;
        public static int rootLayout = 2131296766;

        public static int row_mainLayout = 2131296769;

        public static int sep = 2131296800;
        public static int sep_subtitle = 2131296801;
        /**
         * small_icon (2131296810) and smallicon (2131296811) differ only by the underscore, yet
         * they are distinct ids and cannot stand in for each other.
         */
        public static int small_icon = 2131296810;
        public static int smallicon = 2131296811;
        public static int subtitle = 2131296840;
        public static int summmeryTile = 2131296841;
        public static int timepush = 2131296879;
        public static int timestamp = 2131296880;
        public static int title = 2131296881;

        public static int tv = 2131296896;
        public static int tv1 = 2131296897;
        public static int tv2 = 2131296898;
        public static int tv3 = 2131296899;
        public static int tv4 = 2131296900;

        public static int videoPreviewPlayButton = 2131296907;
        public static int videoPreviewPlayButton22 = 2131296908;
    }

    /**
     * Integer handles. Each field holds the handle of an integer resource, not the integer itself.
     * Reading nvCenterTitleFontSize gives 2131361850, which is a handle, not a font size.
     */
    public static final class integer {
        public static int isIconTextVisible = 2131361803;

        public static int nvCBHeaderCloseBtnSize = 2131361846;
        public static int nvCenterCouponCodeFontSize = 2131361847;
        public static int nvCenterSummaryFontSize = 2131361848;
        public static int nvCenterTimeFontSize = 2131361849;
        public static int nvCenterTitleFontSize = 2131361850;

        public static int nvCenter_push_Message_fontSize = 2131361851;
        public static int nvDismissBotPageAfterRedirection = 2131361852;
        public static int nvShowHeaderCustomNotif = 2131361853;
        public static int nvStickyIconsTextSize = 2131361854;
        public static int nv_NC_stopSliderImagesClick = 2131361855;
        public static int nv_ShouldIncludeEventScopeValueLastDay = 2131361856;

        public static int nv_actionbarButtonSize = 2131361857;
        public static int nv_actionbarTitleFontSize = 2131361858;
        public static int nv_center_cardview_borderWidth = 2131361859;
        public static int nv_center_cta_BtnIconSize = 2131361860;
        public static int nv_center_cta_TextFontSize = 2131361861;
        public static int nv_center_removeIcon_height = 2131361862;
        public static int nv_center_removeIcon_width = 2131361863;
        /**
         * nv_center_removeIcon_width is 2131361863 and nv_gifAnimationDelay is 2131361866, so no
         * field in this group holds 2131361864 or 2131361865.
         */
        public static int nv_gifAnimationDelay = 2131361866;
        public static int nv_headerTextFontSize = 2131361867;
        public static int nv_noNotificationMsgFontSize = 2131361868;


        public static int nv_prppBtnOneBorderWidth = 2131361869;

        public static int nv_prppBtnOneHeight = 2131361870;
        public static int nv_prppBtnOneTextSize = 2131361871;
        public static int nv_prppBtnOneWidth = 2131361872;
        /**
         * There are two separate handles here, ...Temp0 at 2131361873 and ...Temp1 at 2131361874,
         * where the first button has the single nv_prppBtnOneBorderWidth.
         */
        public static int nv_prppBtnTwoBorderWidthTemp0 = 2131361873;
        public static int nv_prppBtnTwoBorderWidthTemp1 = 2131361874;
        public static int nv_prppBtnTwoHeight = 2131361875;
        public static int nv_prppBtnTwoTextSize = 2131361876;
        public static int nv_prppBtnTwoTopMargin = 2131361877;
        public static int nv_prppBtnTwoWidth = 2131361878;
        public static int nv_prppDescBottomMargin = 2131361879;
        public static int nv_prppDescTextSize = 2131361880;
        public static int nv_prppDescTopMargin = 2131361881;
        public static int nv_prppMainBottomPadding = 2131361882;
        public static int nv_prppMainLeftPadding = 2131361883;
        public static int nv_prppMainRightPadding = 2131361884;
        public static int nv_prppMainTopPadding = 2131361885;
        public static int nv_prppTitleTextSize = 2131361886;
        public static int nv_show_NC_header = 2131361887;

    }

    /**
     * Layout handles. nv_timer_push_coll (2131492995) and nv_timer_push_exp (2131492996) are
     * separate layouts, as are bigcustompush and smallcustomnotification, so each must be named on
     * its own.
     */
    public static final class layout {
        public static int autoslider = 2131492892;
        public static int bigcustompush = 2131492893;

        public static int notification_row_layout = 2131492979;

        public static int nv_carousel_push_layout = 2131492991;
        public static int nv_custom_push_header = 2131492992;
        public static int nv_custom_sp_1 = 2131492993;
        public static int nv_sticky_push_layout = 2131492994;
        public static int nv_timer_push_coll = 2131492995;
        public static int nv_timer_push_exp = 2131492996;
        public static int rating_push = 2131492997;

        public static int smallcustomnotification = 2131493003;
    }

    /**
     * String handles. Some names read like styles or assets, such as nv_actionbarTitleStyle and
     * nv_fontAsset. Each is still only the int handle of a string, and its text must be looked up
     * from that handle.
     */
    public static final class string {
        public static int already_registered = 2131755036;
        public static int app_name = 2131755038;
        public static int cancel = 2131755042;
        public static int coupon_code = 2131755091;
        public static int coupon_code_copied = 2131755092;
        public static int dialog_fire_missiles = 2131755100;
        public static int error_config = 2131755101;
        public static int fire = 2131755118;
        /**
         * The gcm_ and server_ handles come in related sets, each entry with its own value.
         * server_register_error (2131755256) sorts before server_registered (2131755257) because
         * the underscore precedes the letter e.
         */
        public static int gcm_deleted = 2131755121;
        public static int gcm_error = 2131755122;
        public static int gcm_message = 2131755123;
        public static int gcm_recoverable_error = 2131755124;
        public static int gcm_registered = 2131755125;
        public static int gcm_unregistered = 2131755126;

        public static int menu_settings = 2131755174;
        public static int message_copied = 2131755175;
        public static int no_notifications = 2131755213;
        public static int notifications_offers = 2131755214;

        public static int nvCBHeaderCloseBtn = 2131755215;
        public static int nvNotificationCenterOpenAnimation = 2131755216;
        public static int nv_NC_ActivityBg = 2131755217;
        public static int nv_actionbarBackground = 2131755218;
        public static int nv_actionbarCloseBtnImage = 2131755219;
        public static int nv_actionbarTitle = 2131755220;
        public static int nv_actionbarTitleStyle = 2131755221;
        /**
         * btnOneName, btnTwoName, desc and title under nv_auto_start_dialog_ are four consecutive
         * handles, from 2131755222 to 2131755225. Their order is alphabetical, not the order in
         * which they might be shown.
         */
        public static int nv_auto_start_dialog_btnOneName = 2131755222;
        public static int nv_auto_start_dialog_btnTwoName = 2131755223;
        public static int nv_auto_start_dialog_desc = 2131755224;
        public static int nv_auto_start_dialog_title = 2131755225;

        public static int nv_center_TitleTextStyle = 2131755226;
        public static int nv_center_push_DateStyle = 2131755227;
        public static int nv_center_push_MsgStyle = 2131755228;
        public static int nv_center_push_SummaryStyle = 2131755229;
        public static int nv_center_push_ctaStyle = 2131755230;
        public static int nv_center_removeIconName = 2131755231;
        public static int nv_default_appicon = 2131755232;
        public static int nv_emptyImage = 2131755233;
        public static int nv_fontAsset = 2131755234;
        public static int nv_headerTextStyle = 2131755235;
        public static int nv_monoImageName = 2131755236;
        public static int nv_noNotificationTextStyle = 2131755237;

        public static int nv_prppBtnOneTextStyle = 2131755238;
        public static int nv_prppBtnTwoTextStyle = 2131755239;
        public static int nv_prppDescTextStyle = 2131755240;
        public static int nv_prppTitleTextStyle = 2131755241;

        public static int nv_push_rating_type = 2131755242;
        public static int nv_showDialogAfterLastAlertShown = 2131755243;
        public static int nv_showDialogAfterLastPushReceived = 2131755244;

        public static int options_clear = 2131755245;
        public static int options_exit = 2131755246;
        public static int options_register = 2131755247;
        public static int options_unregister = 2131755248;
        public static int server_register_error = 2131755256;
        public static int server_registered = 2131755257;
        public static int server_registering = 2131755258;
        public static int server_unregister_error = 2131755259;
        public static int server_unregistered = 2131755260;
        public static int title_activity_main = 2131755262;
    }

    /**
     * Style handles. All names begin with an uppercase letter and sort among themselves:
     * AlertDialogCustom, AppTheme, the CustomPush entries, then Theme_Transparent.
     */
    public static final class style {
        public static int AlertDialogCustom = 2131820546;
        public static int AppTheme = 2131820553;
        public static int CustomPushCTA = 2131820832;
        public static int CustomPushHeaderAppName = 2131820833;
        public static int CustomPushHeaderSummary = 2131820834;
        public static int CustomPushHeaderTimeStamp = 2131820835;
        public static int CustomPushMessage = 2131820836;
        public static int CustomPushTitle = 2131820837;

        /**
         * Theme_Transparent is 2131821195, far above CustomPushTitle at 2131820837, so the gap
         * between two handles carries no meaning here either.
         */
        public static int Theme_Transparent = 2131821195;

    }
}
