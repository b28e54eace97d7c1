package com.google.android.apps.work.dpcsupport;

import android.content.pm.Signature;

/**
 * The Play Store signing certificates that PlayStoreDownloader accepts.
 */
class Constants {

  // PLACEHOLDERS: the Play Store's real release and debug certificates are not available to this
  // build. These values match no real certificate, so any installed Play Store is reported as
  // PLAY_STORE_SIGNATURE_MISMATCH until the real certificates are put here.
  static final Signature PLAY_STORE_RELEASE_KEY = new Signature("00");
  /**
   * PlayStoreDownloader compares the installed Play Store's certificate with these two.
   */
  static final Signature PLAY_STORE_DEBUG_KEY = new Signature("01");
}
