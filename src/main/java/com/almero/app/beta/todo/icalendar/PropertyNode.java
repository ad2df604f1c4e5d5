package com.almero.app.beta.todo.icalendar;

/**
 * One content line of a component, e.g. "DUE;VALUE=DATE:20121225".
 */
public class PropertyNode {
	/** Property name without its parameters, e.g. "DUE". Never null. */
	public String propName = "";
	
	/** Value after the first unquoted ':', with TEXT escapes resolved. Never null. */
	public String propValue = "";
}
