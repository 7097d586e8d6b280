/*
 * Parses XML text into a DOM document with the platform JAXP parser, turning every parser failure
 * into IOException so callers handle a single exception type.
 */
package com.belrito.android.helper;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class XmlUtils {

    /** Parses an XML text into a DOM document; a parse failure is thrown as IOException. */
    public static Document parseXml(String xml, boolean namespaceAware) throws IOException {
        try {
            // A new factory is made on each call, so the namespace setting never carries over to
            // other calls.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(namespaceAware);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException | SAXException e) {
            // The parser's error is kept as the cause of the IOException.
            throw new IOException("Cannot parse XML: " + e.getMessage(), e);
        }
    }
}
