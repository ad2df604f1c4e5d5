/*
 * Stand-in for the Google Tasks API client's model class of one task list (no registry serves
 * that client at the API this app calls): the accessors the app and the Tasks service stand-in use.
 */
package com.google.api.services.tasks.model;

import com.google.api.client.util.DateTime;

public class TaskList {
    private String kind;
    private String id;
    private String etag;
    private String title;
    private String selfLink;
    private DateTime updated;

    public String getKind() { return kind; }
    public void setKind(String kind) { this.kind = kind; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getEtag() { return etag; }
    public void setEtag(String etag) { this.etag = etag; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSelfLink() { return selfLink; }
    public void setSelfLink(String selfLink) { this.selfLink = selfLink; }
    public DateTime getUpdated() { return updated; }
    public void setUpdated(DateTime updated) { this.updated = updated; }
}
