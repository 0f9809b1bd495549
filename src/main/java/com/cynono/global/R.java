package com.cynono.global;

public final class R {
  private R() {}

  public static final class array {
    public static int com_google_firebase_crashlytics_build_ids_arch=0x7f030001;

    public static int com_google_firebase_crashlytics_build_ids_build_id=0x7f030002;

    public static int com_google_firebase_crashlytics_build_ids_lib=0x7f030003;

    private array() {}
  }

  public static final class drawable {
    public static int unity_static_splash=0x7f080241;

    private drawable() {}
  }

  public static final class mipmap {
    public static int app_icon=0x7f0e0000;

    public static int app_icon_round=0x7f0e0001;

    private mipmap() {}
  }

  public static final class string {
    public static int adjust=0x7f11002a;

    public static int android_package_name=0x7f11002b;

    public static int app_name=0x7f11002d;

    public static int bugly_id=0x7f11003c;

    public static int bugly_upload_url=0x7f11003d;

    public static int cg_google_app_id=0x7f110056;

    public static int com_google_firebase_crashlytics_mapping_file_id=0x7f11005c;

    public static int constants=0x7f110086;

    public static int dd_google_app_id=0x7f110097;

    public static int default_web_client_id=0x7f11009b;

    public static int facebook_app_client_token=0x7f1100b2;

    public static int facebook_app_id=0x7f1100b3;

    public static int firebase_database_url=0x7f1100b8;

    public static int game_id=0x7f110186;

    public static int game_view_content_description=0x7f110187;

    public static int gcm_defaultSenderId=0x7f110188;

    public static int google_ad_app_id=0x7f110189;

    public static int google_api_key=0x7f11018a;

    public static int google_app_id=0x7f11018b;

    public static int google_crash_reporting_api_key=0x7f11018c;

    public static int google_storage_bucket=0x7f11018d;

    public static int helpshift=0x7f11018e;

    public static int is_offline_games=0x7f11019c;

    public static int minor_privacy=0x7f1101e4;

    public static int project_id=0x7f11021c;

    public static int rum=0x7f11021d;

    public static int secret_android_game=0x7f110226;

    public static int secret_android_production=0x7f110227;

    public static int secret_android_sandbox=0x7f110228;

    public static int smarthelp=0x7f110234;

    public static int tga=0x7f110236;

    public static int tga_encryption_info=0x7f110237;

    public static int tga_inited_early=0x7f110238;

    public static int umbra_gateway=0x7f1102b7;

    public static int web_config=0x7f1102b9;

    private string() {}
  }
}
