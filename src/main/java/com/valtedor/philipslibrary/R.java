package com.valtedor.philipslibrary;

public final class R {
  private R() {}

  public static final class string {
    public static final int app_name = 2131821550;

    private string() {}
  }
}
