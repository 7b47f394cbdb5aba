/*
 * Defines the contract for a navigable XML node: values are read and written by path, children and
 * parents are walked as further XMLElement objects, XPath queries return matching nodes, and the
 * whole subtree can be serialized with getXML. Path syntax, and what a missing node yields, are
 * left to implementing classes.
 */
package net.misara.merchant.common.utils.xml;

import java.util.List;
import java.util.Map;

public interface XMLElement {

	/**
	 * Shared marker string exposed to callers and implementations; no method in this interface
	 * refers to it.
	 */
	public static final String NEWLINE = "[^NEWLINE^]";

	public String getValue(String path);

	public List<XMLElement> getChildren();

	public String getName();

	public void setName(String name);

	public int getAttributeCount();

	public String getAttributeName(int i);

	public void setValue(String path, String value);

	public void setValueIfNotNull(String path, String value);

	public void setMultiLineValue(String path, String value);

	public String getMultiLineValue(String path);

	public String getXML();

	public List<XMLElement> selectNodes(String xpath);

	public XMLElement selectSingleNode(String xpath);

	public String getText();

	public void setText(String text);

	public XMLElement add(String path);

	public XMLElement add(String path, String valueIn);

	public List<String> getArray(String path);

	public Map<String, String> getMap();

	public void append(String string);

	public void insertXMLBefore(int i, String string);

	public void removeChildren(String path);

	public void removeChildren(int from, int to);

	public XMLElement insertBefore(int index, String elementName);

	public int indexByName(String name, int i);

	public void removeAttribute(String string);

	public int getChildrenCount();

	public boolean hasChildren();

	public boolean hasAttribute(String attributeName);

	public void removeEmptyAttributes();

	public void setCdata(String cdataString);
	
	/**
	 * Attributes arrive as a varargs list of strings; how they pair into names and values is up to
	 * the implementation.
	 */
	public XMLElement addWithAttributes(String elementName,String... attributes);

	public XMLElement getOrAdd(String path);//if not found, add;
	
	public String getPath();
	
	public String getPath(XMLElement from);

	public XMLElement getParent();

	public XMLElement getRoot();

}
