/*
 * Read-only task model carrying a name, description, due dates, an assignee group and id, an
 * approval condition, a response, completion, confirmation and rejection times, and nested
 * subtasks. isApprovalTask derives the approval case from whether the task has an id.
 */
package com.ixlanor.helpdesk.model;

import android.text.TextUtils;

public class Task extends JsonSerializable {

    private String id;
    private String due_at;
    private String name;
    private String description;
    private Group assignee;
    private String assignee_id;
    private String approval_condition;
    /**
     * Nested tasks of the same type, and may be null when none were given.
     */
    private Task[] tasks;
    private String response;
    private String completed_at;
    private String confirmed_at;
    private String rejected_at;
    private String due_days;

    public Task() {
        super(Task.class);
    }

    public String getId() {
        return id;
    }

    public String getDue_at() {
        return due_at;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Group getAssignee() {
        return assignee;
    }

    public String getApproval_condition() {
        return approval_condition;
    }

    /**
     * True when the id is null or empty, false otherwise. A task with id "" counts as an approval
     * task.
     */
    public boolean isApprovalTask() {
        return TextUtils.isEmpty(id) ? true : false;
    }

    public Task[] getTasks() {
        return tasks;
    }

    public String getResponse() {
        return response;
    }

    public String getCompleted_at() {
        return completed_at;
    }

    public String getConfirmed_at() {
        return confirmed_at;
    }

    public String getRejected_at() {
        return rejected_at;
    }

    public String getDue_days() {
        return due_days;
    }

    public String getAssignee_id() {
        return assignee_id;
    }
}
