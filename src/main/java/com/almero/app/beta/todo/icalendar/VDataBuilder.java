package com.almero.app.beta.todo.icalendar;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the result of VCalParser.parse: one VNode per component, nested ones included,
 * in the order their BEGIN lines appear.
 */
public class VDataBuilder {
	public List<VNode> vNodeList = new ArrayList<VNode>();
}
