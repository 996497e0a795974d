/*
 * Hibernate DAO for categories. findAllCategories gives the inherited findAll a default
 * SearchParams and sets no filter or paging here.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.Category;
import com.galvedex.persistence.CategoryDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository("categoryDAO")
public class CategoryDAOImpl extends GenericHibernateDAO<Category> implements CategoryDAO {

	@Override
	public List<Category> findAllCategories() {
		return findAll(new SearchParams());
	}
}
