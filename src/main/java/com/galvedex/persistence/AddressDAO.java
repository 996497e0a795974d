package com.galvedex.persistence;

/**
 * DAO for addresses. An address is embedded in the rows that hold it, so no method reads it on
 * its own.
 */
public interface AddressDAO {
}
