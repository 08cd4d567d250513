/*
 * Reads a named group of variables from a parent node. The Name child sets the group name, and
 * every other element child becomes a Variable, kept in document order. One shared cursor drives
 * iteration through hasMoreVariables and nextVariable, and resetVariables rewinds it to the start.
 */
package com.obralia.pgi.xml;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VariableGroup {
	public VariableGroup(Node nodVariableGroup) {
		NodeList lnodChildren = nodVariableGroup.getChildNodes();
		int nNumVariables = lnodChildren.getLength();
		for (int nVariable = 0; nVariable < nNumVariables; ++nVariable) {
			Node nod = lnodChildren.item(nVariable);
			if (nod.getNodeType() == Node.ELEMENT_NODE) {
				if (nod.getNodeName().equals("Name")) {
					m_strName = nod.getFirstChild().getNodeValue();
				}
				else {
					// Any element other than Name is parsed as a variable, whatever its tag.
					m_vectVariables.add(new Variable((Element)nod));
				}
			}
		}
	}

	public String getName() {
		return m_strName;
	}
	public boolean hasMoreVariables() {
		return (m_nCurrentVariable < m_vectVariables.size());	
	}
	public Variable nextVariable() {
		// Call this only after hasMoreVariables returns true, otherwise elementAt throws on the
		// out-of-range index.
		return (Variable) m_vectVariables.elementAt(m_nCurrentVariable++);
	}
	public void resetVariables() {
		m_nCurrentVariable = 0;
	}
	/**
	 * A linear search by name that leaves the iteration cursor untouched.
	 */
	public boolean hasVariable(String strVariableName) {
		int nNumVariables = m_vectVariables.size();
		for (int nVariable = 0; nVariable < nNumVariables; ++nVariable) {
			if (strVariableName.equals(((Variable)m_vectVariables.elementAt(nVariable)).getName())) {
				return true;	
			}
		}
		return false;
	}

	private Vector m_vectVariables = new Vector();
	private int m_nCurrentVariable = 0;
	/**
	 * This stays null when the group has no Name child.
	 */
	private String m_strName;
}
