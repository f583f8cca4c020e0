/*
 * Parses XML from a string or a stream into a DOM Document.
 */
package com.miletra.onboard.core.app;

import java.io.InputStream;

import org.w3c.dom.Document;

public interface DocumentFactory {

   public Document parse(String xml) throws Exception;

   public Document parse(InputStream inStream) throws Exception;

}
