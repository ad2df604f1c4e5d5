package com.almero.app.beta.todo.icalendar;

import java.util.ArrayList;
import java.util.List;

/**
 * One BEGIN:X ... END:X component. Holds only the properties written directly inside it;
 * properties of nested components belong to the nested component's own VNode.
 */
public class VNode {
	/** Upper-cased component name, e.g. "VCALENDAR", "VTODO", "VALARM". Never null. */
	public String VName = "";
	
	public List<PropertyNode> propList = new ArrayList<PropertyNode>();
}
