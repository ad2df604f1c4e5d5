package com.almero.app.beta.todo.icalendar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parses vCalendar 1.0 / iCalendar 2.0 text into a flat list of VNodes.
 * <p>
 * Lines may end with CRLF, LF or a lone CR. Folded lines (continuation lines starting with a
 * space or tab) are joined before parsing, and empty lines are ignored. Every BEGIN:X ... END:X
 * block becomes its own VNode, in document order, and each property is added to the innermost
 * open component only.
 */
public class VCalParser {
	
	public VCalParser() {
	}
	
	/**
	 * Parses the source and appends the components found to builder.vNodeList. Nothing is
	 * appended when the input is malformed.
	 *
	 * @return true on success
	 * @throws VCalException if the input is malformed
	 */
	public boolean parse(String source, VDataBuilder builder) throws VCalException {
		if (source == null) {
			throw new VCalException("No input");
		}
		
		List<String> lines = unfold(source);
		List<VNode> result = new ArrayList<VNode>();
		List<VNode> openStack = new ArrayList<VNode>();
		int lineNo = 0;
		
		for (String line : lines) {
			lineNo++;
			if (line.trim().length() == 0) {
				continue;
			}
			
			int colon = findValueColon(line);
			if (colon < 0) {
				throw new VCalException("Line " + lineNo + ": missing ':'");
			}
			
			String name = parseName(line, colon);
			if (name.length() == 0) {
				throw new VCalException("Line " + lineNo + ": missing property name");
			}
			String rawValue = line.substring(colon + 1);
			
			if (name.equalsIgnoreCase("BEGIN")) {
				String compName = rawValue.trim().toUpperCase(Locale.US);
				if (compName.length() == 0) {
					throw new VCalException("Line " + lineNo + ": BEGIN without a name");
				}
				VNode node = new VNode();
				node.VName = compName;
				result.add(node);
				openStack.add(node);
			} else if (name.equalsIgnoreCase("END")) {
				if (openStack.isEmpty()) {
					throw new VCalException("Line " + lineNo + ": END outside any component");
				}
				VNode current = openStack.get(openStack.size() - 1);
				String compName = rawValue.trim();
				if (!current.VName.equalsIgnoreCase(compName)) {
					throw new VCalException("Line " + lineNo + ": END:" + compName
							+ " does not match BEGIN:" + current.VName);
				}
				openStack.remove(openStack.size() - 1);
			} else {
				if (openStack.isEmpty()) {
					throw new VCalException("Line " + lineNo + ": property outside any component");
				}
				VNode current = openStack.get(openStack.size() - 1);
				PropertyNode prop = new PropertyNode();
				prop.propName = name;
				prop.propValue = unescape(rawValue);
				
				current.propList.add(prop);
			}
		}
		
		if (!openStack.isEmpty()) {
			throw new VCalException("Component " + openStack.get(openStack.size() - 1).VName
					+ " is not closed");
		}
		if (result.isEmpty()) {
			throw new VCalException("No component found");
		}
		
		builder.vNodeList.addAll(result);
		return true;
	}
	
	/**
	 * Splits the source into physical lines and joins folded lines. Empty physical lines are
	 * dropped.
	 */
	private static List<String> unfold(String source) {
		List<String> lines = new ArrayList<String>();
		StringBuilder current = null;
		int len = source.length();
		int start = 0;
		
		while (start <= len) {
			int end = start;
			while (end < len && source.charAt(end) != '\r' && source.charAt(end) != '\n') {
				end++;
			}
			String physical = source.substring(start, end);
			
			if (physical.length() > 0) {
				char first = physical.charAt(0);
				if ((first == ' ' || first == '\t') && current != null) {
					current.append(physical, 1, physical.length());
				} else {
					if (current != null) {
						lines.add(current.toString());
					}
					current = new StringBuilder(physical);
				}
			}
			
			if (end >= len) {
				break;
			}
			if (source.charAt(end) == '\r' && end + 1 < len && source.charAt(end + 1) == '\n') {
				start = end + 2;
			} else {
				start = end + 1;
			}
		}
		if (current != null) {
			lines.add(current.toString());
		}
		return lines;
	}
	
	/** Index of the first ':' that is not inside a double-quoted parameter value, or -1. */
	private static int findValueColon(String line) {
		boolean inQuotes = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"') {
				inQuotes = !inQuotes;
			} else if (c == ':' && !inQuotes) {
				return i;
			}
		}
		return -1;
	}
	
	/** The property name: the text before the first ';' (parameters) or the value colon. */
	private static String parseName(String line, int colon) {
		String head = line.substring(0, colon);
		int semi = head.indexOf(';');
		if (semi >= 0) {
			head = head.substring(0, semi);
		}
		return head.trim();
	}
	
	/** Resolves the TEXT escapes \n, \N, \\, \; and \, ; other backslashes are kept. */
	private static String unescape(String value) {
		if (value.indexOf('\\') < 0) {
			return value;
		}
		StringBuilder sb = new StringBuilder(value.length());
		int len = value.length();
		for (int i = 0; i < len; i++) {
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < len) {
				char next = value.charAt(i + 1);
				if (next == 'n' || next == 'N') {
					sb.append('\n');
					i++;
					continue;
				} else if (next == '\\' || next == ';' || next == ',') {
					sb.append(next);
					i++;
					continue;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
