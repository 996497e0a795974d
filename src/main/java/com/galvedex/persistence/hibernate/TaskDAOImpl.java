/*
 * Task queries built on the inherited condition-map helpers: lookup by UUID, tasks of one business
 * transaction optionally filtered by state, and a row count for a caller-supplied condition map.
 */
package com.galvedex.persistence.hibernate;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.Task;
import com.galvedex.persistence.TaskDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.criterion.Projections;
import org.springframework.stereotype.Repository;

@Repository("TaskDAO")
public class TaskDAOImpl extends GenericHibernateDAO<Task> implements TaskDAO {

	@SuppressWarnings("unchecked")
    @Override
	public Task findByUuid(String uuid) {
	    Map<String,Object> conditions = getConditionsTemplate();
	    conditions.put("uuid", uuid);
		return findDistinctByCriteria(conditions);
	}
	
	@Override
	public List<Task> getTasks(BusinessTransaction businessTransaction, Task.State[] states) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("businessTransaction_eq", businessTransaction);
        // A null or empty states array adds no state filter, so every task of the transaction is
        // returned.
        if ((states != null) && states.length > 0)
            conditions.put("state_in", states);
        SearchParams searchParams = new SearchParams();
        return findByCriteria(searchParams, conditions);
	}
	
    @Override
    public int getTaskCount(Map<String, Object> conditions) {
        Criteria crit = buildCriteria(conditions,null);
        // The row-count projection turns the query into a single count, which uniqueResult returns
        // as a Number; intValue narrows it, so a count above Integer.MAX_VALUE would not fit.
        crit.setProjection(Projections.rowCount());
        // Return entity count.
        Object object = crit.uniqueResult();
        return ((Number) object).intValue();
    }

}
