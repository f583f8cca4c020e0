/*
 * The three outcomes of a hash check: none, match or mismatch.
 */
package com.miletra.onboard.core.cache;

enum HashResult
{
  NONE,
  MATCH,
  MISMATCH
}
