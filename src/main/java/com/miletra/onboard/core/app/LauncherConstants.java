/*
 * Declares tag name strings, a chunk size of 4096 and a false stream default, on top of
 * AppConstants.
 */
package com.miletra.onboard.core.app;

import com.miletra.onboard.common.AppConstants;

public interface LauncherConstants extends AppConstants
{
  String TAG_TYPE  = "type";
  String TAG_HREF = "href";
  String TAG_DEADLINE = "deadline";

  int CHUNK_SIZE = 4096;
  boolean STREAM_DEFAULT = false;
}
