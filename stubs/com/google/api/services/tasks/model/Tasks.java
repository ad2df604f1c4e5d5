/*
 * Stand-in for the Google Tasks API client's model class of a page of tasks (no registry serves
 * that client at the API this app calls).
 */
package com.google.api.services.tasks.model;

import java.util.ArrayList;
import java.util.List;

public class Tasks {
    private List<Task> items = new ArrayList<Task>();

    public Tasks(List<Task> items) { this.items.addAll(items); }

    public List<Task> getItems() { return items; }
}
