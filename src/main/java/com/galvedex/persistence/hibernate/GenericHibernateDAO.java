/*
 * Supplies the shared Hibernate data access that entity-specific DAOs inherit: lookups by id,
 * criteria and HQL/SQL queries, counts, and save, merge, delete and session upkeep. All of these
 * run on the session bound to the current context of the injected SessionFactory. Most criteria
 * lookups pass through buildCriteria, which applies paging and ordering from SearchParams in
 * initializeParams and then turns each entry of a conditions map into a restriction via
 * setCondition and getRestriction. String queries go through findObjectsByQuery, which appends
 * ordering, sets paging and binds named parameters. The entity class is resolved once in the
 * constructor, and the session factory must be set before any query runs.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.EntityBase;
import com.galvedex.model.SoftDelete;
import com.galvedex.persistence.GenericDAO;
import com.galvedex.portal.config.SearchParams;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.LockMode;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Required;

/**
 * This class serves as the Base class for all other DAOs - namely to hold common CRUD methods that 
 * they might all use. You should only need to extend this class when your require custom CRUD logic.
 * 
 */
public abstract class GenericHibernateDAO<T extends EntityBase> implements GenericDAO<T>
{
	protected final Logger log = Logger.getLogger("com.galvedex.persistence");
	private SessionFactory sessionFactory;
	/**
	 * Operators accepted as the suffix after the last underscore of a condition key, as in
	 * "id_eq"; the constants are lowercase and Enum.valueOf is case-sensitive, so a suffix such as
	 * "EQ" is not recognised.
	 */
	private enum Operation {
		eq, ne, gt, lt, ge, le, in, like, ilike, isnotnull, isnull, between
	};

	/**
	 * Default entity class for session lookups and criteria, fixed at construction.
	 */
	private Class<T> persistentClass;

	/**
	 * Resolves the persisted entity type from the generic superclass.
	 */
	@SuppressWarnings("unchecked")
	public GenericHibernateDAO()
	{
		// Reads the first type argument of the direct superclass, so a subclass declared as
		// extends GenericHibernateDAO<Profile> yields Profile; a class whose direct superclass is
		// not a parameterized type fails here with a ClassCastException.
		this.persistentClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}

	/**
	 * Injected with the bean named sessionFactory; getSession dereferences it, so every query
	 * method depends on this having been called.
	 */
	@Resource(name = "sessionFactory")
	@Required
	public void setSessionFactory(SessionFactory sessionFactory)
	{
		this.sessionFactory = sessionFactory;
	}

	public final Class<T> getPersistentClass()
	{
		return persistentClass;
	}

	@SuppressWarnings("unchecked")
	public T find(String id)
	{
		try
		{
			// Delegates to the non-locking lookup; a non-numeric id such as "abc" is reported with
			// the entity class name instead of the bare parse error.
			return find(Long.parseLong(id), false);
		}
		catch (NumberFormatException notused)
		{
			throw new NumberFormatException("[" + id + "] is not a valid ID for " + persistentClass.getName());
		}
	}

	public boolean isSoftDeletedEntity()
	{
		Class<?> aClass = getPersistentClass();
		// getAnnotation returns null when the class carries no SoftDelete annotation, so the
		// instanceof check then yields false.
		Annotation annotation = aClass.getAnnotation(SoftDelete.class);
		if (annotation instanceof SoftDelete)
		{
			return true;
		}
		return false;
	}

	public T findDistinctByCriteriaExcludingSoftDeleted(String id) 
	{
		Map<String, Object> conditions = getConditionsTemplate();
		// new Long throws NumberFormatException for a non-numeric id; the removed_isnull key makes
		// setCondition add an IS NULL restriction on removed, and its null map value is ignored.
		conditions.put("id_eq", new Long(id));
		conditions.put("removed_isnull", null);

		final Criteria criteria = buildCriteria(conditions);
		// Marks the query for Hibernate's query cache; uniqueResult returns null when nothing
		// matches and throws when more than one row does.
		criteria.setCacheable(true);
		return (T)criteria.uniqueResult();
	}
	public T findDistinctByCriteriaExcludingSoftDeleted(Long id) 
	{
		Map<String, Object> conditions = getConditionsTemplate();
		// Same lookup as the String overload, but the id is already numeric so no parsing happens.
		conditions.put("id_eq", id);
		conditions.put("removed_isnull", null);

		final Criteria criteria = buildCriteria(conditions);
		criteria.setCacheable(true);
		return (T)criteria.uniqueResult();
	}

	@Override
	public T find(Long id)
	{
		return find(id, false);
	}

