/*
 * Turns an iCalendar string into a list of TaskModel objects. parse() gives the string and a
 * VDataBuilder to VCalParser. It then reads each VTODO node's properties into a new TaskModel:
 * SUMMARY becomes the title, PRIORITY the priority, DUE the deadline and DESCRIPTION the notes.
 * Results collect in a list that getResultTaskList returns, so read it only after parse; each call
 * to parse appends to that same list. A VCalException is logged and swallowed.
 */
package com.almero.app.beta.todo.icalendar;

import android.text.format.Time;
import android.util.Log;
import android.util.TimeFormatException;

import com.almero.app.beta.todo.TaskModel;

import java.util.ArrayList;
import java.util.Iterator;

public class VtodoParser {
	private static final String TAG = "VtodoParser";
	
	private static final boolean DEBUG = false;
	
	private String mSourceStr;	// CalendarStr
	private ArrayList<TaskModel> mResultTaskList;
	
	public VtodoParser(String iCalendarString) {
		this.mSourceStr = iCalendarString;
		this.mResultTaskList = new ArrayList<TaskModel>();
	}
	
	public void parse() {
		VCalParser parser = new VCalParser();
		VDataBuilder builder = new VDataBuilder();
		
		try {
			// Nodes are only walked when the parser reports success; a false result leaves the
			// list as it was.
			if(parser.parse(mSourceStr, builder)) {
				if(builder != null) {
					for(Iterator<VNode> i = builder.vNodeList.iterator(); i.hasNext(); ) {
						VNode vNode = i.next();
						// The component name match is case-sensitive, and every other component
						// type is skipped.
						if(vNode.VName.equals("VTODO")) {
							TaskModel taskData = new TaskModel();
							
							for(Iterator<PropertyNode> j=vNode.propList.iterator(); j.hasNext(); ) {
								PropertyNode propNode = j.next();
								
								// Upper-casing the name makes property matching case-insensitive;
								// the value is used exactly as given.
								String propName = propNode.propName.toUpperCase();
								String propValue = propNode.propValue;
								Log.d(TAG, "propName = " + propName);
								Log.d(TAG, "propValue = " + propValue);
								
								// TITLE
								if(propName.equals("SUMMARY")) {
									taskData.setTitle(propValue);
								}
								// PRIORITY
								if(propName.equals("PRIORITY")) {
									// "1" and "2" both map to 1, and "0" maps to 0. Any other
									// value, such as "5", leaves the priority as TaskModel set it.
									if(propValue.equals("2") || propValue.equals("1")) {
										taskData.setPriority(1);
									} else if(propValue.equals("0")) {
										taskData.setPriority(0);
									}
								}
								// Due
								if(propName.equals("DUE")) {
									// A DUE value without a zone suffix is read as UTC, and the
									// result is stored as epoch milliseconds. A value that Time
									// cannot parse is skipped, leaving the task without a deadline.
									Time time = new Time("UTC");
									try {
										time.parse(propValue);
										taskData.setDue(time.toMillis(false));
									} catch (TimeFormatException e) {
										Log.e(TAG, "Bad DUE value: " + propValue);
									}
								}
								// DESCRIPTION
								if(propName.equals("DESCRIPTION")) {
									taskData.setNotes(propValue);
								}
							}
							
							// Every VTODO adds one task, even when none of its properties matched.
							mResultTaskList.add(taskData);
						}
					}
				}
			}
		} catch(VCalException ex) {
			Log.e(TAG, "vCalendar Parsing Error!!!");
		}
	}
	
	public ArrayList<TaskModel> getResultTaskList() {
		return mResultTaskList;
	}
	
	/**
	 * Replaces the list object itself, so a later parse appends into the list passed here.
	 */
	public void setResultTaskList(ArrayList<TaskModel> mResultTaskList) {
		this.mResultTaskList = mResultTaskList;
	}
}
