/*
 * Declares the task operations used by the workflow: paged listing and counting of a tenant's
 * tasks filtered by user and state, lookup by uuid, saving, and ending tasks one at a time or for
 * a whole business transaction.
 */
package com.pelvaro.cpbm.core.workflow.service;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.Task;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lists, saves and completes the workflow tasks (pending actions) of tenants.
 */
public interface TaskService {

    public List<Task> getPendingTasks(Tenant tenant, Integer page, Integer perPage);

    public Map<Task, String> getPendingTasksMap(Tenant tenant, User actor, Integer page, Integer perPage);

    public Task update(Task task);

    public Task save(Task task);

    public List<Task> getTasks(Tenant tenant, User user, Task.State[] states, Integer page, Integer perPage);

    /**
     * Takes the same tenant, user and state filter as getTasks but no paging, so the count can
     * size the pages of that listing.
     */
    public int getTasksCount(Tenant tenant, User user, Task.State[] states);

    public void completeTask(Tenant tenant, User actor, String type);

    public Task get(String uuid);

    public Task completeTask(Task task, Task.State changeStateTo, User actor, String memo);

    public Map<Task, String> getTasksMap(Tenant tenant, User actor, Task.State[] states, Integer page, Integer perPage);

    public Map<Task, String> getTaskMap(Tenant tenant, String taskId);

    public String getActionUrl(Task task);

    public void terminate(BusinessTransaction businessTransaction);

    public String getDetails(Task task, Locale locale);

}
