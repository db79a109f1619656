package com.bridevia.finelocation;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 2131034145;

    public static int gray = 2131034207;

    public static int mainblue = 2131034545;

    public static int maindarkblue = 2131034546;

    public static int maindeepblue = 2131034547;

    public static int mtransparent = 2131034678;

    public static int pay = 2131034736;

    public static int red = 2131034745;

    public static int transparent = 2131034760;

    public static int warn = 2131034761;

    public static int white = 2131034762;
  }

  public static final class drawable {
    private drawable() {}

    public static int btn1_bg = 2131165305;

    public static int btn2_bg = 2131165306;

    public static int btn3_bg = 2131165307;

    public static int btn_pay_bg = 2131165312;

    public static int menu_bg = 2131165355;

    public static int tab_bg = 2131165406;
  }

  public static final class id {
    private id() {}

    public static int btn_agree = 2131230808;

    public static int btn_copy = 2131230809;

    public static int btn_del = 2131230810;

    public static int btn_disagree = 2131230811;

    public static int btn_forestlocation = 2131230812;

    public static int btn_login = 2131230813;

    public static int btn_nav = 2131230814;

    public static int btn_pay = 2131230815;

    public static int btn_start = 2131230816;

    public static int btn_tracklocation = 2131230817;

    public static int btn_view = 2131230818;

    public static int cb_policy = 2131230821;

    public static int edt_link = 2131230880;

    public static int edt_password = 2131230881;

    public static int edt_username = 2131230882;

    public static int img_ad = 2131230927;

    public static int img_logo = 2131230928;

    public static int img_tab1 = 2131230929;

    public static int img_tab2 = 2131230930;

    public static int img_tab3 = 2131230931;

    public static int img_tab4 = 2131230932;

    public static int img_tab5 = 2131230933;

    public static int layout_ad = 2131230944;

    public static int layout_destory = 2131230945;

    public static int layout_fragment = 2131230946;

    public static int layout_logout = 2131230947;

    public static int layout_map = 2131230948;

    public static int layout_menu = 2131230949;

    public static int layout_policy = 2131230950;

    public static int layout_privacy = 2131230951;

    public static int layout_sync = 2131230952;

    public static int layout_tab = 2131230953;

    public static int layout_tab1 = 2131230954;

    public static int layout_tab2 = 2131230955;

    public static int layout_tab3 = 2131230956;

    public static int layout_tab4 = 2131230957;

    public static int layout_tab5 = 2131230958;

    public static int layout_update = 2131230959;

    public static int layout_user = 2131230960;

    public static int layout_userinfo = 2131230961;

    public static int layout_vip1 = 2131230962;

    public static int layout_vip2 = 2131230963;

    public static int layout_vip3 = 2131230964;

    public static int layout_wechat = 2131230965;

    public static int list_main = 2131230973;

    public static int menu_baidu = 2131230999;

    public static int menu_gaode = 2131231000;

    public static int menu_tengxun = 2131231001;

    public static int txt_ad = 2131231196;

    public static int txt_android_verson = 2131231197;

    public static int txt_area = 2131231198;

    public static int txt_close = 2131231199;

    public static int txt_data = 2131231200;

    public static int txt_flag = 2131231201;

    public static int txt_gps = 2131231202;

    public static int txt_info = 2131231203;

    public static int txt_location = 2131231204;

    public static int txt_name = 2131231205;

    public static int txt_network = 2131231206;

    public static int txt_nodata = 2131231207;

    public static int txt_phone_model = 2131231208;

    public static int txt_point = 2131231209;

    public static int txt_policy = 2131231210;

    public static int txt_present = 2131231211;

    public static int txt_privacy = 2131231212;

    public static int txt_sensor = 2131231213;

    public static int txt_tab1 = 2131231214;

    public static int txt_tab2 = 2131231215;

    public static int txt_tab3 = 2131231216;

    public static int txt_tab4 = 2131231217;

    public static int txt_tab5 = 2131231218;

    public static int txt_time = 2131231219;

    public static int txt_title = 2131231220;

    public static int txt_viewall = 2131231221;

    public static int txt_vip = 2131231222;

    public static int txt_wechat = 2131231223;

    public static int view_statusbar = 2131231230;

    public static int web_view = 2131231237;
  }

  public static final class layout {
    private layout() {}

    public static int activity_first = 2131427356;

    public static int activity_location = 2131427357;

    public static int activity_login = 2131427358;

    public static int activity_main = 2131427359;

    public static int activity_navcorrect = 2131427360;

    public static int activity_view = 2131427361;

    public static int activity_vip = 2131427362;

    public static int activity_web = 2131427363;

    public static int fragment_area = 2131427380;

    public static int fragment_main = 2131427381;

    public static int fragment_person = 2131427382;

    public static int fragment_point = 2131427383;

    public static int fragment_tracker = 2131427384;

    public static int view_area = 2131427446;

    public static int view_loading = 2131427447;

    public static int view_point = 2131427448;

    public static int view_tracker = 2131427449;
  }

  public static final class menu {
    private menu() {}

    public static int location = 2131558400;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int arrow = 2131623936;

    public static int headimg = 2131623937;

    public static int ic_launcher = 2131623938;

    public static int ic_launcher_round = 2131623939;

    public static int nav_correct = 2131623940;

    public static int tab1_1 = 2131623941;

    public static int tab1_2 = 2131623942;

    public static int tab2_1 = 2131623943;

    public static int tab2_2 = 2131623944;

    public static int tab3_1 = 2131623945;

    public static int tab3_2 = 2131623946;

    public static int tab4_1 = 2131623947;

    public static int tab4_2 = 2131623948;

    public static int tab5_1 = 2131623949;

    public static int tab5_2 = 2131623950;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131755036;
  }

  public static final class style {
    private style() {}

    public static int Theme_FineLocation2023 = 2131821082;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131951616;

    public static int data_extraction_rules = 2131951617;
  }
}