	@SuppressWarnings("unchecked")
	@Override
	public T find(Long id, boolean lock)
	{
		T n = null;

		// LockMode.UPGRADE asks the database for a pessimistic row lock held until the transaction
		// ends.
		if (lock)
		{
			n = (T) getSession().get(getPersistentClass(), id, LockMode.UPGRADE);
		}
		else
		{
			n = (T) getSession().get(getPersistentClass(), id);
		}

		// Session.get returns null for a missing row; turning that into ObjectNotFoundException
		// means callers of find never receive null.
		if (n == null)
		{
			throw new ObjectNotFoundException(getPersistentClass(), "Object not found, invalid id: " + id);
		}
		return n;
	}

	public List<T> findAll(SearchParams params)
	{
		return findAll(params, false);
	}

	@SuppressWarnings("unchecked")
	public List<T> findAll(SearchParams params, Boolean cacheable)
	{
		// No conditions are passed, so only paging and ordering from params apply, and null params
		// returns every row.
		Criteria criteria = buildCriteria(null, params);

		// cacheable is unboxed here, so a null Boolean throws NullPointerException.
		if (cacheable){
			criteria.setCacheable(true);
		}
		else {
			criteria.setCacheable(false);
		}

		return criteria.list();
	}

	public T findDistinctByCriteria(Map<String, Object> conditions)
	{
		return findDistinctByCriteria(conditions, false);
	}

	public T findDistinctByCriteriaExcludingSoftDeleted(Map<String, Object> conditions)
	{
		// Adds removed_isnull to the caller's own map, so the map still holds that key after the
		// call.
		conditions.put("removed_isnull",null);

		final Criteria criteria = buildCriteria(conditions);
		criteria.setCacheable(false);
		return (T)criteria.uniqueResult();
	}

	public T findDistinctByCriteria(Map<String, Object> conditions, Boolean cacheable)
	{
		// Each map entry becomes one restriction, and all restrictions are ANDed; uniqueResult
		// gives null on no match and throws on several.
		final Criteria criteria = buildCriteria(conditions);

		if (cacheable){
			criteria.setCacheable(true);
		}
		else {
			criteria.setCacheable(false);
		}
		return (T)criteria.uniqueResult();
	}

	@SuppressWarnings("unchecked")
	public List<T> findByCriteria(SearchParams params, Map<String, Object> conditions)
	{
		final Criteria criteria = buildCriteria(conditions, params);

		// call list to execute query
		return criteria.list();
	}

	@SuppressWarnings("unchecked")
	public List<T> findByCriteriaExcludingSoftDeleted(SearchParams params,Map<String, Object> conditions) {
		// Mutates the caller's map as the single-result variant does; paging and ordering still
		// come from params.
		conditions.put("removed_isnull",null);

		final Criteria criteria = buildCriteria(conditions, params);

		// call list to execute query
		return criteria.list();
	}

	@SuppressWarnings("unchecked")
	public List<T> findAll(SearchParams params, Long[] ids)
	{
		Criteria criteria = getSession().createCriteria(getPersistentClass());
		// Applies paging and ordering first, then restricts id to the given array, which passes
		// the Object[] cast in getRestriction.
		initializeParams(params, criteria);
		criteria.add(getRestriction(Operation.in, "id", ids));
		return criteria.list();
	}

	@SuppressWarnings("unchecked")
	private Query findObjectsByQuery(String query, Map<String, Object> parameters, SearchParams params) 
	{
		// Ordering is spliced into the HQL text: with orderBy name, " order by name" is appended
		// and then the order's text, so an order without orderBy is ignored and the query must not
		// carry its own order by clause.
		if (params != null && params.getOrderBy() != null && query != null) {
			query += " order by " + params.getOrderBy();
		}
		if (params != null && params.getOrder() != null && params.getOrderBy() != null && query != null) {
			query += " " + params.getOrder().toString();
		}
		Query preparedQuery = getSession().createQuery(query);
		if (params != null) {
			// Unlike initializeParams, the first result is set even when maxResults is 0, which
			// leaves the row count unlimited.
			if (params.getMaxResults() > 0) {
				preparedQuery.setMaxResults(params.getMaxResults());
			}
			preparedQuery.setFirstResult(params.getStart());
		}

		if(parameters != null) 
		{
			for (Map.Entry<String, Object> entry : parameters.entrySet())
			{
				// Collection values are bound with setParameterList so they can fill an in (:name)
				// clause; every other value binds as a single parameter.
				if(entry.getValue() instanceof Collection<?>){
					final Collection<T> values = (Collection<T>)entry.getValue();
					preparedQuery.setParameterList(entry.getKey(), values);
				}
				else {
					preparedQuery.setParameter(entry.getKey(), entry.getValue());
				}
			}
		}

		return preparedQuery;
	}

