package com.torlelor.android.plus;

public final class R {
  private R() { }
  public static final class color {
    private color() { }
    public static int black = 0x7f06002e;
    public static int ic_launcher_background = 0x7f0600ae;
  }
  public static final class drawable {
    private drawable() { }
    public static int bloomberg = 0x7f08007f;

    public static int bloomberg_grey = 0x7f080080;
    public static int ic_launcher = 0x7f08018a;

    public static int ic_launcher_foreground = 0x7f08018b;
    public static int ic_pause = 0x7f08021c;
    public static int ic_pause_white = 0x7f08021d;
    public static int ic_play = 0x7f08021e;
    public static int ic_play_notification = 0x7f08021f;
    public static int ic_play_white = 0x7f080220;
    public static int node_modules_bloomberg_mediamobileverticalspaywall_images_m_digital_slide_1 = 0x7f0802e6;
    public static int node_modules_bloomberg_mediamobileverticalspaywall_images_m_digital_slide_2 = 0x7f0802e7;
    public static int node_modules_bloomberg_mediamobileverticalspaywall_images_m_digital_slide_3 = 0x7f0802e8;
    public static int node_modules_bloomberg_mediamobileverticalspaywall_images_m_digital_slide_4 = 0x7f0802e9;
    public static int node_modules_bloomberg_mediamobileverticalspaywall_images_m_digital_slide_5 = 0x7f0802ea;
    public static int node_modules_bloomberg_mediamobileverticalspaywall_images_t_digital_slide_1 = 0x7f0802eb;
    public static int node_modules_bloomberg_mediamobileverticalspaywall_images_t_digital_slide_2 = 0x7f0802ec;
    public static int node_modules_bloomberg_mediamobileverticalspaywall_images_t_digital_slide_3 = 0x7f0802ed;
    public static int node_modules_bloomberg_mediamobileverticalspaywall_images_t_digital_slide_4 = 0x7f0802ee;
    public static int node_modules_bloomberg_mediamobileverticalspaywall_images_t_digital_slide_5 = 0x7f0802ef;
    public static int node_modules_reactnativedropdownpicker_src_themes_dark_icons_arrowdown = 0x7f0802f0;
    public static int node_modules_reactnativedropdownpicker_src_themes_dark_icons_arrowup = 0x7f0802f1;
    public static int node_modules_reactnativedropdownpicker_src_themes_dark_icons_close = 0x7f0802f2;
    public static int node_modules_reactnativedropdownpicker_src_themes_dark_icons_tick = 0x7f0802f3;
    public static int node_modules_reactnativedropdownpicker_src_themes_light_icons_arrowdown = 0x7f0802f4;
    public static int node_modules_reactnativedropdownpicker_src_themes_light_icons_arrowup = 0x7f0802f5;
    public static int node_modules_reactnativedropdownpicker_src_themes_light_icons_close = 0x7f0802f6;
    public static int node_modules_reactnativedropdownpicker_src_themes_light_icons_tick = 0x7f0802f7;
    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f0802f8;
    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f0802f9;
    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f0802fa;
    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f0802fb;
    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f0802fc;
    public static int node_modules_reactnavigation_materialtoptabs_node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f0802fd;
    public static int node_modules_reactnavigation_materialtoptabs_node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f0802fe;
    public static int node_modules_reactnavigation_materialtoptabs_node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f0802ff;
    public static int node_modules_reactnavigation_materialtoptabs_node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f080300;
    public static int node_modules_reactnavigation_materialtoptabs_node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f080301;
    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f080302;
    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f080303;
    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f080304;
    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f080305;
    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f080306;
    public static int node_modules_reactnavigation_stack_node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f080307;
    public static int node_modules_reactnavigation_stack_node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f080308;
    public static int node_modules_reactnavigation_stack_node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f080309;
    public static int node_modules_reactnavigation_stack_node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f08030a;
    public static int node_modules_reactnavigation_stack_node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f08030b;
    public static int rn_edit_text_material = 0x7f080351;
    public static int splash_logo = 0x7f080359;
    public static int splashscreen = 0x7f08035a;
    public static int src_features_businessweek_images_businessweekarchiveplaceholder = 0x7f08035b;
    public static int src_screens_businessweek_assets_businessweekarchiveplaceholder = 0x7f08035c;
  }
  public static final class id {
    private id() { }
    public static int ccpa_container = 0x7f0a00c1;
    public static int cmp_container = 0x7f0a00c2;
	  public static int spinner = 0x7f0a030b;
  }
  public static final class integer {
    private integer() { }
    public static int react_native_dev_server_port = 0x7f0b004b;
  }
  public static final class layout {
    private layout() { }
    public static int ccpa_activity = 0x7f0d0029;
    public static int cmp_activity = 0x7f0d002a;
  }
  public static final class mipmap {
    private mipmap() { }
    public static int bloomberg_grey = 0x7f100000;
    public static int ic_launcher = 0x7f100001;
    public static int ic_launcher_round = 0x7f100002;
  }
  public static final class raw {
    private raw() { }
    public static int keep = 0x7f120003;
  }
  public static final class string {
    private string() { }
    public static int app_name = 0x7f13001f;
    public static int default_web_client_id = 0x7f1300b3;
    public static int facebook_app_id = 0x7f13010f;
    public static int facebook_client_token = 0x7f130110;
    public static int firebase_database_url = 0x7f130117;
    public static int gcm_defaultSenderId = 0x7f130119;
    public static int google_api_key = 0x7f13011b;
    public static int google_app_id = 0x7f13011c;
    public static int google_cast_app_id = 0x7f13011d;
    public static int google_crash_reporting_api_key = 0x7f13011e;
    public static int google_storage_bucket = 0x7f13011f;
    public static int perimeter_x_prod_app_id = 0x7f1301c8;
    public static int perimeter_x_staging_app_id = 0x7f1301c9;
    public static int project_id = 0x7f1301d5;
    public static int react_native_dev_server_ip = 0x7f1301d8;
  }
  public static final class style {
    private style() { }
    public static int AppTheme = 0x7f14000d;
  }
  public static final class xml {
    private xml() { }
    public static int automotive_app_desc = 0x7f160003;
    public static int filepaths = 0x7f160008;
    public static int network_security_config = 0x7f16000b;
  }
}
