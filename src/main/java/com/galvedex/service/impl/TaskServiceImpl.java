/*
 * Manages workflow tasks on top of TaskDAO. Its queries build SearchParams for paging and a
 * criteria map whose keys pair a property with a comparison suffix. Listing methods filter tasks
 * by tenant, by state and by the roles the user's profile grants, and can pair each task with an
 * action URL from ActionUrlResolverRegistry. Completing or terminating tasks saves the new state
 * first and then hands that state to BusinessTransactionService.proceed. Task details are rendered
 * by merging a locale-specific email template with Velocity.
 */
package com.galvedex.service.impl;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.Task;
import com.pelvaro.cpbm.core.workflow.service.BusinessTransactionService;
import com.pelvaro.cpbm.core.workflow.service.TaskService;
import com.pelvaro.cpbm.workflow.pendingaction.resolver.ActionUrlResolverRegistry;
import com.pelvaro.cpbm.workflow.pendingaction.resolver.NoSuchActionUrlException;
import com.pelvaro.cpbm.workflow.pendingaction.resolver.NoSuchActionUrlResolverException;
import com.galvedex.model.Authority;
import com.galvedex.model.EmailTemplates;
import com.galvedex.model.ProfileAuthority;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.persistence.TaskDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.EmailTemplateService;
import com.galvedex.service.TenantService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.tools.generic.DateTool;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.velocity.VelocityEngineUtils;

@Service("taskService")
public class TaskServiceImpl implements TaskService {

    private static Logger logger = Logger.getLogger(TaskServiceImpl.class);

    @Autowired
    private TenantService tenantService;

    @Autowired
    private TaskDAO taskDAO;

    @Autowired
    private ActionUrlResolverRegistry actionUrlResolverRegistry;

    @Resource(name = "velocityEngine")
    private VelocityEngine velocity;

    @Autowired
    private EmailTemplateService emailTemplateService;

    @Resource(name = "messageSource")
    protected MessageSource messageSource;

    @Autowired
    private BusinessTransactionService businessTransactionService;

    private static final String TASK_TEMPLATE_PREFIX = "TASK_";

    private static final String SEPARATOR = "_";

    @Override
    @Transactional
    public List<Task> getPendingTasks(Tenant tenant, Integer page, Integer perPage) {

        logger.debug("### Entering in get pending action for tenant: " + tenant.toString());

        SearchParams params = new SearchParams();
        // Paging is 1-based: page 3 with perPage 10 gives start (3 - 1) * 10 = 20. A null or
        // non-positive page leaves start unset, and a null perPage keeps the SearchParams default
        // for maxResults, which then also drives the offset.
        if (perPage != null)
            params.setMaxResults(perPage);
        if (page != null && page > 0)
            params.setStart((page - 1) * params.getMaxResults());

        Map<String, Object> conditions = new HashMap<String, Object>();

        // Unlike getTasks, this query filters only by tenant and state, not by the user's roles.
        conditions.put("state_eq", Task.State.PENDING);
        conditions.put("tenant_eq", tenant);

        logger.debug("### Exiting getPendingActions");

        return taskDAO.findByCriteria(params, conditions);

    }

    @Override
    @Transactional
    public Map<Task, String> getPendingTasksMap(Tenant tenant, User actor, Integer page, Integer perPage) {

        // Wraps the single PENDING state in an array so the generic state-filtered, role-filtered
        // path can be reused.
        return getTasksMap(tenant, actor, new Task.State[] { Task.State.PENDING }, page, perPage);

    }

    /**
     * Updates a task.
     */
    @Override
    @Transactional
    public Task update(Task task) {
        return taskDAO.merge(task);
    }

    /**
     * Saves the task.
     */
    @Override
    @Transactional
    public Task save(Task task) {

        return taskDAO.save(task);

    }

