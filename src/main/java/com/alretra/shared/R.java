package com.alretra.shared;

public final class R {
  private R() {}
}
