/*
 * Stand-in for the Google Tasks API client's model class of a page of task lists (no registry
 * serves that client at the API this app calls).
 */
package com.google.api.services.tasks.model;

import java.util.ArrayList;
import java.util.List;

public class TaskLists {
    private List<TaskList> items = new ArrayList<TaskList>();

    public TaskLists(List<TaskList> items) { this.items.addAll(items); }

    public List<TaskList> getItems() { return items; }
}