	@SuppressWarnings("unchecked")
	public List<T> findByQuery(String query, Map<String, Object> parameters, SearchParams params) 
	{
		return findObjectsByQuery(query, parameters, params).list(); 
	}
	
	public List<? extends Object> findGenericObjectsByQuery(String query, Map<String, Object> parameters, SearchParams params) 
	{
		return findObjectsByQuery(query, parameters, params).list(); 
	}

	@SuppressWarnings("unchecked")
	public List<Object[]> findBySQLQuery(String query, Map<String, Object> parameters,SearchParams params) 
	{
		// Native SQL rather than HQL; only paging from params applies here, not ordering, and rows
		// come back untyped.
		Query preparedQuery = getSession().createSQLQuery(query);

		if (params != null) {
			if (params.getMaxResults() > 0) 
			{
				preparedQuery.setMaxResults(params.getMaxResults());
			}
			preparedQuery.setFirstResult(params.getStart());
		}

		if(parameters != null) 
		{
			for (Map.Entry<String, Object> entry : parameters.entrySet())
			{
				if(entry.getValue() instanceof Collection<?>)
					preparedQuery.setParameterList(entry.getKey(),(Collection<T>)entry.getValue());
				else
					preparedQuery.setParameter(entry.getKey(), entry.getValue());
			}
		}
		return preparedQuery.list();
	}

	@SuppressWarnings("unchecked")
	public void deleteByQuery(String query, Map<String, Object> parameters) 
	{
		// Runs an HQL bulk statement; every value is bound with setParameter, and the affected-row
		// count from executeUpdate is discarded.
		Query preparedQuery = getSession().createQuery(query);

		if(parameters != null) 
		{
			for (Map.Entry<String, Object> entry : parameters.entrySet())
			{
				preparedQuery.setParameter(entry.getKey(), entry.getValue());
			}
		}
		preparedQuery.executeUpdate();
	}

	@SuppressWarnings("unchecked")
	public int count()
	{
		Criteria criteria = getSession().createCriteria(getPersistentClass());
		// The rowCount projection produces a single row holding the total, read as a Number.
		criteria.setProjection(Projections.rowCount());
		List<?> all = criteria.list();
		int count = ((Number) all.get(0)).intValue();
		return count;
	}

	@SuppressWarnings("unchecked")
	public T save(T entity)
	{
		// saveOrUpdate inserts a transient entity or reattaches a detached one; the same instance
		// is returned.
		getSession().saveOrUpdate(entity);
		return entity;
	}

	public Object save(Object entity)
	{
		getSession().saveOrUpdate(entity);
		return entity;
	}

	public void delete(T entity)
	{
		getSession().delete(entity);
	}

	@SuppressWarnings("unchecked")
	public T merge(T entity)
	{
		// merge copies the state onto a managed instance and returns that instance; the argument
		// itself stays detached.
		return (T) getSession().merge(entity);
	}
	@SuppressWarnings("unchecked")
	public T resurrect(Long id)
	{
		// find throws for a missing id, and the instance it loads is already managed, so merge
		// hands back that loaded instance.
		return (T) getSession().merge(find(id, false));
	}
	public void refresh(T entity)
	{
		getSession().refresh(entity);
	}

	public void flush()
	{
		getSession().flush();
	}

	public void clear()
	{
		getSession().clear();
	}

	protected Session getSession()
	{
		// getCurrentSession returns the session bound to the current context, so calls must run
		// where the factory's configured context provides one.
		return this.sessionFactory.getCurrentSession();
	}

	private Criteria buildCriteria(Map<String, Object> conditions)
	{
		return buildCriteria(conditions, null);
	}

	protected Criteria buildCriteria(Map<String, Object> conditions, SearchParams params)
	{
		return buildCriteria(conditions, params, getPersistentClass());
	}

	protected Criteria buildCriteria() {
		return buildCriteria(null, null, getPersistentClass());
	}

	protected Criteria buildCriteria(Map<String, Object> conditions, SearchParams params, Class<?> clazz)
	{
		// clazz lets subclasses query another entity type with the same condition keys; paging and
		// ordering are applied before the restrictions.
		final Criteria criteria = getSession().createCriteria(clazz);

		initializeParams(params, criteria);

		if ((conditions != null) && (conditions.size() > 0))
		{
			for (Map.Entry<String, Object> entry : conditions.entrySet())
			{
				setCondition(criteria, entry.getKey(), entry.getValue());
			}
		}

		return criteria;
	}

	public Criteria getCriteria(){
		return getSession().createCriteria(getPersistentClass());
	}

	public Criteria getCriteria(SearchParams params){
		final Criteria criteria = getSession().createCriteria(getPersistentClass());
		initializeParams(params, criteria);
		return criteria;
	}

