/*
 * Stand-in for the Google Tasks API client's model class of one task (no registry serves that
 * client at the API this app calls). Plain fields with the accessors the app and the in-process
 * Tasks service stand-in use.
 */
package com.google.api.services.tasks.model;

import com.google.api.client.util.DateTime;

import java.util.List;

public class Task {
    private String kind;
    private String id;
    private String etag;
    private String title;
    private DateTime updated;
    private String selfLink;
    private String parent;
    private String position;
    private String notes;
    private String status;
    private DateTime due;
    private DateTime completed;
    private Boolean deleted;
    private Boolean hidden;
    private List<Links> links;

    public String getKind() { return kind; }
    public void setKind(String kind) { this.kind = kind; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getEtag() { return etag; }
    public void setEtag(String etag) { this.etag = etag; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public DateTime getUpdated() { return updated; }
    public void setUpdated(DateTime updated) { this.updated = updated; }
    public String getSelfLink() { return selfLink; }
    public void setSelfLink(String selfLink) { this.selfLink = selfLink; }
    public String getParent() { return parent; }
    public void setParent(String parent) { this.parent = parent; }
    public String getPosition() { return position; }
    public void setPosition(String position) { this.position = position; }
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public DateTime getDue() { return due; }
    public void setDue(DateTime due) { this.due = due; }
    public DateTime getCompleted() { return completed; }
    public void setCompleted(DateTime completed) { this.completed = completed; }
    /**
     * Nothing in these stubs sets deleted, hidden or links, so their getters give null; the
     * library's model class also has setters for them.
     */
    public Boolean getDeleted() { return deleted; }
    public Boolean getHidden() { return hidden; }
    public List<Links> getLinks() { return links; }

    /** One link attached to a task. */
    public static class Links {
        private String type;
        private String description;
        private String link;

        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
        public String getDescription() { return description; }
        public void setDescription(String description) { this.description = description; }
        public String getLink() { return link; }
        public void setLink(String link) { this.link = link; }
    }
}
