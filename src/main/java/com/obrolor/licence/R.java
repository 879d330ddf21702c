package com.obrolor.licence;

public final class R {
  private R() {}
}
