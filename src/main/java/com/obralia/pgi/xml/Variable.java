/*
 * Builds a description of one input variable from a DOM element. It reads the type and required
 * attributes, then walks the direct element children, taking the first text node of Name, Code and
 * PerlRegExp, collecting Option texts under Select, and appending Description and any other
 * element to the description. Every field starts as an empty string, empty array or default flag,
 * so the has* checks return false for whatever the element lacks.
 */
package com.obralia.pgi.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Variable {
	public static final int TYPE_TEXT   = 0;
	public static final int TYPE_SELECT = 1;
	
	public Variable(Element nodVariable) {
		// set type and required flag
		String strType = nodVariable.getAttribute("type");
		String strRequired = nodVariable.getAttribute("required");
		
		// Any other type value leaves TYPE_TEXT, including a missing attribute, because DOM
		// getAttribute returns an empty string then.
		if (strType.equals("select")) {
			m_eType = TYPE_SELECT;
		}
		if (strRequired.equals("yes")) {
			m_bRequired = true;
		}
		
		NodeList lnodChildren = nodVariable.getChildNodes();
		int nNumChildren = lnodChildren.getLength();
		for (int nChild = 0; nChild < nNumChildren; ++nChild) {
			Node nod = lnodChildren.item(nChild);
			if (nod.getNodeType() == Node.ELEMENT_NODE) {
				Element nodChild = (Element) nod;
				if (nod.getNodeName().equals("Name")) {
					// Each child element must have a text node as its first child, since only that
					// node's value is read.
					m_strName = nod.getFirstChild().getNodeValue();
				}
				else if (nod.getNodeName().equals("Code")) {
					m_strCode = nod.getFirstChild().getNodeValue();
				}
				else if (nod.getNodeName().equals("Description")) {
					// Several Description elements are joined in document order with no separator.
					m_strDescription = m_strDescription + nod.getFirstChild().getNodeValue(); 
				}				
				else if (nod.getNodeName().equals("Select")) {
					// getElementsByTagName searches all descendants, so nested Option elements
					// count too, and a later Select replaces the earlier option array.
					NodeList lnodOptions = nodChild.getElementsByTagName("Option");
					int nNumOptions = lnodOptions.getLength();
					m_strarOption = new String[nNumOptions];
					
					for (int nOption = 0; nOption < nNumOptions; ++nOption) {
						Node nodOption = lnodOptions.item(nOption);
						m_strarOption[nOption] = nodOption.getFirstChild().getNodeValue();
					}
				}
				else if (nod.getNodeName().equals("PerlRegExp")) {
					m_strPerlRegExp = nod.getFirstChild().getNodeValue();
				}
				else {
					// unknown elements are appended to the description as {name#value}
					m_strDescription = m_strDescription + "{" + nod.getNodeName() + "#" + nod.getFirstChild().getNodeValue() + "}";
				}
			}
		}
	}
	
	public String getName() {
		return m_strName;
	}
	public boolean hasCode() {
		return (m_strCode.length() > 0);	
	}
	public String getCode() {
		return m_strCode;
	}
	public boolean hasDescription() {
		return (m_strDescription.length() > 0);	
	}
	public String getDescription() {
		return m_strDescription;
	}
	public boolean hasPerlRegExp() {
		return (m_strPerlRegExp.length() > 0);	
	}
	public String getPerlRegExp() {
		return m_strPerlRegExp;
	}
	public String[] getOptions() {
		return m_strarOption;
	}
	/**
	 * Uses an exact, case-sensitive match, and it returns false for a text variable because its
	 * option array stays empty.
	 */
	public boolean isValidOption(String strOption) {
		for (int nOption = 0; nOption < m_strarOption.length; ++nOption) {
			if (strOption.equals(m_strarOption[nOption])) {
				return true;
			}
		}
		return false;
	}
	public boolean isRequired() {
		return m_bRequired;	
	}
	public int getType() {
		return m_eType;
	}
	
	/**
	 * These defaults hold whenever the matching attribute or child element is absent.
	 */
	private boolean m_bRequired = false;
	private int m_eType = TYPE_TEXT;
	private String m_strName = "";
	private String m_strCode = "";
	private String m_strDescription = "";
	private String m_strPerlRegExp = "";
	private String[] m_strarOption = new String[0];
}
