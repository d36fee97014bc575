/*
 * Reads a firmware descriptor XML file into a Firmware object. It takes the first firmware element
 * below the root and copies the text of that element's first series, version, url, comment_cn and
 * comment_en children, so the caller gets either a fully filled object or null.
 */
package com.galbero.watchdog.utils;

import com.galbero.lib.data.Firmware;

import java.io.FileInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLParseUtils {
    /**
     * Any failure is caught and turns into null. This includes a missing file, malformed XML, or
     * an absent element whose null item then throws.
     */
    public static Firmware parseFirmwareXml(String xmlPath) {
        Firmware firmware = new Firmware();
        try (FileInputStream stream = new FileInputStream(xmlPath)) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // These settings turn off external entities, external DTD loading, XInclude and entity
            // expansion. Features the parser does not support are skipped, and parsing goes on
            // without them.
            trySetFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
            trySetFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
            trySetFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(stream);
            Element rootElement = doc.getDocumentElement();
            // getElementsByTagName searches descendants only, so a root element that is itself
            // named firmware is not matched. The first nested match at any depth is used.
            Element firmwareElement = (Element) rootElement.getElementsByTagName("firmware").item(0);

            Element series = (Element) firmwareElement.getElementsByTagName("series").item(0);
            Element version = (Element) firmwareElement.getElementsByTagName("version").item(0);
            Element url = (Element) firmwareElement.getElementsByTagName("url").item(0);
            Element comment_cn = (Element) firmwareElement.getElementsByTagName("comment_cn").item(0);
            Element comment_en = (Element) firmwareElement.getElementsByTagName("comment_en").item(0);
            firmware.setSeries(series.getTextContent());
            firmware.setVersion(version.getTextContent());
            firmware.setUrl(url.getTextContent());
            firmware.setComment_cn(comment_cn.getTextContent());
            firmware.setComment_en(comment_en.getTextContent());
        } catch (Exception e) {
            return null;
        }
        return firmware;
    }

    private static void trySetFeature(DocumentBuilderFactory factory, String feature, boolean value) {
        try {
            factory.setFeature(feature, value);
        } catch (ParserConfigurationException ignored) {
            // feature not supported by this parser implementation
        }
    }
}