	// Condition keys take the form "column_operator"; unknown or missing operators mean equality.
	private void setCondition(Criteria criteria, String column, Object value)
	{
		Operation op = Operation.eq;

		// Splits at the last underscore so underscored column names survive: "scope_in" gives
		// scope and in, while "service_id" has no valid operator, keeps its whole name and is
		// compared with eq.
		int lastIndexOfUnderScore = column.lastIndexOf("_");
		if (lastIndexOfUnderScore != -1){
			String columnValue = column.substring(0, lastIndexOfUnderScore);
			String operatorValue = column.substring(lastIndexOfUnderScore + 1);
			try
			{
				op = Operation.valueOf(operatorValue);
				column = columnValue;
			}
			catch (IllegalArgumentException ex)
			{
				op = Operation.eq;
			}
		}
		criteria.add(getRestriction(op, column, value));
	}

	private Criterion getRestriction(Operation op, String column, Object value) 
	{
		switch (op)
		{
		case eq:
			return Restrictions.eq(column, value);
		case ne:
			return Restrictions.ne(column, value);
		case gt:
			return Restrictions.gt(column, value);
		case lt:
			return Restrictions.lt(column, value);
		case ge:
			return Restrictions.ge(column, value);
		case le:
			return Restrictions.le(column, value);
		// in and between cast value to Object[]; any other value type fails with
		// ClassCastException.
		case in:
			return Restrictions.in(column, (Object[])value);
		case like:
			return Restrictions.like(column, value);
		case ilike:
			return Restrictions.ilike(column, value);
		case isnotnull:
			// Null checks ignore value, which is why callers can store null under an _isnull key.
			return Restrictions.isNotNull(column);
		case isnull:
			return Restrictions.isNull(column);
		case between:
			Object[] range = (Object[]) value;
			// between takes exactly two bounds, for example new Object[]{1L, 10L} for the
			// inclusive range 1 to 10.
			if (range.length != 2)
			{
				throw new IllegalArgumentException("Invalid values for a between restriction");
			}
			return Restrictions.between(column, range[0], range[1]);
		}

		// Reached only if the switch has no case for op.
		return Restrictions.eq(column, value);
	}

	private void initializeParams(SearchParams params, Criteria criteria) 
	{
		if (params != null)
		{
			// Ordering is added only when both getOrder and getOrderBy are set.
			if (params.getOrder() != null && params.getOrderBy() != null)
			{
			switch (params.getOrder())
			{
			case DESC:
				criteria.addOrder(Order.desc(params.getOrderBy()));
				break;
			case ASC:
				criteria.addOrder(Order.asc(params.getOrderBy()));
				break;
			default:
				criteria.addOrder(Order.desc(params.getOrderBy()));
			}
			}

			// Paging applies only with a positive maxResults, and start alone is ignored; start 40
			// with maxResults 20 returns rows 41 through 60.
			if (params.getMaxResults() > 0)
			{
				criteria.setFirstResult(params.getStart());
				criteria.setMaxResults(params.getMaxResults());
			}
		}
	}

	/**
	 * The first entity of a result, or null when it is empty.
	 */
	protected T first(List<T> entities)
	{
		return entities.isEmpty() ? null : entities.get(0);
	}

	protected Map<String, Object> getConditionsTemplate()
	{
		// A new mutable map on each call, so conditions built by one caller never leak into
		// another.
		return new HashMap<String, Object>();
	}

	public long findCountByQuery(String query, Map<String, Object> parameters) 
	{

		// The HQL must select a single count value: the first row's value is cast to Long, and an
		// empty result makes next() throw NoSuchElementException.
		Query preparedQuery = getSession().createQuery(query);

		if (parameters != null) {
			for (Map.Entry<String, Object> entry : parameters.entrySet()){
				if(entry.getValue() instanceof Collection<?>){
					final Collection<T> values = (Collection<T>)entry.getValue();
					preparedQuery.setParameterList(entry.getKey(), values);
				}
				else {
					preparedQuery.setParameter(entry.getKey(), entry.getValue());
				}

			}
		}
		return (Long) preparedQuery.iterate().next();
	}

	public boolean isDataExistsByQuery(String query, Map<String, Object> parameters){
		// Native SQL, so parameter names must match the SQL's named placeholders; the method
		// returns true when the query yields at least one row.
		Query preparedQuery = getSession().createSQLQuery(query);

		if (parameters != null) {
			for (Map.Entry<String, Object> entry : parameters.entrySet()){
				preparedQuery.setParameter(entry.getKey(), entry.getValue());
			}
		}
		if((preparedQuery.list()) != null && (preparedQuery.list().size() > 0)){
			return true;
		}
		return false;
	}

	public boolean contains(T entity) {
		// True when the instance is attached to the current session's persistence context, not
		// merely present in the database.
		return getSession().contains(entity);
	}
}