    @Override
    @Transactional(readOnly = true)
    public List<Task> getTasks(Tenant tenant, User user, Task.State[] states, Integer page, Integer perPage) {

        logger.debug("### Entering in get pending action for tenant: " + tenant.toString());

        // A user without a profile fails here. Each authority contributes its scope, and a task is
        // returned only when its actorRole is one of those scopes.
        List<ProfileAuthority> authorities = user.getProfile().getAuthorityList();

        List<Authority> authorityTypes = new ArrayList<Authority>();

        for (ProfileAuthority auth : authorities) {
            authorityTypes.add(auth.getAuthorityScope());
        }

        SearchParams params = new SearchParams();
        if (perPage != null)
            params.setMaxResults(perPage);
        if (page != null && page > 0)
            params.setStart((page - 1) * params.getMaxResults());

        // Sort the list in descending order by creation time
        params.setOrderBy("createdAt", SearchParams.Order.DESC);

        Map<String, Object> conditions = new HashMap<String, Object>();

        // The system tenant sees tasks of every tenant; any other tenant is limited to its own
        // tasks.
        if (!tenant.equals(tenantService.getSystemTenant())) {
            conditions.put("tenant_eq", tenant);
        }
        // A null states array applies no state filter at all.
        if (states != null) {
            conditions.put("state_in", states);
        }
        conditions.put("actorRole_in", authorityTypes.toArray());

        List<Task> tasks = taskDAO.findByCriteria(params, conditions);

        logger.debug("### Exiting getPendingActions");

        return tasks;
    }

    @Override
    @Transactional(readOnly = true)
    public int getTasksCount(Tenant tenant, User user, Task.State[] states) {

        logger.debug("### Entering in get pending action for tenant: " + tenant.toString());

        List<ProfileAuthority> authorities = user.getProfile().getAuthorityList();

        // The list is presized to the authority count because exactly one scope is added per
        // authority.
        List<Authority> authorityTypes = new ArrayList<Authority>(authorities.size());

        for (ProfileAuthority auth : authorities) {
            authorityTypes.add(auth.getAuthorityScope());
        }

        Map<String, Object> conditions = new HashMap<String, Object>(3);

        // equals is called on the system tenant here, the reverse of getTasks; the two methods
        // also use different tenant keys.
        if (!tenantService.getSystemTenant().equals(tenant)) {
            conditions.put("tenant", tenant);
        }
        if (states != null) {
            conditions.put("state_in", states);
        }
        conditions.put("actorRole_in", authorityTypes.toArray());

        int count = taskDAO.getTaskCount(conditions);

        logger.debug("### Exiting getTasksCount count:" + count);

        return count;
    }

    @Override
    @Transactional
    public void completeTask(Tenant tenant, User actor, String type) {
        logger.debug("###Entering markPendingActionCompleteForTenant ");

        // Page 0 skips the offset, and perPage 0 is passed on as maxResults 0.
        List<Task> tasks = getTasks(tenant, actor, new Task.State[] { Task.State.PENDING }, 0, 0);
        if (tasks == null || tasks.isEmpty()) {
            logger.debug("###Leaving markPendingActionCompleteForTenant ");
            return;
        }

        // only the first pending task of the given type is completed
        for (Task task : tasks) {
            // Only the first matching task in newest-first order is completed. A task whose type
            // is null throws here.
            if (task.getType().equals(type)) {
                // The overload records SUCCESS with no memo and advances the business transaction.
                completeTask(task, Task.State.SUCCESS, actor, null);
                break;
            }
        }
        logger.debug("###Leaving markPendingActionCompleteForTenant ");

    }

    @Override
    public Task get(String uuid) {
        logger.debug("### Entering in get for uuid: " + uuid);

        Task action = taskDAO.findByUuid(uuid);

        logger.debug("### Exiting get uuid");

        return action;

    }

    @Override
    @Transactional
    public Task completeTask(Task task, Task.State changeStateTo, User actor, String memo) {
        logger.debug("Entering actOnPendingAction, new state is:" + changeStateTo);
        // The memo is always overwritten, so a null memo clears any earlier one.
        task.setState(changeStateTo);
        task.setMemo(memo);
        task.setCompletedBy(actor);
        // The task is saved before proceed, so the new state is persisted before the business
        // transaction reacts to it.
        save(task);
        // The transaction receives the same state given to the task, for example SUCCESS or a
        // rejection state.
        businessTransactionService.proceed(task.getBusinessTransaction(), changeStateTo);
        logger.debug("Leaving actOnPendingAction");
        return task;
    }

