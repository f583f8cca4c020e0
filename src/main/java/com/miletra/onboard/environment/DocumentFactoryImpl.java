/*
 * Turns a descriptor location or stream into a DOM Document. A URI-style location is opened
 * through a transport from the injected factory, and anything else is read as a local file. Both
 * paths feed the stream parser.
 */
package com.miletra.onboard.environment;

import com.miletra.onboard.core.app.DocumentFactory;
import com.miletra.onboard.util.FileUtil;
import com.miletra.onboard.util.comms.ResourceTransport;
import com.miletra.onboard.util.comms.ResourceTransportFactory;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Parses descriptors. A string is a launch location: an http(s) or file URL, fetched through the
 * transport factory, or else a local file path.
 */
class DocumentFactoryImpl implements DocumentFactory {

    private final ResourceTransportFactory transportFactory;

    DocumentFactoryImpl(ResourceTransportFactory transportFactory) {
        this.transportFactory = transportFactory;
    }

    @Override
    public Document parse(String location) throws Exception {
        if (FileUtil.startsWithUriInfo(location)) {
            ResourceTransport transport = transportFactory.connect(location);
            try (InputStream is = transport.getInputStream()) {
                return parse(is);
            } finally {
                // Runs after try-with-resources has closed the stream, and also when reading or
                // parsing failed after the connection was made.
                transport.close();
            }
        }
        try (InputStream is = new FileInputStream(location)) {
            return parse(is);
        }
    }

    @Override
    public Document parse(InputStream inStream) throws Exception {
        // A fresh factory with default settings is made on each call; the caller's stream is read
        // but not closed here.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        return factory.newDocumentBuilder().parse(inStream);
    }
}
