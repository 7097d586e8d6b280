// Stand-in for the REST library's parsed-response tree (com.belrito.rest, native libREST). A response
// body in XML becomes a tree keyed by element local names, with each element's attributes under
// "@args". Paths look like "call/callId", "endpoint/@args/type" or "calls/call*" (every "call"
// child, as a list).
package com.belrito.rest;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class Variant {
	public static final int TYPE_NULL = 0;
	public static final int TYPE_INT = 1;
	public static final int TYPE_STRING = 2;
	public static final int TYPE_MAP = 3;
	public static final int TYPE_LIST = 4;

	public static class TypeException extends Exception {
		public TypeException(String message) {
			super(message);
		}
	}

	private final int type;
	private final String text;
	private final Map<String, List<Variant>> children;
	private final List<Variant> list;
	private byte[] rawData;

	private Variant(int type, String text, Map<String, List<Variant>> children, List<Variant> list) {
		this.type = type;
		this.text = text;
		this.children = children;
		this.list = list;
	}

	// no response (null) gives a null variant; an answer with an empty body (an XSI PUT's 200) an
	// empty string, which XsiHttpClient reads as an empty reply rather than none; a body that is
	// not XML keeps only its raw bytes
	public static Variant fromBody(byte[] body) {
		Variant result;
		if (body == null) {
			result = new Variant(TYPE_NULL, null, null, null);
		} else if (body.length == 0) {
			result = new Variant(TYPE_STRING, "", null, null);
		} else {
			Element root = null;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(false);
				root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
			} catch (Exception e) {
				// not XML
			}
			if (root == null) {
				result = new Variant(TYPE_STRING, new String(body), null, null);
			} else {
				Map<String, List<Variant>> top = new LinkedHashMap<String, List<Variant>>();
				top.put(localName(root.getNodeName()), Collections.singletonList(fromElement(root)));
				result = new Variant(TYPE_MAP, null, top, null);
			}
		}
		result.rawData = body == null ? new byte[0] : body;
		return result;
	}

	// no response at all (the server was not reached): no raw data either
	public static Variant none() {
		return new Variant(TYPE_NULL, null, null, null);
	}

	private static Variant fromElement(Element element) {
		Map<String, List<Variant>> map = new LinkedHashMap<String, List<Variant>>();
		NamedNodeMap attributes = element.getAttributes();
		if (attributes.getLength() > 0) {
			Map<String, List<Variant>> args = new LinkedHashMap<String, List<Variant>>();
			for (int i = 0; i < attributes.getLength(); i++) {
				Node attribute = attributes.item(i);
				if (!attribute.getNodeName().startsWith("xmlns")) {
					args.put(localName(attribute.getNodeName()),
							Collections.singletonList(new Variant(TYPE_STRING, attribute.getNodeValue(), null, null)));
				}
			}
			if (!args.isEmpty()) {
				map.put("@args", Collections.singletonList(new Variant(TYPE_MAP, null, args, null)));
			}
		}
		StringBuilder text = new StringBuilder();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				String name = localName(child.getNodeName());
				List<Variant> same = map.get(name);
				if (same == null) {
					same = new ArrayList<Variant>();
					map.put(name, same);
				}
				same.add(fromElement((Element) child));
			} else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(child.getNodeValue());
			}
		}
		if (map.isEmpty()) {
			return new Variant(TYPE_STRING, text.toString().trim(), null, null);
		}
		return new Variant(TYPE_MAP, text.toString().trim(), map, null);
	}

	private static String localName(String name) {
		int colon = name.indexOf(':');
		return colon >= 0 ? name.substring(colon + 1) : name;
	}

	public int getType() {
		return type;
	}

	public byte[] getRawData() {
		return rawData;
	}

	public Variant getSubValue(String path) {
		Variant current = this;
		String[] parts = path.split("/");
		for (int i = 0; i < parts.length && current != null; i++) {
			String part = parts[i];
			if (part.isEmpty()) {
				continue;
			}
			if (current.children == null) {
				return null;
			}
			if (part.endsWith("*")) {
				List<Variant> all = current.children.get(part.substring(0, part.length() - 1));
				current = all == null ? null : new Variant(TYPE_LIST, null, null, all);
			} else {
				List<Variant> same = current.children.get(part);
				current = (same == null || same.isEmpty()) ? null : same.get(0);
			}
		}
		return current;
	}

	// the value at path as the given type, or null when it is missing or not of that type
	public Variant getSubValue(String path, int wantedType) {
		Variant value = getSubValue(path);
		if (value == null) {
			return null;
		}
		switch (wantedType) {
			case TYPE_LIST:
				return value.type == TYPE_LIST ? value : new Variant(TYPE_LIST, null, null, Collections.singletonList(value));
			case TYPE_INT:
				try {
					Long.parseLong(value.getString().trim());
					return new Variant(TYPE_INT, value.getString().trim(), null, null);
				} catch (Exception e) {
					return null;
				}
			case TYPE_STRING:
				return value.text == null ? null : new Variant(TYPE_STRING, value.text, null, null);
			default:
				return value.type == wantedType ? value : null;
		}
	}

	public String getString() throws TypeException {
		if (text == null) {
			throw new TypeException("not a string value");
		}
		return text;
	}

	public long getInt() throws TypeException {
		try {
			return Long.parseLong(getString().trim());
		} catch (NumberFormatException e) {
			throw new TypeException("not an integer value: " + text);
		}
	}

	public List<Variant> getList() throws TypeException {
		if (type != TYPE_LIST) {
			throw new TypeException("not a list value");
		}
		return list;
	}

	@Override
	public String toString() {
		if (type == TYPE_LIST) {
			return list.toString();
		}
		if (children == null) {
			return String.valueOf(text);
		}
		return children.toString();
	}
}
