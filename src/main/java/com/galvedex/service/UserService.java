/*
 * Declares the user operations: creation in a tenant, lookup by uuid, parameter or API key,
 * update, deletion, activation, and the handles a user holds on cloud service instances. Two model
 * types meet here, the portal User and Tenant and the com.pelvaro.cpbm.access User and Tenant, and
 * the access forms carry a Spring BindingResult. The fixed system users are addressed through the
 * Handle enum, which TenantService.getSystemUser also takes. The creation methods declare
 * TenantRequiredException and UserAlreadyExistsException, and the lookups by uuid or parameter
 * declare NoSuchUserException.
 */
package com.galvedex.service;

import com.galvedex.internal.service.EmailService;
import com.galvedex.model.Profile;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.model.UserAlertPreferences;
import com.galvedex.model.UserHandle;
import com.galvedex.service.exceptions.NoSuchUserException;
import com.galvedex.service.exceptions.TenantRequiredException;
import com.galvedex.service.exceptions.UserAlreadyExistsException;
import com.pelvaro.cpbm.platform.spi.Connector;
import org.springframework.validation.BindingResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Users: creation, lookup, authorities and their cloud service handles.
 */
public interface UserService {

    /** The fixed system users, by their row id. */
    enum Handle {
        /**
         * ROOT carries the id 1 and PORTAL the id 2, both as Long.
         */
        ROOT(1L), PORTAL(2L);

        /**
         * The field is final, so each constant's id is set once by the constructor and
         * getSystemUerId returns it unchanged.
         */
        private final Long systemUerId;

        Handle(Long systemUerId) {
            this.systemUerId = systemUerId;
        }

        public Long getSystemUerId() {
            return systemUerId;
        }
    }

    /**
     * Resolves one of the Handle constants to a User; TenantService declares the same signature.
     */
    User getSystemUser(Handle handle);

    /**
     * There are four createUserInTenant overloads: portal User and Tenant with or without a
     * customEMailInfo map, and access User and Tenant with a BindingResult, again with or without
     * the map. All four declare TenantRequiredException and UserAlreadyExistsException.
     */
    void createUserInTenant(User user, Tenant tenant) throws TenantRequiredException, UserAlreadyExistsException;

    User save(User user);

    /**
     * The three-argument deleteUser adds a message; both forms declare NoSuchUserException.
     */
    void deleteUser(User user, User deletedBy) throws NoSuchUserException;

    void setupUserForCloudOps(User user, Connector connector);

    void update(User user);

    /**
     * page and perPage are int here, and state, tenantId and charRange are String filters. count
     * takes the same q, tenantId and charRange, with a Boolean isEnabled in place of state.
     */
    List<User> list(int page, int perPage, String q, String orderBy, boolean isAscending, String state,
            String tenantId, String charRange);

    int count(String q, Boolean isEnabled, String tenantId, String charRange);

    User get(String uuid) throws NoSuchUserException;

    /**
     * Takes the same includeRemoved flag as TenantService.getTenantByParam, but unlike that method
     * it declares NoSuchUserException.
     */
    User getUserByParam(String param, Object value, boolean includeRemoved) throws NoSuchUserException;

    boolean hasAuthority(User user, String authority);

    /**
     * Varargs form of hasAuthority, taking several authority names.
     */
    boolean hasAnyAuthority(User user, String... authorities);

    List<User> getUsersInTenantByProfile(Tenant tenant, Integer page, Integer perPage, Profile profile);

    List<ServiceInstance> getCloudServiceInstance(User user, String category);

    boolean isUserHasAnyActiveCloudService(User user);

    void publishServiceUserRegister(User user, String serviceInstanceUuid);

    /**
     * This method and getLatestUserHandle take the same user and instance uuids, in the same way
     * as getTenantHandle and getLatestTenantHandle in TenantService.
     */
    UserHandle getUserHandleByServiceInstanceUuid(String userUuId, String serviceInstanceUuid);

    UserHandle getLatestUserHandle(String userUuId, String serviceInstanceUuid);

    boolean isInCurrentSession(User user);

    /**
     * Takes one handle to add and one to remove and returns the User, the same shape as
     * TenantService.updateTenantHandles.
     */
    User updateUserHandles(String userUuid, UserHandle handleToAdd, UserHandle handleToRemove);

    void createUserInTenant(com.pelvaro.cpbm.access.User userData, com.pelvaro.cpbm.access.Tenant tenant, BindingResult result) throws TenantRequiredException, UserAlreadyExistsException;

