package net.misara.merchant.common.utils.xml;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An XML document held in memory (W3C DOM), e.g. {@code new XMLDocument("<xml/>")}, whose root
 * element is reached through getElement().
 *
 * Paths of the XMLElement methods are relative to the element they are called on: child element
 * names separated by '/', each step taking the first child of that name; the last step may be
 * "@name" to address an attribute. An empty path addresses the element itself. For example
 * {@code root.getValue("trade/@id")} reads attribute id of the first child trade of root.
 */
public class XMLDocument {

    private final Document document;

    /**
     * Parses the text. DOCTYPE declarations are refused, so no external entity is read. Text that
     * is not well-formed XML throws IllegalArgumentException.
     */
    public XMLDocument(String xml) {
        this.document = parse(xml);
    }

    public XMLElement getElement() {
        return new DomElement(document.getDocumentElement());
    }

    /**
     * The whole document as text, without an XML declaration.
     */
    public String getXML() {
        return serialize(document);
    }

    private static Document parse(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            return builder.parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Not well-formed XML: " + e.getMessage(), e);
        }
    }

    private static String serialize(Node node) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String[] steps(String path) {
        List<String> result = new ArrayList<>();
        if (path != null) {
            for (String step : path.split("/")) {
                if (!step.isEmpty()) {
                    result.add(step);
                }
            }
        }
        return result.toArray(new String[0]);
    }

    private static boolean isAttribute(String step) {
        return step.startsWith("@");
    }

    private static List<Element> childElements(Element parent) {
        List<Element> result = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                result.add((Element) child);
            }
        }
        return result;
    }

    private static Element firstChild(Element parent, String name) {
        for (Element child : childElements(parent)) {
            if (child.getTagName().equals(name)) {
                return child;
            }
        }
        return null;
    }

    /**
     * The DOM element behind one XMLElement.
     */
    private static class DomElement implements XMLElement {

        private Element element;

        DomElement(Element element) {
            this.element = element;
        }

        private Document doc() {
            return element.getOwnerDocument();
        }

        /** The element reached by the given element steps, or null. */
        private Element find(String[] steps, int count) {
            Element current = element;
            for (int i = 0; i < count && current != null; i++) {
                current = firstChild(current, steps[i]);
            }
            return current;
        }

        /** The element reached by the given element steps, created where missing. */
        private Element findOrCreate(String[] steps, int count) {
            Element current = element;
            for (int i = 0; i < count; i++) {
                Element next = firstChild(current, steps[i]);
                if (next == null) {
                    next = doc().createElement(steps[i]);
                    current.appendChild(next);
                }
                current = next;
            }
            return current;
        }

        /** Parses an XML fragment (one or more nodes) into nodes of this document. */
        private List<Node> fragment(String xml) {
            Element wrapper = parse("<fragment>" + xml + "</fragment>").getDocumentElement();
            List<Node> nodes = new ArrayList<>();
            for (Node child = wrapper.getFirstChild(); child != null; child = child.getNextSibling()) {
                nodes.add(doc().importNode(child, true));
            }
            return nodes;
        }

        private Node childElementAt(int index) {
            List<Element> children = childElements(element);
            return index >= 0 && index < children.size() ? children.get(index) : null;
        }

        @Override
        public String getValue(String path) {
            String[] steps = steps(path);
            if (steps.length > 0 && isAttribute(steps[steps.length - 1])) {
                Element target = find(steps, steps.length - 1);
                String name = steps[steps.length - 1].substring(1);
                return target != null && target.hasAttribute(name) ? target.getAttribute(name) : null;
            }
            Element target = find(steps, steps.length);
            return target == null ? null : target.getTextContent();
        }

        @Override
        public List<XMLElement> getChildren() {
            List<XMLElement> result = new ArrayList<>();
            for (Element child : childElements(element)) {
                result.add(new DomElement(child));
            }
            return result;
        }

        @Override
        public String getName() {
            return element.getTagName();
        }

        @Override
        public void setName(String name) {
            element = (Element) doc().renameNode(element, null, name);
        }

        @Override
        public int getAttributeCount() {
            return element.getAttributes().getLength();
        }

        @Override
        public String getAttributeName(int i) {
            return element.getAttributes().item(i).getNodeName();
        }

        /**
         * Creates missing elements along the path. A null value empties an element and removes an
         * attribute.
         */
        @Override
        public void setValue(String path, String value) {
            String[] steps = steps(path);
            if (steps.length > 0 && isAttribute(steps[steps.length - 1])) {
                Element target = findOrCreate(steps, steps.length - 1);
                String name = steps[steps.length - 1].substring(1);
                if (value == null) {
                    target.removeAttribute(name);
                } else {
                    target.setAttribute(name, value);
                }
                return;
            }
            findOrCreate(steps, steps.length).setTextContent(value);
        }

        @Override
        public void setValueIfNotNull(String path, String value) {
            if (value != null) {
                setValue(path, value);
            }
        }

        /**
         * Line breaks are stored as the NEWLINE marker, so the value stays on one line.
         */
        @Override
        public void setMultiLineValue(String path, String value) {
            setValue(path, value == null ? null : value.replace("\r\n", NEWLINE).replace("\n", NEWLINE));
        }

        @Override
        public String getMultiLineValue(String path) {
            String value = getValue(path);
            return value == null ? null : value.replace(NEWLINE, "\n");
        }

        @Override
        public String getXML() {
            return serialize(element);
        }

        @Override
        public List<XMLElement> selectNodes(String xpath) {
            List<XMLElement> result = new ArrayList<>();
            try {
                NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath()
                        .evaluate(xpath, element, XPathConstants.NODESET);
                for (int i = 0; i < nodes.getLength(); i++) {
                    if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        result.add(new DomElement((Element) nodes.item(i)));
                    }
                }
            } catch (Exception e) {
                throw new IllegalArgumentException("Bad XPath: " + xpath, e);
            }
            return result;
        }

        @Override
        public XMLElement selectSingleNode(String xpath) {
            List<XMLElement> nodes = selectNodes(xpath);
            return nodes.isEmpty() ? null : nodes.get(0);
        }

        @Override
        public String getText() {
            return element.getTextContent();
        }

        @Override
        public void setText(String text) {
            element.setTextContent(text);
        }

        /**
         * Appends a new element at the path; elements before the last step are reused or created.
         */
        @Override
        public XMLElement add(String path) {
            String[] steps = steps(path);
            Element parent = findOrCreate(steps, steps.length - 1);
            Element child = doc().createElement(steps[steps.length - 1]);
            parent.appendChild(child);
            return new DomElement(child);
        }

        @Override
        public XMLElement add(String path, String valueIn) {
            XMLElement added = add(path);
            added.setText(valueIn);
            return added;
        }

        /**
         * The texts of all elements named by the last step under the element the other steps
         * reach.
         */
        @Override
        public List<String> getArray(String path) {
            List<String> result = new ArrayList<>();
            String[] steps = steps(path);
            Element parent = find(steps, steps.length - 1);
            if (parent != null) {
                for (Element child : childElements(parent)) {
                    if (child.getTagName().equals(steps[steps.length - 1])) {
                        result.add(child.getTextContent());
                    }
                }
            }
            return result;
        }

        /**
         * Child element names to their text, in document order; a repeated name keeps the last.
         */
        @Override
        public Map<String, String> getMap() {
            Map<String, String> result = new LinkedHashMap<>();
            for (Element child : childElements(element)) {
                result.put(child.getTagName(), child.getTextContent());
            }
            return result;
        }

        /**
         * Appends the nodes of an XML fragment as children.
         */
        @Override
        public void append(String string) {
            for (Node node : fragment(string)) {
                element.appendChild(node);
            }
        }

        /**
         * Inserts the nodes of an XML fragment before child element i (at the end when there is
         * none).
         */
        @Override
        public void insertXMLBefore(int i, String string) {
            Node before = childElementAt(i);
            for (Node node : fragment(string)) {
                element.insertBefore(node, before);
            }
        }

        /**
         * Removes every element named by the last step under the element the other steps reach.
         */
        @Override
        public void removeChildren(String path) {
            String[] steps = steps(path);
            Element parent = find(steps, steps.length - 1);
            if (parent != null) {
                for (Element child : childElements(parent)) {
                    if (child.getTagName().equals(steps[steps.length - 1])) {
                        parent.removeChild(child);
                    }
                }
            }
        }

        /**
         * Removes the child elements from index from (inclusive) to index to (exclusive).
         */
        @Override
        public void removeChildren(int from, int to) {
            List<Element> children = childElements(element);
            for (int i = Math.max(from, 0); i < Math.min(to, children.size()); i++) {
                element.removeChild(children.get(i));
            }
        }

        /**
         * Inserts a new element before child element index (at the end when there is none).
         */
        @Override
        public XMLElement insertBefore(int index, String elementName) {
            Element child = doc().createElement(elementName);
            element.insertBefore(child, childElementAt(index));
            return new DomElement(child);
        }

        /**
         * The index of the first child element with this name at or after index i, or -1.
         */
        @Override
        public int indexByName(String name, int i) {
            List<Element> children = childElements(element);
            for (int index = Math.max(i, 0); index < children.size(); index++) {
                if (children.get(index).getTagName().equals(name)) {
                    return index;
                }
            }
            return -1;
        }

        @Override
        public void removeAttribute(String string) {
            element.removeAttribute(string);
        }

        @Override
        public int getChildrenCount() {
            return childElements(element).size();
        }

        @Override
        public boolean hasChildren() {
            return getChildrenCount() > 0;
        }

        @Override
        public boolean hasAttribute(String attributeName) {
            return element.hasAttribute(attributeName);
        }

        @Override
        public void removeEmptyAttributes() {
            NamedNodeMap attributes = element.getAttributes();
            for (int i = attributes.getLength() - 1; i >= 0; i--) {
                Attr attribute = (Attr) attributes.item(i);
                if (attribute.getValue().isEmpty()) {
                    element.removeAttributeNode(attribute);
                }
            }
        }

        /**
         * Replaces the content with one CDATA section.
         */
        @Override
        public void setCdata(String cdataString) {
            element.setTextContent(null);
            element.appendChild(doc().createCDATASection(cdataString == null ? "" : cdataString));
        }

        /**
         * attributes are name, value pairs, e.g. addWithAttributes("item", "id", "7").
         */
        @Override
        public XMLElement addWithAttributes(String elementName, String... attributes) {
            XMLElement added = add(elementName);
            Element child = ((DomElement) added).element;
            for (int i = 0; i + 1 < attributes.length; i += 2) {
                child.setAttribute(attributes[i], attributes[i + 1]);
            }
            return added;
        }

        @Override
        public XMLElement getOrAdd(String path) {
            String[] steps = steps(path);
            return new DomElement(findOrCreate(steps, steps.length));
        }

        /**
         * The path of this element from the root element (empty for the root).
         */
        @Override
        public String getPath() {
            return getPath(getRoot());
        }

        /**
         * The path of this element from the given ancestor (empty for the ancestor itself), usable
         * with that ancestor's path methods.
         */
        @Override
        public String getPath(XMLElement from) {
            Element ancestor = ((DomElement) from).element;
            StringBuilder path = new StringBuilder();
            for (Node node = element; node != ancestor; node = node.getParentNode()) {
                if (node == null || node.getNodeType() != Node.ELEMENT_NODE) {
                    throw new IllegalArgumentException(from.getName() + " is not an ancestor of " + getName());
                }
                Node parent = node.getParentNode();
                if (parent instanceof Element && firstChild((Element) parent, node.getNodeName()) != node) {
                    throw new IllegalArgumentException(getName() + " cannot be addressed by a path from " + from.getName());
                }
                path.insert(0, path.length() == 0 ? node.getNodeName() : node.getNodeName() + "/");
            }
            return path.toString();
        }

        @Override
        public XMLElement getParent() {
            Node parent = element.getParentNode();
            return parent != null && parent.getNodeType() == Node.ELEMENT_NODE ? new DomElement((Element) parent) : null;
        }

        @Override
        public XMLElement getRoot() {
            return new DomElement(doc().getDocumentElement());
        }
    }
}
