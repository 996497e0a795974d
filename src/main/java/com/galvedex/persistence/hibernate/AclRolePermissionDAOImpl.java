/*
 * Hibernate DAO for role permissions. It lists those bound to one ACL object by setting it as the
 * aclObject condition for the inherited criteria search, with a default SearchParams and no paging
 * set here.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.AclRolePermission;
import com.galvedex.persistence.AclRolePermissionDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("aclRolePermissionDAO")
public class AclRolePermissionDAOImpl extends GenericHibernateDAO<AclRolePermission> implements AclRolePermissionDAO {

    @Override
    public List<AclRolePermission> findByAclObject(AclRolePermission.AclObject aclObject) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("aclObject", aclObject);
        return findByCriteria(new SearchParams(), conditions);
    }
}
