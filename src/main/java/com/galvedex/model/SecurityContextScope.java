package com.galvedex.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Security scopes of profiles and authorities. Scopes form two classes: the global (operations)
 * class GLOBAL_ADMIN above GLOBAL, and the tenant class TENANT_ADMIN above TENANT. A scope is "in"
 * another scope when it is the same scope or lies below it in the same class.
 */
public final class SecurityContextScope {

    /** The scopes; the declared order is the stored (ordinal) order. */
    public enum Scope {
        /**
         * A parent constant must be declared before its child, because a constructor argument
         * cannot refer to a constant declared later in the enum.
         */
        GLOBAL_ADMIN(null), GLOBAL(GLOBAL_ADMIN), TENANT_ADMIN(null), TENANT(TENANT_ADMIN);

        private final Scope parent;

        Scope(Scope parent) {
            this.parent = parent;
        }

        public Scope getParent() {
            return parent;
        }

        /** The constant's name, e.g. "TENANT". */
        public String getName() {
            return name();
        }
    }

    private SecurityContextScope() {
    }

    /**
     * True when scope is container or lies below container; false when either is null.
     */
    public static boolean isInScope(Scope scope, Scope container) {
        // Walks up the parent chain from scope. A null container ends the loop at once, so null on
        // either side gives false. Example: (GLOBAL, GLOBAL_ADMIN) visits GLOBAL, then
        // GLOBAL_ADMIN, and returns true; the reverse returns false.
        for (Scope s = scope; s != null && container != null; s = s.getParent()) {
            if (s == container) {
                return true;
            }
        }
        return false;
    }

    /**
     * The given scope and every scope below it.
     */
    public static Collection<Scope> getSubScopes(Scope scope) {
        List<Scope> scopes = new ArrayList<Scope>();
        // Filtering values() keeps the declared order in the result; a null scope matches nothing
        // and gives an empty list.
        for (Scope s : Scope.values()) {
            if (isInScope(s, scope)) {
                scopes.add(s);
            }
        }
        return scopes;
    }

    /**
     * Every scope of the same class as the given one, e.g. GLOBAL gives GLOBAL_ADMIN and GLOBAL.
     */
    public static Collection<Scope> getAllScopes(Scope scope) {
        Scope top = scope;
        // Climbs to the top scope of the class; a null scope stays null and so yields an empty
        // list.
        while (top != null && top.getParent() != null) {
            top = top.getParent();
        }
        return getSubScopes(top);
    }

    /**
     * Resolves a scope name, ignoring case; an unknown name throws IllegalArgumentException.
     */
    public static Scope getScopeFromScopeName(String scopeName) {
        // A null name throws NullPointerException; surrounding whitespace is dropped before the
        // lookup.
        return Scope.valueOf(scopeName.trim().toUpperCase());
    }
}
