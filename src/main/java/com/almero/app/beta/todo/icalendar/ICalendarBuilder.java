package com.almero.app.beta.todo.icalendar;

import com.almero.app.beta.todo.TaskModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes a TaskModel as an iCalendar 2.0 text holding one VTODO, which this app's importer reads
 * back: SUMMARY, DESCRIPTION, DUE in UTC and PRIORITY, after the UID (the task's id) and
 * DTSTAMP (now, in UTC) that every VTODO needs. Lines end with CRLF.
 */
public class ICalendarBuilder {
	
	private static final String CRLF = "\r\n";
	
	public ICalendarBuilder() {
	}
	
	/**
	 * @return the iCalendar text, or null if the task is null or the text cannot be built
	 */
	public String buildTask(TaskModel task) {
		if (task == null) {
			return null;
		}
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("BEGIN:VCALENDAR").append(CRLF);
			sb.append("VERSION:2.0").append(CRLF);
			sb.append("PRODID:-//SkyToDo//EN").append(CRLF);
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			sb.append("BEGIN:VTODO").append(CRLF);
			sb.append("UID:").append(escape(task.getId() == null ? "" : task.getId())).append(CRLF);
			sb.append("DTSTAMP:").append(format.format(new Date())).append(CRLF);
			sb.append("SUMMARY:").append(escape(task.getTitle() == null ? "" : task.getTitle())).append(CRLF);
			if (task.getNotes() != null) {
				sb.append("DESCRIPTION:").append(escape(task.getNotes())).append(CRLF);
			}
			if (task.getDue() != -1) {
				sb.append("DUE:").append(format.format(new Date(task.getDue()))).append(CRLF);
			}
			sb.append(task.getPriority() != 0 ? "PRIORITY:1" : "PRIORITY:0").append(CRLF);
			sb.append("END:VTODO").append(CRLF);
			sb.append("END:VCALENDAR").append(CRLF);
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
	
	/** Escapes a TEXT value: backslash, ';', ',' and line breaks (CRLF, LF or CR become \n). */
	private static String escape(String text) {
		return text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
				.replace("\r\n", "\\n").replace("\n", "\\n").replace("\r", "\\n");
	}
}
