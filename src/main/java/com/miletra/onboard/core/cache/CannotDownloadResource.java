/*
 * Checked exception for a resource that could not be downloaded; it keeps the resolved context and
 * puts its urlString in the message.
 */
package com.miletra.onboard.core.cache;

@SuppressWarnings("serial")
class CannotDownloadResource extends Exception
{
  private final ResolvedResourceContext context;

  public CannotDownloadResource(final ResolvedResourceContext context)
  {
    super("Unable to download resource: " + context.urlString);
    this.context = context;
  }

  public ResolvedResourceContext getContext()
  {
    return this.context;
  }
}
