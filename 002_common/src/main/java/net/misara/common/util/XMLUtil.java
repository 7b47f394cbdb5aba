package net.misara.common.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLUtil {

    /**
     * Parses an XML document into nested maps keyed by element local name (namespace prefixes
     * are dropped, so soap:Envelope is "Envelope"). The returned map holds one entry, the root
     * element. An element with child elements becomes a map of its children; one without becomes
     * its text (CDATA included, not trimmed). A name repeated among siblings becomes a list of the
     * values in document order. Attributes are not kept.
     * For example {@code <alipay><is_success>T</is_success></alipay>} gives
     * {alipay={is_success=T}}. Input that is not well-formed XML, or declares a DOCTYPE, throws
     * IOException.
     */
    public static Map<String, Object> xml2map(String xml) throws IOException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // parse without DTDs or external entities
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // report parse errors only through the exception, not on stderr
            builder.setErrorHandler(new DefaultHandler());
            document = builder.parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("cannot parse XML: " + e.getMessage(), e);
        }

        Element root = document.getDocumentElement();
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(nameOf(root), valueOf(root));
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Object valueOf(Element element) {
        Map<String, Object> children = new LinkedHashMap<>();
        boolean hasChildElements = false;
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            hasChildElements = true;
            Element child = (Element) node;
            String name = nameOf(child);
            Object value = valueOf(child);
            if (children.containsKey(name)) {
                // a child value is a String or a Map, so a List here can only be an earlier repeat
                Object existing = children.get(name);
                List<Object> list;
                if (existing instanceof List) {
                    list = (List<Object>) existing;
                } else {
                    list = new ArrayList<>();
                    list.add(existing);
                    children.put(name, list);
                }
                list.add(value);
            } else {
                children.put(name, value);
            }
        }
        if (!hasChildElements) {
            return element.getTextContent();
        }
        return children;
    }

    private static String nameOf(Element element) {
        return element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
    }
}