    /**
     * Gets the tasks of the tenant in the given states, each mapped to the action URL resolved for it through the
     * ActionUrlResolverRegistry.
     */
    @Override
    public Map<Task, String> getTasksMap(Tenant tenant, User actor, Task.State[] states, Integer page, Integer perPage) {
        logger.debug("### Entering in get tasks for: " + tenant.toString() + " User:" + actor.toString());
        List<Task> tasks = getTasks(tenant, actor, states, page, perPage);
        // LinkedHashMap keeps the DAO's newest-first order when the map is iterated.
        Map<Task, String> actionUrlMap = new LinkedHashMap<Task, String>();
        for (Task task : tasks) {
            // The value is null when no URL could be resolved, so callers must accept null URLs.
            actionUrlMap.put(task, getActionUrl(task));
        }
        logger.debug("### Exiting getTasksMap");
        return actionUrlMap;
    }

    @Override
    public Map<Task, String> getTaskMap(Tenant tenant, String taskId) {
        Task task = get(taskId);
        String actionUrl = getActionUrl(task);
        Map<Task, String> taskMap = new LinkedHashMap<Task, String>();
        taskMap.put(task, actionUrl);

        return taskMap;
    }

    @Override
    public String getActionUrl(Task task) {
        String actionUrl = null;

        try {
            // The resolver is chosen by task type. Both lookup failures are logged as warnings and
            // yield null, so one unresolvable task does not break a listing.
            actionUrl = actionUrlResolverRegistry.getResolver(task.getType()).resolve(task);
        } catch (NoSuchActionUrlResolverException nsare) {
            logger.warn("### could not find resolver for  task id:" + task.getId() + " and task type:" + task.getType());
        } catch (NoSuchActionUrlException nsaue) {
            logger.warn("### could not resolve the actionURL for task id:" + task.getId() + " and task type:" + task.getType());
        }
        return actionUrl;

    }

    @Override
    @Transactional
    public void terminate(BusinessTransaction businessTransaction) {
        logger.debug("Terminating all tasks of the business transaction : " + businessTransaction.getId());
        // Only PENDING tasks are moved to TERMINATED; tasks already in another state keep it.
        List<Task> tasksToTerminate = taskDAO.getTasks(businessTransaction,
                new Task.State[] { Task.State.PENDING });
        if (tasksToTerminate != null && tasksToTerminate.size() > 0) {
            for (Task task : tasksToTerminate) {
                task.setState(Task.State.TERMINATED);
                taskDAO.save(task);
            }
        }
        // proceed runs even when no pending task was found, so the transaction is told of
        // termination regardless.
        businessTransactionService.proceed(businessTransaction, Task.State.TERMINATED);
        logger.debug("Terminated all tasks of the business transaction : " + businessTransaction.getId());
    }

    @Override
    public String getDetails(Task task, Locale locale) {
        // The name joins the prefix, the business transaction type and the task type in upper
        // case. For example, transaction type ORDER and task type review give TASK_ORDER_REVIEW. A
        // task with no business transaction fails here.
        String template = TASK_TEMPLATE_PREFIX + task.getBusinessTransaction().getType().name().toUpperCase()
                + SEPARATOR + task.getType().toUpperCase();
        logger.debug("Getting Email Template for : " + template + " of locale : " + locale);
        // The locale is passed as its toString form, such as en_US.
        EmailTemplates emailTemplate = emailTemplateService.getEmailTemplateByLocale(template, locale.toString());

        if (emailTemplate == null) {
            // A missing template is an unchecked failure, which rolls back any surrounding
            // transaction.
            throw new RuntimeException("Could not find any template for " + template + " of locale " + locale);
        }

        // These entries are available to the template. Attributes merged below replace any entry
        // that shares a key with them.
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("dateTool", new DateTool());
        model.put("task", task);
        model.put("messageSource", messageSource);
        model.put("locale", locale);
        if (task.getBusinessTransaction() != null) {
            Map<String, Object> attributes = businessTransactionService.getModelAttributesForDetails(task
                    .getBusinessTransaction());
            if (attributes != null && !attributes.isEmpty()) {
                model.putAll(attributes);
            }
        }

        // The template is loaded from the resource name stored on the template record and read as
        // UTF-8.
        return VelocityEngineUtils.mergeTemplateIntoString(velocity, emailTemplate.getTemplateNameLocale(), "UTF-8", model);
    }
}
