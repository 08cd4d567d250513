/*
 * Loads an XML document that describes variables into memory and hands its groups out one at a
 * time. Both public parse methods build a DOM with a fresh DocumentBuilder and pass it to the
 * private parse. That method keeps the root's Version and Description texts and one VariableGroup
 * object for each direct VariableGroup child, in document order. A cursor walks those groups
 * through hasMoreVariableGroups and nextVariableGroup until resetVariableGroups rewinds it, while
 * hasVariable searches every group whatever the cursor's position.
 */
package com.obralia.pgi.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The PGI API document (pgiapi.xml): the root element holds a Version, a Description and the
 * VariableGroup elements, each read by VariableGroup and Variable.
 */
public class PGIAPI {
	public void parse(String strFileName) throws IOException, SAXException {
		parse(newBuilder().parse(new File(strFileName)));
	}

	public void parse(InputStream stream) throws IOException, SAXException {
		parse(newBuilder().parse(stream));
	}

	/**
	 * If the DOM parse throws, this is never reached and the previous version, description and
	 * groups stay as they were; a successful parse replaces all of them and rewinds the cursor to
	 * 0.
	 */
	private void parse(Document doc) {
		Element nodRoot = doc.getDocumentElement();
		m_strVersion = getChildText(nodRoot, "Version");
		m_strDescription = getChildText(nodRoot, "Description");
		m_vectVariableGroups = new Vector();
		NodeList lnodChildren = nodRoot.getChildNodes();
		for (int nChild = 0; nChild < lnodChildren.getLength(); ++nChild) {
			Node nod = lnodChildren.item(nChild);
			if (nod.getNodeType() == Node.ELEMENT_NODE && nod.getNodeName().equals("VariableGroup")) {
				m_vectVariableGroups.add(new VariableGroup(nod));
			}
		}
		m_nCurrentVariableGroup = 0;
	}

	/**
	 * Turns the checked ParserConfigurationException into a SAXException, so both parse methods
	 * declare only IOException and SAXException.
	 */
	private static DocumentBuilder newBuilder() throws SAXException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder();
		}
		catch (ParserConfigurationException ex) {
			throw new SAXException(ex);
		}
	}

	/**
	 * Looks only at direct children and returns the trimmed text of the first match, or an empty
	 * string when there is none, so a Version nested deeper is ignored.
	 */
	private static String getChildText(Element nodParent, String strName) {
		NodeList lnodChildren = nodParent.getChildNodes();
		for (int nChild = 0; nChild < lnodChildren.getLength(); ++nChild) {
			Node nod = lnodChildren.item(nChild);
			if (nod.getNodeType() == Node.ELEMENT_NODE && nod.getNodeName().equals(strName)) {
				return nod.getTextContent().trim();
			}
		}
		return "";
	}

	public String getVersion() {
		return m_strVersion;
	}
	public String getDescription() {
		return m_strDescription;
	}
	public boolean hasMoreVariableGroups() {
		return (m_nCurrentVariableGroup < m_vectVariableGroups.size());
	}
	/**
	 * Call only after hasMoreVariableGroups returns true; past the end, Vector.elementAt throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public VariableGroup nextVariableGroup() {
		return (VariableGroup) m_vectVariableGroups.elementAt(m_nCurrentVariableGroup++);
	}
	public void resetVariableGroups() {
		m_nCurrentVariableGroup = 0;
	}
	public boolean hasVariable(String strVariableName) {
		for (int nGroup = 0; nGroup < m_vectVariableGroups.size(); ++nGroup) {
			if (((VariableGroup)m_vectVariableGroups.elementAt(nGroup)).hasVariable(strVariableName)) {
				return true;
			}
		}
		return false;
	}

	private Vector m_vectVariableGroups = new Vector();
	private int m_nCurrentVariableGroup = 0;
	private String m_strVersion = "";
	private String m_strDescription = "";
}
