/*
 * Generic tree node with a name, description, parent link and ordered children; addChild sets the
 * child's parent, which bit fields use to reach their register.
 */
package com.st.stm32cube.ide.mcu.sfrview.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the SFR tree: device, peripheral, register or bit field.
 */
public class SfrTreeNode {

	private final String fName;
	private final String fDescription;
	private SfrTreeNode fParent;
	private final List<SfrTreeNode> fChildren = new ArrayList<>();

	public SfrTreeNode(String name, String description) {
		fName = name;
		fDescription = description;
	}

	public String getName() {
		return fName;
	}

	public String getDescription() {
		return fDescription;
	}

	public SfrTreeNode getParent() {
		return fParent;
	}

	public List<SfrTreeNode> getChildren() {
		return fChildren;
	}

	public void addChild(SfrTreeNode child) {
		// The parent link is set before adding, and no earlier parent's list is updated.
		child.fParent = this;
		fChildren.add(child);
	}
}
