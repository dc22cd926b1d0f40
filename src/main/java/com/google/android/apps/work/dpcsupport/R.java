package com.google.android.apps.work.dpcsupport;

public final class R {
  private R() {}

  public static final class attr {
    public static final int buttonSize = 0x7f040057;
    public static final int circleCrop = 0x7f04007c;
    public static final int colorScheme = 0x7f040094;
    public static final int imageAspectRatio = 0x7f040102;
    public static final int imageAspectRatioAdjust = 0x7f040103;
    public static final int scopeUris = 0x7f04018f;

    private attr() {}
  }
  public static final class color {
    public static final int common_google_signin_btn_text_dark = 0x7f060030;
    public static final int common_google_signin_btn_text_dark_default = 0x7f060031;
    public static final int common_google_signin_btn_text_dark_disabled = 0x7f060032;
    public static final int common_google_signin_btn_text_dark_focused = 0x7f060033;
    public static final int common_google_signin_btn_text_dark_pressed = 0x7f060034;
    public static final int common_google_signin_btn_text_light = 0x7f060035;
    public static final int common_google_signin_btn_text_light_default = 0x7f060036;
    public static final int common_google_signin_btn_text_light_disabled = 0x7f060037;
    public static final int common_google_signin_btn_text_light_focused = 0x7f060038;
    public static final int common_google_signin_btn_text_light_pressed = 0x7f060039;

    private color() {}
  }
  public static final class drawable {
    public static final int common_full_open_on_phone = 0x7f08006a;
    public static final int common_google_signin_btn_icon_dark = 0x7f08006b;
    public static final int common_google_signin_btn_icon_dark_focused = 0x7f08006c;
    public static final int common_google_signin_btn_icon_dark_normal = 0x7f08006d;
    public static final int common_google_signin_btn_icon_light = 0x7f080070;
    public static final int common_google_signin_btn_icon_light_focused = 0x7f080071;
    public static final int common_google_signin_btn_icon_light_normal = 0x7f080072;
    public static final int common_google_signin_btn_text_dark = 0x7f080074;
    public static final int common_google_signin_btn_text_dark_focused = 0x7f080075;
    public static final int common_google_signin_btn_text_dark_normal = 0x7f080076;
    public static final int common_google_signin_btn_text_light = 0x7f080079;
    public static final int common_google_signin_btn_text_light_focused = 0x7f08007a;
    public static final int common_google_signin_btn_text_light_normal = 0x7f08007b;

    private drawable() {}
  }
  public static final class id {
    public static final int adjust_height = 0x7f090058;
    public static final int adjust_width = 0x7f090059;
    public static final int auto = 0x7f090096;
    public static final int dark = 0x7f0900bb;
    public static final int icon_only = 0x7f090100;
    public static final int light = 0x7f09010d;
    public static final int none = 0x7f090128;
    public static final int standard = 0x7f09017b;
    public static final int wide = 0x7f0901aa;

    private id() {}
  }
  public static final class integer {
    public static final int google_play_services_version = 0x7f0a0008;

    private integer() {}
  }
  public static final class string {
    public static final int common_google_play_services_enable_button = 0x7f0e010c;
    public static final int common_google_play_services_enable_text = 0x7f0e010d;
    public static final int common_google_play_services_enable_title = 0x7f0e010e;
    public static final int common_google_play_services_install_button = 0x7f0e010f;
    public static final int common_google_play_services_install_title = 0x7f0e0111;
    public static final int common_google_play_services_notification_ticker = 0x7f0e0113;
    public static final int common_google_play_services_unknown_issue = 0x7f0e0114;
    public static final int common_google_play_services_unsupported_text = 0x7f0e0115;
    public static final int common_google_play_services_update_button = 0x7f0e0116;
    public static final int common_google_play_services_update_text = 0x7f0e0117;
    public static final int common_google_play_services_update_title = 0x7f0e0118;
    public static final int common_google_play_services_updating_text = 0x7f0e0119;
    public static final int common_google_play_services_wear_update_text = 0x7f0e011a;
    public static final int common_open_on_phone = 0x7f0e011b;
    public static final int common_signin_button_text = 0x7f0e011c;
    public static final int common_signin_button_text_long = 0x7f0e011d;

    private string() {}
  }
  public static final class styleable {
    public static final int[] LoadingImageView = { 0x7f04007c, 0x7f040102, 0x7f040103 };
    public static final int LoadingImageView_circleCrop = 0;
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_imageAspectRatioAdjust = 2;
    public static final int[] SignInButton = { 0x7f040057, 0x7f040094, 0x7f04018f };
    public static final int SignInButton_buttonSize = 0;
    public static final int SignInButton_colorScheme = 1;
    public static final int SignInButton_scopeUris = 2;

    private styleable() {}
  }
}
