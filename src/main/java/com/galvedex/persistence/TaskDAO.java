/*
 * Task data access that adds lookup by UUID, listing of a business transaction's tasks in the
 * given states, and counting of tasks matching property-value pairs.
 */
package com.galvedex.persistence;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.Task;

import java.util.List;
import java.util.Map;

/**
 *  DAO interface definition for Task entity.
 */
public interface TaskDAO extends GenericDAO<Task> {

    public Task findByUuid(String uuid);

    public List<Task> getTasks(BusinessTransaction businessTransaction, Task.State[] states);

    int getTaskCount(Map<String, Object> propValuePair);

}
