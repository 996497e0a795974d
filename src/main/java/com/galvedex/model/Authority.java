/*
 * Maps one row of authorities: a role name unique across the table, the scope it belongs to, and
 * an optional link to a service row through service_id.
 */
package com.galvedex.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A named role (e.g. ROLE_ACCOUNT_ADMIN) with the security scope it belongs to, optionally
 * contributed by a cloud service.
 */
@Entity
@Table(name = "authorities")
public class Authority implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "authority", nullable = false, unique = true)
    private String authority;

    @Column(name = "scope")
    private SecurityContextScope.Scope scope;

    /**
     * Service resolves to the Service type of this package, not a Spring annotation; a null
     * service_id loads as a null cpbmService.
     */
    @ManyToOne
    @JoinColumn(name = "service_id")
    private Service cpbmService;

    public Long getId() {
        return id;
    }

    public String getAuthority() {
        return authority;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    public SecurityContextScope.Scope getScope() {
        return scope;
    }

    public void setScope(SecurityContextScope.Scope scope) {
        this.scope = scope;
    }

    public Service getCpbmService() {
        return cpbmService;
    }

    public void setCpbmService(Service cpbmService) {
        this.cpbmService = cpbmService;
    }
}
