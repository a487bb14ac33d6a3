package com.lannoria.sdk;

public final class R {
    public static final class attr {
        public static final int childSize=0x7f010012;
        public static final int fromDegrees=0x7f010010;
        public static final int leftHolderWidth=0x7f010013;
        public static final int majorWeight=0x7f01000e;
        public static final int minorWeight=0x7f01000f;
        public static final int toDegrees=0x7f010011;
    }
    public static final class color {
        public static final int darkgrey=0x7f080000;
        public static final int green=0x7f080002;
        public static final int lightgrey=0x7f080001;
        public static final int orange=0x7f080003;
    }
    public static final class dimen {
        public static final int register_edit_margin=0x7f090000;
    }
    public static final class drawable {
        public static final int bg_dlg=0x7f020009;
        public static final int bg_game_dialog=0x7f02000a;
        public static final int bg_pop=0x7f02000e;
        public static final int btn_black=0x7f020013;
        public static final int btn_black_game_normal=0x7f020014;
        public static final int btn_black_game_pressed=0x7f020015;
        public static final int btn_delete=0x7f020018;
        public static final int btn_delete_normal=0x7f020019;
        public static final int btn_delete_pressed=0x7f02001a;
        public static final int btn_dropdown=0x7f02001d;
        public static final int btn_dropdown_normal=0x7f02001e;
        public static final int btn_dropdown_pressed=0x7f02001f;
        public static final int btn_edit_tiny=0x7f020020;
        public static final int btn_edit_tiny_normal=0x7f020021;
        public static final int btn_edit_tiny_pressed=0x7f020022;
        public static final int btn_finish=0x7f020023;
        public static final int btn_finish_game_normal=0x7f020024;
        public static final int btn_finish_game_pressed=0x7f020025;
        public static final int btn_green=0x7f020033;
        public static final int btn_green_game_normal=0x7f020034;
        public static final int btn_green_game_pressed=0x7f020035;
        public static final int btn_orange_normal=0x7f020036;
        public static final int btn_orange_pressed=0x7f020037;
        public static final int btn_sdk_orange=0x7f02003f;
        public static final int btn_sdk_white=0x7f020040;
        public static final int btn_title_finish=0x7f020041;
        public static final int btn_title_finish_normal=0x7f020042;
        public static final int btn_title_finish_pressed=0x7f020043;
        public static final int btn_white_normal=0x7f020047;
        public static final int btn_white_pressed=0x7f020048;
        public static final int composer_account=0x7f020049;
        public static final int composer_bbs=0x7f02004a;
        public static final int composer_button=0x7f02004b;
        public static final int composer_button_normal=0x7f02004c;
        public static final int composer_button_pressed=0x7f02004d;
        public static final int composer_game=0x7f02004e;
        public static final int composer_icn_plus=0x7f02004f;
        public static final int composer_icn_plus_normal=0x7f020050;
        public static final int composer_icn_plus_pressed=0x7f020051;
        public static final int composer_phone=0x7f020052;
        public static final int composer_update=0x7f020053;
        public static final int edit_focused=0x7f02005e;
        public static final int edit_normal=0x7f02005f;
        public static final int et_sdk=0x7f020060;
        public static final int iv_bind_mobile=0x7f020074;
        public static final int iv_bind_mobile_tw=0x7f020075;
        public static final int iv_modify_account=0x7f020078;
        public static final int iv_modify_account_en=0x7f020079;
        public static final int iv_modify_account_tw=0x7f02007a;
        public static final int iv_modify_password=0x7f02007b;
        public static final int iv_modify_password_en=0x7f02007c;
        public static final int iv_modify_password_tw=0x7f02007d;
        public static final int iv_new_update=0x7f02007e;
        public static final int iv_register=0x7f02007f;
        public static final int iv_register_en=0x7f020080;
        public static final int iv_register_tw=0x7f020081;
        public static final int iv_reset_password=0x7f020082;
        public static final int iv_reset_password_en=0x7f020083;
        public static final int iv_reset_password_tw=0x7f020084;
        public static final int list_selector=0x7f02008a;
        public static final int logo=0x7f02008b;
        public static final int logo_en=0x7f02008c;
        public static final int logo_tw=0x7f02008e;
        public static final int mm_listitem_normal=0x7f02008f;
        public static final int mm_listitem_pressed=0x7f020090;
        public static final int select_o=0x7f020096;
    }
    public static final class id {
        public static final int btn_clear=0x7f05000a;
        public static final int btn_dropdown=0x7f05000b;
        public static final int btn_edit_password=0x7f05000e;
        public static final int btn_finish=0x7f05001c;
        public static final int btn_login=0x7f050011;
        public static final int btn_register=0x7f050010;
        public static final int btn_submit=0x7f050017;
        public static final int button1=0x7f050022;
        public static final int button2=0x7f050021;
        public static final int buttonPanel=0x7f05000f;
        public static final int contentPanel=0x7f05001d;
        public static final int control_hint=0x7f05003e;
        public static final int control_layout=0x7f05003d;
        public static final int et_365you=0x7f050030;
        public static final int et_365you_tips=0x7f050031;
        public static final int et_login_account=0x7f050009;
        public static final int et_login_password=0x7f05000d;
        public static final int et_register_account=0x7f050015;
        public static final int et_register_password=0x7f050016;
        public static final int item_layout=0x7f05003c;
        public static final int iv_delete=0x7f050039;
        public static final int iv_menu=0x7f050040;
        public static final int iv_new_update=0x7f05003f;
        public static final int iv_selected=0x7f050037;
        public static final int iv_title=0x7f05001a;
        public static final int leftSpacer=0x7f050020;
        public static final int lv_popup=0x7f05003a;
        public static final int message=0x7f05001e;
        public static final int message_hint=0x7f05001f;
        public static final int parentPanel=0x7f050018;
        public static final int ray_menu=0x7f050042;
        public static final int rel_account=0x7f050008;
        public static final int rel_main=0x7f050007;
        public static final int rel_password=0x7f05000c;
        public static final int rightSpacer=0x7f050023;
        public static final int scrollView=0x7f050006;
        public static final int topPanel=0x7f050019;
        public static final int tv_account=0x7f050038;
        public static final int tv_bind_mobile=0x7f050013;
        public static final int tv_edit_account=0x7f050012;
        public static final int tv_forget_password=0x7f050014;
        public static final int tv_menu=0x7f050041;
        public static final int tv_progress=0x7f05003b;
        public static final int tv_title=0x7f05001b;
    }
    public static final class layout {
        public static final int activity_login=0x7f030000;
        public static final int activity_register=0x7f030001;
        public static final int dialog_game=0x7f030002;
        public static final int dialog_sdk=0x7f030005;
        public static final int edit_sdk=0x7f030007;
        public static final int layout_title=0x7f030008;
        public static final int popup_list_item=0x7f03000b;
        public static final int popup_window=0x7f03000c;
        public static final int progress_bar=0x7f03000d;
        public static final int ray_menu=0x7f03000e;
        public static final int ray_menu_item=0x7f03000f;
        public static final int ray_menu_view=0x7f030010;
    }
    public static final class string {
        public static final int account=0x7f06000f;
        public static final int account_edit=0x7f060012;
        public static final int account_edit_hint=0x7f060014;
        public static final int account_edit_success=0x7f060015;
        public static final int account_edit_tips=0x7f060013;
        public static final int account_invalid=0x7f060016;
        public static final int account_limit=0x7f060011;
        public static final int account_tip=0x7f060010;
        public static final int api_error=0x7f060004;
        public static final int bind=0x7f060017;
        public static final int bind_mobile=0x7f060018;
        public static final int bind_mobile_already=0x7f06001b;
        public static final int bind_mobile_message=0x7f06001a;
        public static final int bind_mobile_title=0x7f060019;
        public static final int cancel=0x7f06000b;
        public static final int clear=0x7f06001c;
        public static final int contact=0x7f06001d;
        public static final int contact_copy=0x7f060021;
        public static final int contact_phone=0x7f06001f;
        public static final int contact_qq=0x7f060020;
        public static final int contact_us=0x7f06001e;
        public static final int json_error=0x7f060003;
        public static final int loading=0x7f06000d;
        public static final int login=0x7f060022;
        public static final int login_auth=0x7f06000e;
        public static final int login_cancel=0x7f060005;
        public static final int login_success=0x7f060023;
        public static final int mobile_bind=0x7f060024;
        public static final int mobile_bind_send_already=0x7f06002a;
        public static final int mobile_bind_send_tips=0x7f060028;
        public static final int mobile_bind_success=0x7f060029;
        public static final int mobile_bind_tips=0x7f060027;
        public static final int mobile_edit_hint=0x7f060025;
        public static final int mobile_invalid=0x7f060026;
        public static final int mobile_reset_send_already=0x7f06002b;
        public static final int network_error=0x7f060001;
        public static final int null_error=0x7f060002;
        public static final int ok=0x7f06000a;
        public static final int password=0x7f06002c;
        public static final int password_edit=0x7f06002e;
        public static final int password_edit_hint=0x7f06002f;
        public static final int password_edit_success=0x7f060030;
        public static final int password_forget=0x7f060031;
        public static final int password_forget_tips=0x7f060033;
        public static final int password_forget_title=0x7f060032;
        public static final int password_reset=0x7f060034;
        public static final int password_reset_loading=0x7f060037;
        public static final int password_reset_send=0x7f060038;
        public static final int password_reset_success=0x7f060039;
        public static final int password_reset_tip=0x7f060036;
        public static final int password_reset_unavailable=0x7f060035;
        public static final int password_tip=0x7f06002d;
        public static final int pay_cancel=0x7f060007;
        public static final int pay_failure=0x7f060008;
        public static final int pay_process=0x7f060009;
        public static final int pay_success=0x7f060006;
        public static final int register=0x7f06003a;
        public static final int register_success=0x7f06003b;
        public static final int reset=0x7f06003c;
        public static final int submit=0x7f06003d;
        public static final int tips=0x7f06000c;
        public static final int unkown_error=0x7f060000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070007;
        public static final int BaseText=0x7f070003;
        public static final int BaseTitleText=0x7f070000;
        public static final int BasicEditText=0x7f070004;
        public static final int PassEditText=0x7f070006;
        public static final int ShadowText=0x7f070001;
        public static final int ShadowTitleText=0x7f070002;
        public static final int WidthEditText=0x7f070005;
    }
    public static final class styleable {
        public static final int ArcLayout_childSize = 2;
        public static final int ArcLayout_fromDegrees = 0;
        public static final int ArcLayout_toDegrees = 1;
        public static final int RayLayout_leftHolderWidth = 0;
        public static final int WeightedLinearLayout_majorWeight = 0;
        public static final int WeightedLinearLayout_minorWeight = 1;
        public static final int[] ArcLayout = {
                0x7f010010, 0x7f010011, 0x7f010012
        };
        public static final int[] RayLayout = {
                0x7f010013
        };
        public static final int[] WeightedLinearLayout = {
                0x7f01000e, 0x7f01000f
        };
    }
}
