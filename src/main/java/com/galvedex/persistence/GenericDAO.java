package com.galvedex.persistence;

import com.galvedex.model.EntityBase;
import com.galvedex.portal.config.SearchParams;

import java.util.List;
import java.util.Map;

/**
 * Generic DAO interface for objects of type {@link EntityBase}.
 * 
 */
public interface GenericDAO<E extends EntityBase> {
    /**
     * Returns the entity class this DAO manages.
     */
    Class<E> getPersistentClass();

    E find(String id);

    E find(Long id);
    
    /**
     * The meaning of isFind is defined by each implementation.
     */
    E find(Long id, boolean isFind);

    List<E> findAll(SearchParams params);
    
    /**
     * Like findAll, but leaves out entities whose ids are in the given array.
     */
    List<E> findAll(SearchParams params, Long[] entitiesToexclude);

    /**
     * Each map entry is a property name and the value it must equal.
     */
    List<E> findByCriteria(SearchParams params, Map<String, Object> propValuePair);

    /**
     * find by query and query parameters
     * 
     * @param queryString
     *            Query string
     * @param queryParams
     *            query parameters
     * @return List of objects
     */
    List<E> findByQuery(String queryString, Map<String, Object> queryParams, SearchParams searchParams);

    /**
     * deletes entries in a table based on query string and query parameters
     * 
     * @param queryString
     *            Query string
     * @param queryParams
     *            query parameters
     */
    void deleteByQuery(String queryString, Map<String, Object> queryParams);

    /**
     * Expects the criteria to match at most one entity.
     */
    E findDistinctByCriteria(Map<String, Object> propValuePair);

    int count();

    E save(E instance);

    void delete(E instance);

    E merge(E instance);
    
    /**
     * Restores an entity by id; what that means for soft-deleted rows is up to the implementation.
     */
    E resurrect(Long instanceId);

    void refresh(E instance);

    void flush();

    void clear();
    
    /**
     * Runs a count query with named parameters and returns its single result.
     */
    long findCountByQuery(String query, Map<String, Object> queryParams); 
    
    /**
     * Find object by Id excluding soft deleted.
     * 
     * @param id
     *            id of the object
     * @return object
     */
    E findDistinctByCriteriaExcludingSoftDeleted(String id);
    
    /**
     * Find objects using key value pairs with exclusions for all child entities marked deleted.
     * 
     * @param params
     *            Search parameters
     * @param propValuePair
     *            key value pair map
     * @return List of objects
     */
    List<E> findByCriteriaExcludingSoftDeleted(SearchParams params, Map<String, Object> propValuePair);

    /**
     * Find object using key value pairs with exclusions for all child entities marked deleted.
     * 
     * @param propValuePair
     *            key value pair map
     * @return object
     */
    E findDistinctByCriteriaExcludingSoftDeleted(Map<String, Object> propValuePair);
    
    /**
     * find distinct by criteria excluding soft deleted
     */
    E findDistinctByCriteriaExcludingSoftDeleted(Long id);

    /**
     * Checks if data entry exists in a table based on query string and query parameters
     * 
     * @param queryString
     *            Query string
     * @param queryParams
     *            query parameters
     * @return true if data exists else false
     */
    boolean isDataExistsByQuery(String queryString, Map<String, Object> queryParams);
    
    /**
     * Runs native SQL; each row comes back as an array of column values.
     */
    List<Object[]> findBySQLQuery(String queryStr, Map<String, Object> params, SearchParams searchParams);

	/**
	 * When excludeSoftDeleteChilds is set, child entities marked deleted are left out of the
	 * result.
	 */
	E findDistinctByCriteria(Map<String, Object> propValuePair,
			Boolean excludeSoftDeleteChilds);

	List<E> findAll(SearchParams searchParams,
			Boolean excludeSoftDeleteChilds);

	/**
	 * Tells whether the instance is held in the current persistence context.
	 */
	boolean contains(E instance);
}
