/*
 * Stand-in for the Google Tasks API service client (com.google.api.services.tasks.Tasks).
 * No registry serves this client at the API the app calls, and Google's server can't be had
 * here, so this class keeps each account's task lists and tasks in process instead of sending
 * HTTP requests. Accounts are told apart by the OAuth access token carried by the credential
 * handed to the Builder. Only the members the app calls are provided, plus reset(), with which
 * tests start from an empty "server".
 */
package com.google.api.services.tasks;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.json.JsonHttpRequestInitializer;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Tasks {

    private static final String LIST_KIND = "tasks#taskList";
    private static final String TASK_KIND = "tasks#task";
    private static final String BASE_URL = "https://www.googleapis.com/tasks/v1/";
    private static final String DEFAULT_LIST_TITLE = "Default List";

    /** All accounts' data, keyed by the access token the account's requests carry. */
    private static final Map<String, AccountStore> STORES = new HashMap<String, AccountStore>();

    /** Source of etags; shared so an etag never repeats within the process. */
    private static long etagCounter = 0;

    /** The credential whose access token names the account. */
    private final HttpRequestInitializer httpRequestInitializer;

    private Tasks(Builder builder) {
        this.httpRequestInitializer = builder.httpRequestInitializer;
    }

    public Tasklists tasklists() {
        return new Tasklists();
    }

    public TasksOperations tasks() {
        return new TasksOperations();
    }

    // ---------------------------------------------------------------- test helpers

    /** Forgets every account's lists and tasks. */
    public static void reset() {
        synchronized (STORES) {
            STORES.clear();
        }
    }

    // ---------------------------------------------------------------- builder

    /** Transport, JSON factory, application name and key don't matter in process. */
    public static class Builder {
        private final HttpRequestInitializer httpRequestInitializer;

        /**
         * The transport and JSON factory are dropped, so no request built from this service goes
         * over HTTP; in the library the builder keeps both, and each request's execute() sends
         * through them.
         */
        public Builder(HttpTransport transport, JsonFactory jsonFactory,
                HttpRequestInitializer httpRequestInitializer) {
            this.httpRequestInitializer = httpRequestInitializer;
        }

        /**
         * The name is ignored here, whereas the library's builder keeps it and uses it for the
         * requests it sends.
         */
        public Builder setApplicationName(String applicationName) {
            return this;
        }

        /**
         * Ignored in this stub; the library runs the given initializer on each request before
         * sending it.
         */
        public Builder setJsonHttpRequestInitializer(JsonHttpRequestInitializer initializer) {
            return this;
        }

        public Tasks build() {
            return new Tasks(this);
        }
    }

    // ---------------------------------------------------------------- task list requests

    public class Tasklists {

        public ListTaskLists list() {
            return new ListTaskLists();
        }

        public InsertTaskList insert(TaskList content) {
            return new InsertTaskList(content);
        }

        public UpdateTaskList update(String tasklistId, TaskList content) {
            return new UpdateTaskList(tasklistId, content);
        }

        public DeleteTaskList delete(String tasklistId) {
            return new DeleteTaskList(tasklistId);
        }
    }

    public class ListTaskLists {
        public com.google.api.services.tasks.model.TaskLists execute() throws IOException {
            // Answers from memory under the account's lock instead of sending a GET, and every
            // list comes back in one response, with none of the paging the library's result
            // offers.
            AccountStore store = currentStore();
            synchronized (store) {
                return new com.google.api.services.tasks.model.TaskLists(store.copyOfLists());
            }
        }
    }

    public class InsertTaskList {
        private final TaskList content;

        InsertTaskList(TaskList content) {
            this.content = content;
        }

        public TaskList execute() throws IOException {
            AccountStore store = currentStore();
            synchronized (store) {
                String title = content == null ? null : content.getTitle();
                TaskList stored = store.addList(newLongListId(), title);
                return copyOf(stored);
            }
        }
    }

    public class UpdateTaskList {
        private final String tasklistId;
        private final TaskList content;

        UpdateTaskList(String tasklistId, TaskList content) {
            this.tasklistId = tasklistId;
            this.content = content;
        }

        public TaskList execute() throws IOException {
            AccountStore store = currentStore();
            synchronized (store) {
                TaskList stored = store.lists.get(tasklistId);
                if (stored == null) {
                    throw notFound();
                }
                stored.setTitle(content == null ? null : content.getTitle());
                touch(stored);
                return copyOf(stored);
            }
        }
    }

    public class DeleteTaskList {
        private final String tasklistId;

        DeleteTaskList(String tasklistId) {
            this.tasklistId = tasklistId;
        }

        public void execute() throws IOException {
            AccountStore store = currentStore();
            synchronized (store) {
                if (store.lists.remove(tasklistId) == null) {
                    throw notFound();
                }
                store.tasks.remove(tasklistId);
            }
        }
    }

    // ---------------------------------------------------------------- task requests

    public class TasksOperations {

        public ListTasks list(String tasklistId) {
            return new ListTasks(tasklistId);
        }

        public InsertTask insert(String tasklistId, Task content) {
            return new InsertTask(tasklistId, content);
        }

        public UpdateTask update(String tasklistId, String taskId, Task content) {
            return new UpdateTask(tasklistId, taskId, content);
        }

        public DeleteTask delete(String tasklistId, String taskId) {
            return new DeleteTask(tasklistId, taskId);
        }
    }

    public class ListTasks {
        private final String tasklistId;

        ListTasks(String tasklistId) {
            this.tasklistId = tasklistId;
        }

        public com.google.api.services.tasks.model.Tasks execute() throws IOException {
            AccountStore store = currentStore();
            synchronized (store) {
                // All of the list's tasks come back in one response, completed ones included,
                // without the paging or filter options that the library's list request has.
                return new com.google.api.services.tasks.model.Tasks(
                        copyOfTasks(store.tasksOfList(tasklistId)));
            }
        }
    }

    public class InsertTask {
        private final String tasklistId;
        private final Task content;

        InsertTask(String tasklistId, Task content) {
            this.tasklistId = tasklistId;
            this.content = content;
        }

        public Task execute() throws IOException {
            AccountStore store = currentStore();
            synchronized (store) {
                LinkedHashMap<String, Task> tasks = store.tasksOfList(tasklistId);
                Task stored = new Task();
                stored.setKind(TASK_KIND);
                stored.setId(newTaskId());
                stored.setSelfLink(BASE_URL + "lists/" + tasklistId + "/tasks/" + stored.getId());
                copyContent(content, stored);
                touch(stored);
                tasks.put(stored.getId(), stored);
                return copyOf(stored);
            }
        }
    }

    public class UpdateTask {
        private final String tasklistId;
        private final String taskId;
        private final Task content;

        UpdateTask(String tasklistId, String taskId, Task content) {
            this.tasklistId = tasklistId;
            this.taskId = taskId;
            this.content = content;
        }

        public Task execute() throws IOException {
            AccountStore store = currentStore();
            synchronized (store) {
                Task stored = store.tasksOfList(tasklistId).get(taskId);
                if (stored == null) {
                    throw notFound();
                }
                copyContent(content, stored);
                touch(stored);
                return copyOf(stored);
            }
        }
    }

    public class DeleteTask {
        private final String tasklistId;
        private final String taskId;

        DeleteTask(String tasklistId, String taskId) {
            this.tasklistId = tasklistId;
            this.taskId = taskId;
        }

        public void execute() throws IOException {
            AccountStore store = currentStore();
            synchronized (store) {
                if (store.tasksOfList(tasklistId).remove(taskId) == null) {
                    throw notFound();
                }
            }
        }
    }

    // ---------------------------------------------------------------- the "server" side

    /** One account's lists and, per list id, its tasks; both in insertion order. */
    private static class AccountStore {
        final LinkedHashMap<String, TaskList> lists = new LinkedHashMap<String, TaskList>();
        final Map<String, LinkedHashMap<String, Task>> tasks =
                new HashMap<String, LinkedHashMap<String, Task>>();

        AccountStore() {
            addList(newDefaultListId(), DEFAULT_LIST_TITLE);
        }

        TaskList addList(String id, String title) {
            TaskList list = new TaskList();
            list.setKind(LIST_KIND);
            list.setId(id);
            list.setTitle(title);
            list.setSelfLink(BASE_URL + "users/@me/lists/" + id);
            touch(list);
            lists.put(id, list);
            tasks.put(id, new LinkedHashMap<String, Task>());
            return list;
        }

        LinkedHashMap<String, Task> tasksOfList(String listId) throws IOException {
            LinkedHashMap<String, Task> result = tasks.get(listId);
            if (result == null) {
                throw notFound();
            }
            return result;
        }

        List<TaskList> copyOfLists() {
            List<TaskList> result = new ArrayList<TaskList>();
            for (TaskList list : lists.values()) {
                result.add(copyOf(list));
            }
            return result;
        }
    }

    /** The store of the account whose access token this service's credential carries now. */
    private AccountStore currentStore() throws IOException {
        String token = null;
        if (httpRequestInitializer instanceof Credential) {
            token = ((Credential) httpRequestInitializer).getAccessToken();
        }
        if (token == null) {
            throw new IOException("401 Unauthorized");
        }
        // The access token, not the user, picks the account: a refreshed or second token for the
        // same user lands in a new store that holds only the default list, where the real service
        // would show that user's existing lists.
        return storeFor(token);
    }

    private static AccountStore storeFor(String accessToken) {
        synchronized (STORES) {
            AccountStore store = STORES.get(accessToken);
            if (store == null) {
                store = new AccountStore();
                STORES.put(accessToken, store);
            }
            return store;
        }
    }

    /**
     * A plain IOException with the status only in its message; the library throws
     * GoogleJsonResponseException, an IOException subclass whose status code and error details can
     * be read, so code that checks those finds nothing here.
     */
    private static IOException notFound() {
        return new IOException("404 Not Found");
    }

    private static synchronized String nextEtag() {
        etagCounter++;
        return "\"" + etagCounter + "\"";
    }

    private static String hex() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The default list's id: 24 characters, so no longer than 32. */
    private static String newDefaultListId() {
        return hex().substring(0, 24);
    }

    /** Ids of other lists: 40 characters, so always longer than 32. */
    private static String newLongListId() {
        return hex() + hex().substring(0, 8);
    }

    private static String newTaskId() {
        return hex();
    }

    private static void touch(TaskList list) {
        list.setEtag(nextEtag());
        list.setUpdated(new DateTime(System.currentTimeMillis()));
    }

    private static void touch(Task task) {
        task.setEtag(nextEtag());
        task.setUpdated(new DateTime(System.currentTimeMillis()));
    }

    /**
     * Takes the caller-settable fields of a task; a task without a status needs action. As the
     * service does, a completed task keeps or gets the time it was completed, any other has none.
     */
    private static void copyContent(Task from, Task to) {
        DateTime wasCompleted = "completed".equals(to.getStatus()) ? to.getCompleted() : null;
        String status = null;
        if (from != null) {
            to.setTitle(from.getTitle());
            to.setNotes(from.getNotes());
            to.setDue(from.getDue());
            to.setCompleted(from.getCompleted());
            to.setParent(from.getParent());
            to.setPosition(from.getPosition());
            status = from.getStatus();
        } else {
            to.setTitle(null);
            to.setNotes(null);
            to.setDue(null);
            to.setCompleted(null);
            to.setParent(null);
            to.setPosition(null);
        }
        to.setStatus(status == null ? "needsAction" : status);
        if (!"completed".equals(to.getStatus())) {
            to.setCompleted(null);
        } else if (to.getCompleted() == null) {
            to.setCompleted(wasCompleted != null ? wasCompleted : new DateTime(System.currentTimeMillis()));
        }
    }

    private static TaskList copyOf(TaskList from) {
        TaskList copy = new TaskList();
        copy.setKind(from.getKind());
        copy.setId(from.getId());
        copy.setEtag(from.getEtag());
        copy.setTitle(from.getTitle());
        copy.setSelfLink(from.getSelfLink());
        copy.setUpdated(from.getUpdated());
        return copy;
    }

    private static Task copyOf(Task from) {
        Task copy = new Task();
        copy.setKind(from.getKind());
        copy.setId(from.getId());
        copy.setEtag(from.getEtag());
        copy.setSelfLink(from.getSelfLink());
        copy.setUpdated(from.getUpdated());
        copy.setTitle(from.getTitle());
        copy.setNotes(from.getNotes());
        copy.setStatus(from.getStatus());
        copy.setDue(from.getDue());
        copy.setCompleted(from.getCompleted());
        copy.setParent(from.getParent());
        copy.setPosition(from.getPosition());
        return copy;
    }

    private static List<Task> copyOfTasks(Map<String, Task> tasks) {
        List<Task> result = new ArrayList<Task>();
        Iterator<Task> it = tasks.values().iterator();
        while (it.hasNext()) {
            result.add(copyOf(it.next()));
        }
        return result;
    }
}