    /**
     * There are two forms. This one takes the user id as a long and returns the User; the other
     * takes the User and returns nothing. Both take the authorization string and a long
     * generationTime.
     */
    User verifyAuthorization(long userId, String authorization, long generationTime);

    void verifyAuthorization(User user, String authorization, long generationTime);

    void refresh(User user);

    User reload(User user);

    /**
     * The access-model save returns an access User and takes a BindingResult, while update with an
     * access User at the end returns a portal User.
     */
    com.pelvaro.cpbm.access.User save(com.pelvaro.cpbm.access.User user, BindingResult result);

    void deleteUser(User user, User deletedBy, String message) throws NoSuchUserException;

    void resendVerificationEmail(User user);

    void activate(User user);

    void disable(User user);

    void convertUserToRegular(User user);

    void updateInternalUser(User user);

    /**
     * Overload of update(User) with a flag for sending an email verification.
     */
    void update(User user, boolean sendEmailVerification);

    void create(User user, Tenant tenant, Map<String, String> customEMailInfo) throws TenantRequiredException, UserAlreadyExistsException;

    void createUserInTenant(com.pelvaro.cpbm.access.User user, com.pelvaro.cpbm.access.Tenant tenant, Map<String, String> customEMailInfo, BindingResult result) throws TenantRequiredException, UserAlreadyExistsException;

    void createUserInTenant(User user, Tenant tenant, Map<String, String> customEMailInfo) throws TenantRequiredException, UserAlreadyExistsException;

    /**
     * Takes the clear-text password before the user id and returns a boolean.
     */
    boolean updateUserPassword(String clearTextPassword, String userId);

    String getEmailTemplateAsStringByLocale(EmailService.EmailTemplate template, Map<String, Object> model, String locale);

    /**
     * Returns a HashMap of String to String and declares NoSuchUserException.
     */
    HashMap<String, String> locateUserInAd(String username, boolean useConfigSearchHandle) throws NoSuchUserException;

    List<User> listUsers(int page, int perPage, String q, String orderBy, boolean isAscending, String tenantId);

    int count(Boolean isEnabled, String serviceInstanceUUID);

    /**
     * Returns the two keys as a String array, and getUserByApiOrSecretKey looks a user up by
     * either key, with byApiKey as the flag.
     */
    String[] createApiKeyAndSecretKey();

    void generateApiKeyAndSecretKey(User user);

    User getUserByApiOrSecretKey(String key, boolean byApiKey);

    User updateUser(String uuid, String firstName, String lastName, String timeZone, String locale, String phoneNumber);

    List<UserHandle> getUserHandlesByInstanceAndHandle(String serviceInstanceUuid, String handle);

    /**
     * Returns service instances mapped to a Boolean each;
     * getTenantEnabledCloudServiceInstanceStatusMap returns the same shape.
     */
    Map<ServiceInstance, Boolean> getCloudServiceInstanceStatusMap(User user);

    List<ServiceInstance> getServiceInstance(User user, String type, String category);

    List<String> getAllAccessibleCloudServiceCategories(User user);

    Map<ServiceInstance, Boolean> getTenantEnabledCloudServiceInstanceStatusMap(User user);

    /**
     * There are four enable paths: by user; by user and one instance; by tenant and user,
     * returning a map of String to Boolean; and enableServiceAllUsers by tenant and instance uuid.
     */
    void enableServices(User user);

    void enableServiceAllUsers(Tenant tenant, String serviceInstanceUuid);

    void enableServices(User user, ServiceInstance serviceInstance);

    Map<String, Boolean> enableServices(Tenant tenant, User user);

    void enable(User user);

    void sendDeactivationMail(User user);

    void sendResetPasswordMail(User user, String message, String messageArguments);

    UserAlertPreferences setPrimaryEmailAddress(User effectiveUser, UserAlertPreferences userAlertPreferences);

    /**
     * sendResetPasswordMail and sendActivationMail take a message and its arguments as Strings,
     * while enableAndSendActivationMail and disableAndSendDeactivationMail take only the user.
     */
    void sendActivationMail(User user, String message, String messageArguments);

    void enableAndSendActivationMail(User user);

    void disableAndSendDeactivationMail(User user);

    User update(com.pelvaro.cpbm.access.User userData, BindingResult result);

    /**
     * Checks a user name and password and returns a boolean, with no exception declared.
     */
    boolean authenticateUserInDirectoryService(String userName, String password);
}
