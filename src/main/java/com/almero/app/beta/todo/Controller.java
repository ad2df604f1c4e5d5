package com.almero.app.beta.todo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.almero.app.beta.todo.detailview.DetailViewActivity;
import com.almero.app.beta.todo.detailview.DetailViewFragment;
import com.almero.app.beta.todo.task.EditTaskActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Process-wide event bus. Each handler is registered under a key and receives an event when the
 * event type is in its getSupportedEventTypes() mask. Events are delivered on the calling thread.
 * Event 16 opens the task editor (a new task when the task id is null) and event 1024 a task's
 * detail view, from the Context given.
 */
public class Controller {

    private static Controller sInstance;

    private final LinkedHashMap<Integer, EventHandler> mHandlers = new LinkedHashMap<Integer, EventHandler>();

    public interface EventHandler {
        long getSupportedEventTypes();

        void handleEvent(EventInfo event);

        void eventsChanged();
    }

    public static class EventInfo {
        public long eventType;
        public long extra;
        public String taskid;
        public String taskTitle;
    }

    public static synchronized Controller getInstance() {
        if (sInstance == null) {
            sInstance = new Controller();
        }
        return sInstance;
    }

    /**
     * Releases the shared instance once no handler is registered any more; handlers that other
     * screens registered stay.
     */
    public static synchronized void removeInstance(Context context) {
        if (sInstance != null && sInstance.mHandlers.isEmpty()) {
            sInstance = null;
        }
    }

    public void registerEventHandler(int key, EventHandler handler) {
        synchronized (mHandlers) {
            mHandlers.put(key, handler);
        }
    }

    public void deregisterEventHandler(int key) {
        synchronized (mHandlers) {
            mHandlers.remove(key);
        }
    }

    public void sendEvent(Object sender, long eventType) {
        sendEvent(sender, eventType, null, null, null);
    }

    public void sendEvent(Object sender, long eventType, Context context) {
        sendEvent(sender, eventType, context, null, null);
    }

    public void sendEvent(Object sender, long eventType, Context context, String taskId) {
        sendEvent(sender, eventType, context, taskId, null);
    }

    public void sendEvent(Object sender, long eventType, Context context, String taskId, String taskTitle) {
        EventInfo event = new EventInfo();
        event.eventType = eventType;
        event.taskid = taskId;
        event.taskTitle = taskTitle;
        if (context != null && (eventType == 16L || eventType == 1024L)) {
            Intent intent;
            if (eventType == 16L) {
                intent = new Intent(context, EditTaskActivity.class);
                intent.putExtra("taskId", taskId);
                intent.putExtra("taskTitle", taskTitle);
            } else {
                intent = new Intent(context, DetailViewActivity.class);
                intent.putExtra(DetailViewFragment.EXTRA_TASKID, taskId);
            }
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
        sendEvent(sender, event);
    }

    public void sendEvent(Object sender, EventInfo event) {
        ArrayList<EventHandler> handlers;
        synchronized (mHandlers) {
            handlers = new ArrayList<EventHandler>(mHandlers.values());
        }
        for (EventHandler handler : handlers) {
            if ((handler.getSupportedEventTypes() & event.eventType) != 0) {
                handler.handleEvent(event);
            }
        }
    }
}
