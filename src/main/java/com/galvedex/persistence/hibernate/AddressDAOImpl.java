/*
 * Registers the addressDAO repository bean, which has no members of its own.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.persistence.AddressDAO;

import org.springframework.stereotype.Repository;

@Repository("addressDAO")
public class AddressDAOImpl implements AddressDAO {
}
