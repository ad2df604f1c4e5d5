package com.almero.app.beta.todo.icalendar;

/**
 * Thrown by VCalParser when the input is not a well-formed vCalendar / iCalendar text.
 */
public class VCalException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public VCalException(String message) {
		super(message);
	}
}
