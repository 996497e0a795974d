package com.galvedex.service;

import com.galvedex.model.Profile;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.model.UserHandle;
import com.galvedex.service.exceptions.NoSuchUserException;
import com.galvedex.service.exceptions.TenantRequiredException;
import com.galvedex.service.exceptions.UserAlreadyExistsException;
import com.pelvaro.cpbm.platform.spi.Connector;

import java.util.List;

/**
 * Users: creation, lookup, authorities and their cloud service handles.
 */
public interface UserService {

    /** The fixed system users, by their row id. */
    enum Handle {
        ROOT(1L), PORTAL(2L);

        private final Long systemUerId;

        Handle(Long systemUerId) {
            this.systemUerId = systemUerId;
        }

        public Long getSystemUerId() {
            return systemUerId;
        }
    }

    User getSystemUser(Handle handle);

    void createUserInTenant(User user, Tenant tenant) throws TenantRequiredException, UserAlreadyExistsException;

    User save(User user);

    void deleteUser(User user, User deletedBy) throws NoSuchUserException;

    void setupUserForCloudOps(User user, Connector connector);

    void update(User user);

    List<User> list(int page, int perPage, String q, String orderBy, boolean isAscending, String state,
            String tenantId, String charRange);

    int count(String q, Boolean isEnabled, String tenantId, String charRange);

    User get(String uuid) throws NoSuchUserException;

    User getUserByParam(String param, Object value, boolean includeRemoved) throws NoSuchUserException;

    boolean hasAuthority(User user, String authority);

    boolean hasAnyAuthority(User user, String... authorities);

    List<User> getUsersInTenantByProfile(Tenant tenant, Integer page, Integer perPage, Profile profile);

    List<ServiceInstance> getCloudServiceInstance(User user, String category);

    boolean isUserHasAnyActiveCloudService(User user);

    void publishServiceUserRegister(User user, String serviceInstanceUuid);

    UserHandle getUserHandleByServiceInstanceUuid(String userUuId, String serviceInstanceUuid);

    UserHandle getLatestUserHandle(String userUuId, String serviceInstanceUuid);

    boolean isInCurrentSession(User user);

    User updateUserHandles(String userUuid, UserHandle handleToAdd, UserHandle handleToRemove);
}
