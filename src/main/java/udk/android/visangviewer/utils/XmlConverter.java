/*
 * Converts between XML and a tree of XmlElement objects, each holding a tag name, an attribute
 * map, trimmed text, a parent link and its source DOM node. Reading builds a DOM with the platform
 * parser and then walks it recursively through getChildren and getAttributes. Writing either
 * renders the tree straight to a string in toString, or rebuilds a DOM with addElement and
 * serializes it with a Transformer. The lookup helpers search one list by tag name, follow a "->"
 * separated path, or search depth-first through all descendants.
 */
package udk.android.visangviewer.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlConverter {

	/**
	 * Opens the file, parses it and closes the stream in every case; any failure, including a
	 * missing file or malformed XML, is logged and yields null rather than an exception.
	 */
	public List<XmlElement> parse(String filepath) {
		List<XmlElement> ret = null;

		FileInputStream fis = null;
		try {
			fis = new FileInputStream( filepath );
			ret = parse( fis );
		} catch (Exception e) {
            LogEx.e(e);
		}
		finally {

            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
		}
		return ret;
	}

	public List<XmlElement> parse(InputStream is) throws ParserConfigurationException, SAXException, IOException {
		List<XmlElement> ret = null;

		// Init Parser
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 외부 엔티티를 읽지 않도록 설정 (지원하지 않는 파서에서는 무시)
		try {
			// Parsers without these features throw here; the empty catch lets parsing go on with
			// the parser's defaults.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
		}
		DocumentBuilder builder = factory.newDocumentBuilder();

		// Parsing
		Document doc = builder.parse( is );
		// With exactly one top-level child, such as a document whose only top-level node is its
		// root element, that node becomes the single root with no parent set; otherwise, e.g. when
		// a comment or doctype sits beside the root, getChildren keeps only the element nodes.
		NodeList nodes = doc.getChildNodes();

		// Check Root
		if(nodes.getLength() == 1) {
			Node node = nodes.item( 0 );

			XmlElement root = new XmlElement();

			root.setNode( node );
			root.setTagName( node.getNodeName() );
			if( node.hasAttributes() )
				root.setAttribute( getAttributes( node ) );
			// 자식 노드가 있으면 하위 요소로 등록
			if( node.hasChildNodes() ) {
				root.setChildren( getChildren( node.getChildNodes(), root ) );
			}

			// Text follows the same last-child rule as in getChildren.
			Node tChildNode = node.getLastChild();
			if(tChildNode != null){
				if(tChildNode.getNodeType() == Node.TEXT_NODE){
					root.setTextContent(tChildNode.getTextContent().trim());
				}
			}

			ret = new ArrayList<XmlElement>();
			ret.add( root );
		}
		// Not Root
		else
			ret = getChildren( nodes );

		return ret;
	}

	public List<XmlElement> getChildren(NodeList nodes) {
		return getChildren( nodes, null );
	}

	/**
	 * Recursively converts only the element nodes of the list, skipping text, comment and other
	 * node types, and links each new element to parent when one is given; attributes and children
	 * are filled in before the element is added, so each returned entry is a complete subtree.
	 */
	public List<XmlElement> getChildren(NodeList nodes, XmlElement parent) {
		List<XmlElement> ret = new ArrayList<XmlElement>();

		int length = nodes.getLength();

		for(int a = 0 ; a < length ; a++){
			Node node = nodes.item( a );

			if( node.getNodeType() == Node.ELEMENT_NODE ){
				XmlElement elem = new XmlElement();

				elem.setNode( node );
				elem.setTagName( node.getNodeName() );

				if( parent != null )
					elem.setParent( parent );
				if( node.hasAttributes() )
					elem.setAttribute( getAttributes( node ) );
				if( node.hasChildNodes() )
					elem.setChildren( getChildren( node.getChildNodes(), elem ) );

				// Only the last child is read as text, and only when it is a text node:
				// <a>x<b/>y</a> gives "y", while <a>x<b/></a> sets no text; surrounding whitespace
				// is trimmed.
				Node tChildNode = node.getLastChild();
				if(tChildNode != null){
					if(tChildNode.getNodeType() == Node.TEXT_NODE){
						elem.setTextContent(tChildNode.getTextContent().trim());
					}

				}


				ret.add( elem );
			}
		}

		return ret;
	}

	/**
	 * Copies every attribute into a HashMap keyed by name, so source attribute order is not kept;
	 * a node whose attribute map is empty gives an empty map.
	 */
	public Map<String, String> getAttributes(Node node) {
		Map<String, String> ret = new HashMap<String, String>();

		NamedNodeMap attributes = node.getAttributes();
		for(int a = 0 ; a < attributes.getLength() ; a++)
			ret.put( attributes.item( a ).getNodeName(), attributes.item( a ).getNodeValue() );

		return ret;
	}

	public String toString(List<XmlElement> elementList) {
		return toString(elementList, null);
	}
	
	/**
	 * A null builder marks the top-level call, which creates the buffer and writes the XML
	 * declaration once; recursive calls for children share the same builder and their return value
	 * is ignored. Example: an element "a" with attribute x="1", text "t&" and no children renders
	 * as <a x="1" >t&amp;</a>.
	 */
	public String toString(List<XmlElement> elementList, StringBuilder builder) {
		if(builder == null) {
			builder = new StringBuilder();
			builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		}
		
		for(XmlElement element : elementList) {
			String startTagName = element.getTagName();
			String content = element.getTextContent();
			Map<String,String> attributeMap = element.getAttribute();
			
			builder.append("<"+startTagName);
			
			if(attributeMap != null) {
				builder.append(" "+getMapString(attributeMap)+" >");
			}
			else {
				builder.append(">");
			}
			
			if(content != null) {
				builder.append(escapeXml(content));
			}
			if(element.getChildren() != null) {
				toString(element.getChildren(), builder);
			}
			
			builder.append("</"+startTagName+">");
		}
		
		return builder.toString();
	}
	
	/**
	 * Joins entries as key="value" separated by single spaces, escaping only the values; entries
	 * appear in the map's own iteration order.
	 */
	private String getMapString(Map<String,String> map) {
		StringBuilder builder = new StringBuilder();

		Iterator<String> iterator = map.keySet().iterator();

		while(iterator.hasNext()) {
			String key = iterator.next();
			builder.append(key+"=\""+escapeXml(String.valueOf(map.get(key)))+"\"");

			if(iterator.hasNext()) {
				builder.append(" ");
			}
		}
		return builder.toString();
	}

	/**
	 * The ampersand is replaced first so the & of entities made by the later replacements is not
	 * escaped again: "<&" becomes "&lt;&amp;", not "&amp;lt;&amp;".
	 */
	public static String escapeXml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Searches only the given level and returns the first element whose tag equals tagName, or
	 * null when the list is null or nothing matches.
	 */
	public XmlElement getElementByTagName(List<XmlElement> elementList, String tagName) {
		if(elementList != null) {
			XmlElement element = null;

			for( XmlElement no : elementList )
				if(no.getTagName().equals(tagName)) {
					element = no;
					break;
				}
			
			return element;
		}
		else {
			return null;
		}
	}
	
	public XmlElement getElementByTagPath(List<XmlElement> elementList, String tagPath) {
		return getElementByTagPath(elementList, tagPath, "->");
	}
	
	/**
	 * Each segment is looked up among the children of the previous match: for "book->page" it
	 * finds "book" at the top level, then "page" among its children. When a segment is not found
	 * the list stays unchanged, so the next segment is searched at that same level, and the result
	 * is whatever the last segment's lookup returned. token is used as a regular expression by
	 * String.split.
	 */
	public XmlElement getElementByTagPath(List<XmlElement> elementList, String tagPath, String token) {
		XmlElement element = null;
		String[] tags = tagPath.split(token);
		
		for(String tag : tags) {
			element = getElementByTagName(elementList, tag);
			
			if(element != null) {
				elementList = element.getChildren();
			}
		}
		
		return element;
	}
	
	/**
	 * Depth-first pre-order search: each element is tested before its descendants, and the first
	 * match ends the whole search.
	 */
	public XmlElement getElementByTagNameOnRecursive(List<XmlElement> elementList, String tagName) {
		XmlElement element = null;
		for(XmlElement e : elementList) {
			if(e.getTagName().equals(tagName)) {
				element = e;
				break;
			}
			else if(e.getChildren() != null) {
				element = getElementByTagNameOnRecursive(e.getChildren(), tagName);
				
				if(element != null) {
					break;
				}
			}
		}
		
		return element;
	}

	/**
	 * The file is created or truncated before anything is written; failing to open it throws
	 * FileNotFoundException, while errors during writing are only logged by the delegate.
	 */
	public void save(List<XmlElement> data, String filepath) throws FileNotFoundException {
		FileOutputStream fos = new FileOutputStream(new File( filepath ) );
		try {
			save(data, fos);
		} finally {
			try {
				fos.close();
			} catch (IOException e) {
				LogEx.e(e);
			}
		}
	}

	/**
	 * A DOM Document may have only one element child, so data must hold a single root element;
	 * with more, appendChild throws, the exception is logged and nothing is written.
	 */
	@SuppressWarnings("unchecked")
	public void save(List<XmlElement> data, OutputStream os) {
		try {
			// Document 생성

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.newDocument();
			
			List<Node> nodeList = addElement(doc, data);
			
			for(Node node : nodeList) {
				doc.appendChild(node);
			}
			
			save(doc, os);

		} catch (Exception e) {
            LogEx.e(e);
		}

	}
	
	/**
	 * Serializes with indentation and UTF-8 encoding. The stream is closed in finally whether or
	 * not writing succeeded, so callers cannot write more to it afterwards; failures are logged,
	 * not thrown.
	 */
	public void save(Document doc, OutputStream os) {
		try {
			TransformerFactory tFactory =  TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty("version", "1.0");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

			DOMSource source = new DOMSource(doc);

			StreamResult result =  new StreamResult(os);

			// 스트림으로 XML 출력
			transformer.transform(source, result);

		} catch (Exception e) {
            LogEx.e(e);
		}
		finally {
			try {
				os.close();
			} catch (IOException e) {
                LogEx.e(e);
			}
		}
	}

	/**
	 * Recursively creates nodes owned by doc but not yet attached; the caller appends the returned
	 * top-level nodes wherever they belong.
	 */
	@SuppressWarnings("unchecked")
	public List<Node> addElement(Document doc, List<XmlElement> elementList) {
		List<Node> nodeList = new ArrayList<Node>();
		
		for(XmlElement e : elementList) {
			Element element = doc.createElement( e.getTagName() );
			
			if(e.getAttribute() != null) {
				Iterator<?> attributes = e.getAttribute().keySet().iterator();

				while(attributes.hasNext()) {
					String attributeName = (String) attributes.next();
					element.setAttribute( attributeName, (String) e.getAttribute().get( attributeName ) );
				}
			}
			
			// Text is set before children are appended because setTextContent replaces all
			// existing children; in the reverse order the children would be lost.
			if(e.getTextContent() != null) {
				element.setTextContent(e.getTextContent());
			}
			
			if(e.getChildren() != null) {
				List<Node> childNodeList = addElement(doc, e.getChildren());
				
				for(Node childNode : childNodeList) {
					element.appendChild(childNode);
				}
			}
			
			nodeList.add(element);
		}

		return nodeList;
	}

	/**
	 * Same construction as save without writing. Returns null when the builder cannot be created;
	 * if an append fails, the document is returned holding the nodes appended so far.
	 */
	@SuppressWarnings("unchecked")
	public Document toDocument(List<XmlElement> list) {
		Document doc = null;
		
		try {
			// Document 생성
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			doc = dBuilder.newDocument();
			
			List<Node> nodeList = addElement(doc, list);
			
			for(Node node : nodeList) {
				doc.appendChild(node);
			}
		} catch (Exception e) {
            LogEx.e(e);
		}
		
		return doc;
	}


}
