package udk.android.visangviewer.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * One element of a tree that XmlConverter reads from or writes to XML: its tag, attributes, the
 * trimmed text of its last text child, its child elements and the DOM node it came from.
 */
public class XmlElement {

	private Node node;
	private String tagName;
	private Map<String, String> attribute;
	private String textContent;
	private List<XmlElement> children;
	private XmlElement parent;

	public void setNode(Node node) {
		this.node = node;
	}

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	/**
	 * Null when the element has no attributes.
	 */
	public Map<String, String> getAttribute() {
		return attribute;
	}

	public void setAttribute(Map<String, String> attribute) {
		this.attribute = attribute;
	}

	public String getTextContent() {
		return textContent;
	}

	public void setTextContent(String textContent) {
		this.textContent = textContent;
	}

	/**
	 * Null when the element has no child nodes.
	 */
	public List<XmlElement> getChildren() {
		return children;
	}

	public void setChildren(List<XmlElement> children) {
		this.children = children;
	}

	/**
	 * Appends the child and makes this element its parent.
	 */
	public void addChild(XmlElement child) {
		if (children == null)
			children = new ArrayList<XmlElement>();
		child.setParent(this);
		children.add(child);
	}

	public XmlElement getParent() {
		return parent;
	}

	public void setParent(XmlElement parent) {
		this.parent = parent;
	}
}
