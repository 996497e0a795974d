/*
 * Reads categories, with one method that lists all of them.
 */
package com.galvedex.persistence;

import com.galvedex.model.Category;

import java.util.List;

public interface CategoryDAO extends GenericDAO<Category> {

    List<Category> findAllCategories();
}
