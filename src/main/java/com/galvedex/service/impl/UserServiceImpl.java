/*
 * Manages the portal user lifecycle: creating users in a tenant, updating, enabling, disabling and
 * soft-deleting them, and provisioning them onto service instances through connectors. Each change
 * is persisted with userDAO, mirrored to the directory through userLdapDAO, and announced by
 * publishing PortalEvents and recording account alerts. The set of UserHandles on a User is the
 * shared state that decides which connectors are called: enabled connectors are derived from the
 * ACTIVE handles, and new handles are written through updateUserHandles in a separate transaction.
 * Listing and counting build query strings with named parameters, and API and secret keys are
 * random HMAC keys checked for uniqueness before use.
 */
package com.galvedex.service.impl;

import com.pelvaro.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.spi.BaseConnector;
import com.pelvaro.cpbm.platform.spi.CloudConnectorFactory;
import com.pelvaro.cpbm.platform.spi.Connector;
import com.galvedex.event.EmailVerified;
import com.galvedex.event.PasswordResetRequest;
import com.galvedex.event.PortalEvent;
import com.galvedex.event.ServiceUserRegisterEvent;
import com.galvedex.event.UserActivateEmail;
import com.galvedex.event.UserCreation;
import com.galvedex.event.UserDeactivateEmail;
import com.galvedex.event.UserDeletion;
import com.galvedex.event.VerifyEmailRequest;
import com.galvedex.event.listeners.EventQueue;
import com.galvedex.internal.service.DirectoryService;
import com.galvedex.internal.service.EmailService;
import com.galvedex.internal.service.EventService;
import com.galvedex.internal.service.SubscriptionService;
import com.galvedex.model.Event;
import com.galvedex.model.Profile;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceInstanceTenantConfiguration;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantHandle;
import com.galvedex.model.User;
import com.galvedex.model.UserAlertPreferences;
import com.galvedex.model.UserHandle;
import com.galvedex.persistence.AddressDAO;
import com.galvedex.persistence.ServiceInstanceDao;
import com.galvedex.persistence.ServiceInstanceTenantConfigurationDAO;
import com.galvedex.persistence.UserDAO;
import com.galvedex.persistence.UserHandleDAO;
import com.galvedex.persistence.UserLdapDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.BeanValidatorService;
import com.galvedex.service.ChannelService;
import com.galvedex.service.EmailTemplateService;
import com.galvedex.service.ServiceInstanceConfigurerService;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserAlertPreferencesService;
import com.galvedex.service.UserService;
import com.galvedex.service.billing.BillingAdminService;
import com.galvedex.service.exceptions.NoSuchUserException;
import com.galvedex.service.exceptions.StatementAlreadyProvisionedException;
import com.galvedex.service.exceptions.TenantMaxUserLimitExhaustedException;
import com.galvedex.service.exceptions.TenantRequiredException;
import com.galvedex.service.exceptions.UserAlreadyExistsException;
import com.galvedex.service.exceptions.UserAuthorizationInvalidException;

import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.ObjectRetrievalFailureException;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.BindingResult;

/**
 * The UserServiceImpl implements operations for users.
 */
@Service("userService")
public class UserServiceImpl extends AbstractService implements UserService {

    private static Logger logger = Logger.getLogger(UserServiceImpl.class);

    /**
     * Used only to build the localized error raised when a tenant may not take another user,
     * resolved in the configured default locale.
     */
    @Resource(name = "messageSource")
    private MessageSource messagesource;

    @Autowired
    private Configuration config;

    @Autowired
    private UserDAO userDAO;

    /**
     * Directory-side copy of each user; save, update and the create paths write here right after
     * the database write, and delete removes the entry before the account is marked removed.
     */
    @Resource(name="userLdapDAO")
    private UserLdapDAO userLdapDAO;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private EmailTemplateService emailTemplateService;

    @Autowired
    private DirectoryService directoryService;

    @Autowired
    private SubscriptionService subscriptionService;

    @Autowired
    private ServiceInstanceDao serviceInstanceDao;

    @Autowired
    private ChannelService channelService;

    @Autowired
    private AddressDAO addressDAO;

    @Autowired
    private EventService eventService;

    @Autowired
    private ConnectorManagementService connectorManagementService;

    /**
     * Used for ServiceInstance lookups by UUID when mapping a user's handles to service instances
     * and categories.
     */
    @Autowired
    private ConnectorConfigurationManager configurationManager;

    @Autowired
    private UserHandleDAO userHandleDAO;

    @Autowired
    private BillingAdminService billingAdminService;

    @Autowired
    private BeanValidatorService beanValidatorService;

    @Autowired
    private UserAlertPreferencesService userAlertPreferencesService;

    /**
     * Second injection of ConnectorConfigurationManager, used to resolve enabled connectors from
     * instance UUIDs and to fetch instances in enableServices(Tenant, User).
     */
    @Autowired
    protected ConnectorConfigurationManager connectorConfigurationManager;

    @Autowired
    private ServiceInstanceTenantConfigurationDAO serviceInstanceTenantConfigurationDAO;

    /**
     * Flushed by enableServiceAllUsers once registration events for every eligible tenant user
     * have been published.
     */
    @Autowired
    private EventQueue eventClient;

    @Autowired
    private ServiceInstanceConfigurerService serviceInstanceConfigurerService;

    /**
     * Default constructor.
     */
    public UserServiceImpl() {

    }

    /** {@inheritDoc} */
    @Override
    @Transactional
    public User getSystemUser(Handle handle) {

        // Looks the system account up by id, using the id carried by the given Handle; ROOT and
        // PORTAL are used this way throughout the class as default creators and to exempt those
        // accounts from checks.
        return userDAO.getSystemUser("id", handle.getSystemUerId());
    }

    /** {@inheritDoc} */
    @Override
    @Transactional
    public void createUserInTenant(User user, Tenant tenant) throws TenantRequiredException,
            UserAlreadyExistsException {
        logger.debug("###Entering in createUserInTenant(user,tenant) method.");
        // Passing null for the custom email info means the UserCreation event published on
        // creation carries no custom mail data.
        createUserInTenant(user, tenant, null);
        logger.debug("###Exiting createUserInTenant(user,tenant) method.");

    }
    
    /**
     * Validates the access wrapper first; when validation fails nothing is created and no
     * exception is thrown, so callers must inspect the BindingResult to learn whether the user
     * exists.
     */
    @Transactional
    public void createUserInTenant(com.pelvaro.cpbm.access.User userData,com.pelvaro.cpbm.access.Tenant tenant, 
               BindingResult result) throws TenantRequiredException, UserAlreadyExistsException{
        
        logger.debug("###Entering in createUserInTenant(user,tenant) method.");
        beanValidatorService.validate(userData,result);
        if(result.hasErrors()){
            logger.debug("###beanValidatorService resulted errors.");
        }else{
            // Creation runs on the unwrapped model objects, with no custom email info.
            createUserInTenant(userData.getObject(), tenant.getObject(),null);
        }
        logger.debug("###Exiting createUserInTenant(user,tenant) method.");
        
    }

    /** {@inheritDoc} */
    @Transactional
    public User verifyAuthorization(long userId, String authorization, long generationTime) {
        // Loads the user by id; a missing id surfaces as ObjectRetrievalFailureException from find
        // and is rethrown below as UserAuthorizationInvalidException, so callers see one exception
        // type for every failure. On success the email-verified flag is set on the loaded instance
        // and that instance is returned; no explicit save is made here.
        logger.debug("###Entering in verifyAuthorization method.");
        try {
            User user = userDAO.find(userId);
            if (user.getRemoved() != null){
                // The removedBy id is read only when debug logging is on, so the message costs
                // nothing otherwise.
                if(logger.isDebugEnabled()){
                    logger.debug("The user id:" + user.getId() + " was deleted at:" + user.getRemoved() + 
                        " by user id:" + user.getRemovedBy().getId());
                }
                throw new UserAuthorizationInvalidException("The specified user with id:" + user.getId() +
                    " is deleted");

            }
            verifyAuthorization(user, authorization, generationTime);
            user.setEmailVerified(true);
            logger.debug("###Exiting verifyAuthorization method.");
            return user;
        } catch (ObjectRetrievalFailureException ex) {
            throw new UserAuthorizationInvalidException(ex);
        }
    }

    /**
     * Recomputes the expected token from the user and the generation time, compares it with the
     * supplied string, and only then checks age. A mismatch is therefore reported as invalid even
     * if the token is also old. The expiry check applies only when generationTime is positive:
     * with an expiry of 86400000 ms and a token generated 90000000 ms ago, the age exceeds the
     * limit and the call fails; a generationTime of 0 skips expiry entirely.
     */
    public void verifyAuthorization(User user, String authorization, long generationTime) {
        if (user.getRemoved() != null){
            if(logger.isDebugEnabled()){
                logger.debug("The user id:" + user.getId() + " was deleted at:" + user.getRemoved() + 
                    " by user id:" + user.getRemovedBy().getId());
            }
                throw new UserAuthorizationInvalidException("The specified user with id:" + user.getId() +
                    " is deleted");
        }
        String generated = user.getAuthorization(generationTime);
        if (!generated.equals(authorization)) {
            throw new UserAuthorizationInvalidException("Invalid authorization string");
        }

        if (generationTime > 0 && (System.currentTimeMillis() - generationTime) > config.getAuthorizationExpiry()) {
            throw new UserAuthorizationInvalidException("Authorization expired");
        }
    }

    /** {@inheritDoc} */
    @Transactional
    public void refresh(User user) {
        logger.trace("###refreshing user " + user.getId());
        // Ownership is tested by reference identity before the refresh, and afterwards the
        // tenant's owner is pointed back at this same instance, so the tenant keeps referring to
        // the refreshed object.
        boolean userIsOwner = user.getTenant().getOwner() == user;
        userDAO.refresh(user);
        if (userIsOwner) {
            user.getTenant().setOwner(user);
        }
    }

    /** {@inheritDoc} */
    @Transactional(readOnly = true)
    public User reload(User user) {
        logger.trace("###reloading user " + user.getId());
        // Returns a fresh lookup by id; the caller's instance is left as it was.
        return userDAO.find(user.getId());
    }

    /** {@inheritDoc} */
    @Override
    @Transactional
    public User save(User user) {
        logger.debug("###Entering in save method.");
        logger.debug("###Saving user " + user.getUsername());
        // Custom fields are stored before the merge; merge hands back the managed copy, and that
        // copy is what goes to the directory and what callers must keep using.
        customFieldService.updateOrCreateCustomField(user.getCustomFieldInfo());
        user = userDAO.merge(user);
        userLdapDAO.update(user);
        logger.debug("###Exiting save method.");
        return user;
    }
    
    /** {@inheritDoc} */
    @Transactional
    public com.pelvaro.cpbm.access.User save(com.pelvaro.cpbm.access.User user,
            BindingResult result){
        logger.debug("###Entering in save(user, result) method.");
        beanValidatorService.validate(user, result);
        // The save is skipped when validation produced errors, unless the equality check against
        // the root system user holds; the same wrapper is returned either way, so the
        // BindingResult tells whether anything was written.
        if(result.hasErrors() && !user.equals(getSystemUser(Handle.ROOT))){
            logger.debug("###beanValidatorService resulted errors.");
        }else{
            save(user.getObject());
        }
        logger.debug("###Exiting save(user, result) method.");
        return user;
    }

    /** {@inheritDoc} */
    @Transactional
    public void deleteUser(User user, User deletedBy, String message) throws NoSuchUserException {
        // Deletion is allowed only in an ACTIVE tenant; any other state raises
        // TenantRequiredException before anything changes.
        Tenant tenant = user.getTenant();
        if (tenant.getState().equals(com.galvedex.model.Tenant.State.ACTIVE)) {
            // The name is captured before deleting because deleteUser(user, deletedBy) renames the
            // account; for id 42 and name alice the stored name becomes _42_alice, while the event
            // arguments still read alice followed by the tenant name.
            String userNameWithoutId = user.getUsername();
            deleteUser(user, deletedBy);

            String messageArgs = userNameWithoutId + ","
                    + tenant.getName();
            eventService.createEvent(new Date(), tenant, message,
                    messageArgs, Event.Source.PORTAL, Event.Scope.ACCOUNT,
                    Event.Category.ACCOUNT, Event.Severity.INFORMATION, true);
            return;
        } else {
            throw new TenantRequiredException("The given tenant id: " + tenant.getId() + " is Inactive");
        }
    }

    /**
     * This is deprecated in favour of {@link #deleteUser(User, User, String)}
     */
    @Override
    @Deprecated
    @Transactional
    public void deleteUser(User user, User deletedBy) throws NoSuchUserException {
        // Runs the whole removal in a fixed order: terminate live subscriptions, remove the
        // directory entry, publish UserDeletion, record an alert, ask connectors to terminate the
        // account, mark one handle per service instance as terminated, revoke privileges, then
        // stamp the removal and rename. The account row is kept and only marked removed.
        logger.debug("### Entering in deleteUser method... USERDELETION username" + user.getUsername());

        List<com.galvedex.model.Subscription> subscriptions = subscriptionService.getSubscriptions(user, null, null, null);

        if ((subscriptions != null) && (subscriptions.size() > 0)) {
            // Only ACTIVE or NEW subscriptions are terminated; subscriptions in any other state
            // are left as they are.
            for (com.galvedex.model.Subscription subscription : subscriptions) {
                if (subscription.getState().equals(Subscription.State.ACTIVE)
                        || subscription.getState() == Subscription.State.NEW) {
                    subscriptionService.terminateSubscription(subscription, false);
                }
            }
        }
        userLdapDAO.delete(user);

        // Published before the rename further down, so the event carries the name the user
        // actually had.
        context.publishEvent(new PortalEvent(user, actorService.getActor(), new UserDeletion(user.getUsername())));

        String message = "user.deleted";
        String messageArguments = user.getTenant() + "," + user.getUsername();

        Event alert = new Event(new Date(), message, messageArguments, user.getTenant(),
                Event.Source.PORTAL, Event.Scope.ACCOUNT, Event.Category.ACCOUNT,
                Event.Severity.INFORMATION, true);

        eventService.createEvent(alert, false);

        // Connectors are resolved from the user's ACTIVE handles, so this must happen before the
        // loop below marks handles TERMINATED, or no connector would be found.
        List<BaseConnector> myConnectors = getEnabledConnectors(user);
        for (BaseConnector bsConnector : myConnectors) {
            Connector connector = (Connector) bsConnector;
            // When the tenant itself is TERMINATED, connectors are not asked to terminate the
            // user.
            if (user.getTenant().getState() != Tenant.State.TERMINATED) {
                if (connector != null) {
                    if (connector.getUserLifeCycleHandler() != null) {
                        logger.info("###SPI Calling UserLifeCycleHandler().terminate(User) for instance:"
                                + connector.getServiceInstanceUUID() + " User:" + user.getAccontHolderName());
                        connector.getUserLifeCycleHandler().terminate(user);
                        logger.info("###SPI Called UserLifeCycleHandler().terminate(User) for instance:"
                                + connector.getServiceInstanceUUID());
                    }
                }
            }
        }

        // For every service instance, the first handle of this user on that instance, in any
        // state, is stamped removed by deletedBy and set to TERMINATED; instances without a handle
        // are only logged.
        List<ServiceInstance> serviceInstances = connectorManagementService.getAllServiceInstances(null, null);
        for (ServiceInstance serviceInstance : serviceInstances) {
            UserHandle userHandle = getLatestUserHandle(user.getUuid(), serviceInstance.getUuid());
            if (userHandle != null) {
                userHandle.setRemoved(new Date(System.currentTimeMillis()));
                userHandle.setRemovedBy(deletedBy);
                userHandle.setState(UserHandle.State.TERMINATED);
            } else {
                logger.debug("### There is no cloud account for " + user.getUsername());
            }
        }

        // Privileges are revoked while the account is still unmarked, just before the removal
        // stamp is applied.
        privilegeService.revokeUserPrivileges(user);

        user.setRemoved(new Date(System.currentTimeMillis()));
        user.setRemovedBy(deletedBy);

        // Rename the removed user so that the user name becomes free again
        StringBuilder userName = new StringBuilder("_");
        userName.append(user.getId());
        userName.append("_");
        userName.append(user.getUsername());

        user.setUserName(userName.toString());

        // The merge writes the removal stamp, the new name and the handle changes made above in
        // one step.
        userDAO.merge(user);
        logger.debug("###Exiting deleteUser method.");

    }

    /** {@inheritDoc} */
    @Transactional
    public void resendVerificationEmail(User user) {
        logger.debug("###Entering in resendVerificationEmail method.");
        logger.debug("###Resending verification email to user " + user.getUsername());

        // Verified users get nothing: no event is published and no alert recorded.
        if (!user.isEmailVerified()) {
            context.publishEvent(new PortalEvent(user, actorService.getActor(),
                    new VerifyEmailRequest(user.getUsername())));

            String message = "verify.email.request.sent";
            // Build arguments
            String messageArguments = user.getUsername();

            Event alert = new Event(new Date(), message, messageArguments, user,
                    Event.Source.PORTAL, Event.Scope.USER, Event.Category.ACCOUNT,
                    Event.Severity.INFORMATION, true);

            eventService.createEvent(alert, false);
        }
        logger.debug("###Exiting resendVerificationEmail method.");
    }

    /** {@inheritDoc} */
    @Transactional
    public void activate(User user) {
        // Clears the failed-login counter and enables the user, but does not save; persisting is
        // left to the surrounding transaction or the caller.
        user.setFailedLoginAttempts(0);
        user.setEnabled(true);

        // The tenant owner is not auto-provisioned here. For other users, each enabled cloud
        // service instance whose tenant configuration has auto-provision on gets a registration
        // request; a missing configuration counts as off.
        if (!user.getTenant().getOwner().equals(user)) {

            List<ServiceInstance> cloudServiceInstances = tenantService.getEnabledCSInstances(user.getTenant());
            for (ServiceInstance serviceInstance : cloudServiceInstances) {
                ServiceInstanceTenantConfiguration sitc = tenantService.getServiceInstanceTenantConfiguration(
                        user.getTenant(), serviceInstance.getUuid());
                boolean autoProvision = sitc != null ? sitc.getAutoProvision().booleanValue() : false;
                if (autoProvision) {
                    enableServices(user, serviceInstance);
                }
            }
        }

        // EmailVerified is published for every activated user, owner or not.
        context.publishEvent(new PortalEvent(user, actorService.getActor(), new EmailVerified(user.getId())));
    }

    /** {@inheritDoc} */
    @Transactional
    public void disable(User user) {
        // Locking happens in every tenant state, but disabling the account and the connector-side
        // accounts happens only in an ACTIVE tenant. update(user) runs in every case, so
        // connectors also receive an update call and an unverified user is sent a verification
        // request.
        user.setLocked(true);
        if (user.getTenant().getState().equals(Tenant.State.ACTIVE)) {
            user.setEnabled(false);
            List<BaseConnector> mySignedUpServices = getEnabledConnectors(user);
            for (BaseConnector bConnector : mySignedUpServices) {
                Connector connector = (Connector) bConnector;
                if (connector == null)
                    continue;
                String instanceUUID = connector.getServiceInstanceConfiguration().getInstanceUUID();
                // Only instances where the user holds an ACTIVE handle are disabled; the lookup
                // reloads the user by UUID and throws NoSuchUserException if the UUID is unknown.
                if (getUserHandleByServiceInstanceUuid(user.getUuid(), instanceUUID) != null) {
                    logger.debug("###Locking cloud account for: " + user.getUsername());
                    if (connector.getUserLifeCycleHandler() != null) {
                        logger.info("###SPI Calling UserLifeCycleHandler().disable(User) for instance:"
                                + connector.getServiceInstanceUUID() + " User:" + user.getAccontHolderName());
                        connector.getUserLifeCycleHandler().disable(user);
                        logger.info("###SPI Called UserLifeCycleHandler().disable(User) for instance:"
                                + connector.getServiceInstanceUUID());
                    }
                }
            }
        }
        update(user);

    }

    /** {@inheritDoc} */
    @Override
    @Transactional
    public void setupUserForCloudOps(User user, Connector connector) {
        // Registers the user on the connector only when there is no ACTIVE handle for its instance
        // yet. A connector whose status is down is only logged, and the method then goes on to
        // persist whatever handles exist.
        if (getUserHandleByServiceInstanceUuid(user.getUuid(), connector.getServiceInstanceConfiguration()
                .getInstanceUUID()) == null) {
            logger.debug("###Creating cloud account for: " + user.getUsername());
            if (connector.getUserLifeCycleHandler() != null) {
                if (connector.getStatus()) {
                    logger.info("###SPI Calling UserLifeCycleHandler().register(User) for instance:"
                            + connector.getServiceInstanceUUID() + " User:" + user.getAccontHolderName());
                    connector.getUserLifeCycleHandler().register(user);
                    logger.info("###SPI Called UserLifeCycleHandler().register(User) for instance:"
                            + connector.getServiceInstanceUUID());
                } else {
                    logger.error("setupUserForCloudOps: Could not enable service for " + user.getUsername()
                            + "; Connector instance uuid:" + connector.getServiceInstanceUUID() + " is down.");
                }
            }
        }

        // the handle the connector added to the user is stored with it
        for (UserHandle handle : user.getUserHandles()) {
            // Handles added by the connector during registration have no id yet; they are saved
            // individually before the user merge so the merged user refers to stored handles.
            if (handle.getId() == null) {
                userHandleDAO.save(handle);
            }
        }
        userDAO.merge(user);
    }

    /** {@inheritDoc} */
    @Transactional
    public void convertUserToRegular(User user) {
        // Goes through save rather than update, so no connector update calls and no verification
        // email follow.
        user.setTrial(false);
        save(user);

    }

    /**
     * An operations profile is accepted only in the system tenant; anywhere else an
     * IllegalArgumentException is thrown. Called from update and from both creation paths before
     * anything is written.
     */
    private void verifyProfile(User user) {
        if (user.getProfile().isOperationsProfile() && !user.getTenant().equals(tenantService.getSystemTenant())) {
            throw new IllegalArgumentException("Invalid tenant for operations profile");
        }
    }

    /** {@inheritDoc} */
    @Transactional
    public void updateInternalUser(User user) {
        logger.debug("###Entering in updateInternalUser method.");

        // Merge only: the directory, connectors and events are not touched.
        userDAO.merge(user);
        logger.debug("###Exiting updateInternalUser method.");
    }

    /** {@inheritDoc} */
    @Override
    @Transactional
    public void update(User user) {
        // Same as update(user, true), so unverified users are sent a verification request.
        update(user, true);
    }

    /** {@inheritDoc} */
    @Transactional
    public void update(User user, boolean sendEmailVerification) {
        logger.debug("###Entering in update method.");
        // The directory password is read from the caller's instance before the session is cleared
        // and the user merged, and is passed separately to the directory update.
        String ldapPassword = user.getLdapPassword();
        // Empties the persistence session first, so instances loaded earlier are no longer managed
        // when the merge below copies the caller's state.
        userDAO.clear();
        verifyProfile(user);
        // Passes false as the rollbackOnException flag, unlike the one-argument form used by
        // disable, delete and enable.
        List<BaseConnector> mySignedUpServices = getEnabledConnectors(user, false);
        for (BaseConnector bConnector : mySignedUpServices) {
            Connector connector = (Connector) bConnector;
            if (connector != null) {
                if (connector.getUserLifeCycleHandler() != null) {
                    logger.info("###SPI Calling UserLifeCycleHandler().update(User) for instance:"
                            + connector.getServiceInstanceUUID() + " User:" + user.getAccontHolderName());
                    // Connectors receive the caller's state before the database merge below runs.
                    connector.getUserLifeCycleHandler().update(user);
                    logger.info("###SPI Called UserLifeCycleHandler().update(User) for instance:"
                            + connector.getServiceInstanceUUID());
                }
            }
        }

        User savedUser = userDAO.merge(user);
        customFieldService.updateOrCreateCustomField(user.getCustomFieldInfo());
        // The directory gets the merged instance together with the password captured at the start.
        userLdapDAO.update(savedUser, ldapPassword);

        // The verification request follows only when the flag is set and the merged user is still
        // unverified.
        if (sendEmailVerification && !savedUser.isEmailVerified()) {
            context.publishEvent(new PortalEvent(savedUser, 
                    actorService.getActor(), new VerifyEmailRequest(savedUser.getUsername())));

            String message = "verify.email.request.sent";
            // Build arguments
            String messageArguments = savedUser.getUsername();

            Event alert = new Event(new Date(), message, messageArguments, savedUser, 
                    Event.Source.PORTAL, Event.Scope.USER, Event.Category.ACCOUNT,
                    Event.Severity.INFORMATION, true);

            eventService.createEvent(alert, false);
        }
        logger.debug("###Exiting update method.");
    }

    /** {@inheritDoc} */
    @Transactional
    public void create(User user, Tenant tenant, Map<String, String> customEMailInfo) throws TenantRequiredException,
            UserAlreadyExistsException {
        // Follows the same steps as createUserInTenant(User, Tenant, Map) with two differences:
        // custom fields are stored from the user's custom field map through
        // detectAndSaveChangesInCustomField, and an exception from a connector's register call is
        // not caught, so it leaves this method.
        logger.debug("###Entering in createUserInTenant(user,tenant, customEMailInfo) method... username "
                + user.getUsername());

        if (tenant == null) {
            throw new TenantRequiredException("A tenant is required to create a user");
        }

        if (tenant.getRemoved() != null){
            if(logger.isDebugEnabled()){
                logger.debug("The given tenant id: " + tenant.getId() + " is removed");
            }
            throw new TenantRequiredException("The given tenant id: " + tenant.getId() + " is removed");
        }

        // When the tenant may not add another user, TenantMaxUserLimitExhaustedException carries
        // the localized message; nothing is written before this check.
        if (!tenantService.isAllowedToAddUser(tenant)) {
            throw new TenantMaxUserLimitExhaustedException(messagesource.getMessage("error.api.tenant.inactive", null,
                    LocaleUtils.toLocale(config.getDefaultLocale())));
        }

        // With duplicate user names allowed, the tenant's suffix is appended before the uniqueness
        // check, so alice in a tenant with suffix t1 is stored as alice@t1 and the same base name
        // can exist in other tenants.
        if(config.getBooleanValue(Configuration.Names.com_pelvaro_cpbm_username_duplicate_allowed)) {
            user.setUserName(user.getUsername()+"@"+tenant.getUsernameSuffix());
        }

        String userName = user.getUsername();
        if (userName != null) {
            // The check runs on the final, possibly suffixed name; a null user name skips it.
            if (userDAO.getUserByParam("username", userName, false) != null) {
                throw new UserAlreadyExistsException("The given user:" + userName+ " already exists in the system");
            }
        }

        // Without an explicit creator, the PORTAL system user becomes both creator and updater;
        // otherwise the updater copies the creator.
        if (user.getCreatedBy() == null) {
            user.setCreatedBy(getSystemUser(Handle.PORTAL));
            user.setUpdatedBy(getSystemUser(Handle.PORTAL));
        } else {
            user.setUpdatedBy(user.getCreatedBy());
        }

        user.setTenant(tenant);

        // Missing profile and empty time zone are filled from the default user profile and the
        // configured portal default time zone before the profile rule is checked.
        if (user.getProfile() == null) {
            user.setProfile(privilegeService.getUserProfile());
        }
        if (user.getTimeZone() == null || user.getTimeZone().isEmpty()) {
            user.setTimeZone(config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_settings_default_timezone));
        }

        verifyProfile(user);
        logger.debug("###Creating User " + user.getUsername() + " In Tenant " + tenant.getName());

        // Index 0 holds the API key and index 1 the secret key; either may be null when key
        // generation gives up.
        String[] keys = createApiKeyAndSecretKey();
        user.setApiKey(keys[0]);
        user.setSecretKey(keys[1]);
        // The database row is written first, then custom fields, then the directory entry, then
        // privileges; an operations-profile user also gets service-provider privileges before the
        // ordinary ones.
        userDAO.save(user);
        customFieldService.detectAndSaveChangesInCustomField(user.getCustomFieldMap(), user);
        userLdapDAO.create(user);
        if (user.getProfile().isOperationsProfile()) {
            privilegeService.newServiceProviderUser(user);
        }
        privilegeService.newUser(user);

        // Billing is initialized for every tenant except the system tenant; a statement that
        // already exists is logged and creation continues.
        try {
            if (!user.getTenant().equals(tenantService.getSystemTenant())) {
                billingAdminService.initialize(user);
            }
        } catch (StatementAlreadyProvisionedException e) {
            logger.debug("###AccountStatement has already been initialized.", e);
        }
        // The UserCreation event and the account alert are produced only for ACTIVE tenants; users
        // created in other tenant states are stored silently.
        if (tenant.getState() == Tenant.State.ACTIVE) {
            logger.debug("### before sending USERCREATION from USI");
            context.publishEvent(new PortalEvent(user, actorService.getActor(), new UserCreation(user
                    .getUsername(), customEMailInfo)));

            String message = "user.created";
            // Build arguments
            String messageArguments = tenant.getAccountId() + ","
                    + user.getUsername();

            Event alert = new Event(new Date(), message, messageArguments, tenant,
                    Event.Source.PORTAL, Event.Scope.ACCOUNT, Event.Category.ACCOUNT,
                    Event.Severity.INFORMATION, true);

            eventService.createEvent(alert, false);
        }

        Connector connector = null;
        // OSS registration is skipped when the tenant is owned by the root system user. Each OSS
        // instance's category is converted with Enum.valueOf, so a category name with no matching
        // ConnectorType throws IllegalArgumentException.
        if (!tenant.getOwner().equals(getSystemUser(Handle.ROOT))) {
            List<ServiceInstance> ossServiceInstances = connectorManagementService.getOSSTypeServiceInstances();

            for (ServiceInstance serviceInstance : ossServiceInstances) {
                logger.debug("Checking for Service instance " + serviceInstance.getService().getServiceName());
                BaseConnector baseConnector = connectorManagementService
                        .getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType
                                .valueOf(serviceInstance.getService().getCategory()));
                if (baseConnector instanceof Connector) {
                    connector = (Connector) baseConnector;
                    if (connector != null) {
                        if (connector.getUserLifeCycleHandler() != null) {
                            // Registration needs both a running connector and an enabled service;
                            // otherwise the user is created without that account and the reason is
                            // logged.
                            if ((connector.getStatus()) && (serviceInstance.getService().getEnabled())) { 
                                logger.debug("Creating " + serviceInstance.getService().getServiceName()
                                               + "account for user:" + user.getAccontHolderName());
                                logger.info("###SPI Calling UserLifeCycleHandler().register(User) for instance:"
                                        + connector.getServiceInstanceUUID() + " User:" + user.getAccontHolderName());
                                connector.getUserLifeCycleHandler().register(user);
                                logger.info("###SPI Called UserLifeCycleHandler().register(User) for instance:"
                                        + connector.getServiceInstanceUUID());
                            } else {
                                logger.error("create: Could not enable service for " + user.getUsername()
                                        + "; Connector instance uuid:" + connector.getServiceInstanceUUID() 
                                        + " is down.");
                                logger.info("###Unable to register on "
                                        + serviceInstance.getService().getServiceName() + "service enabled: "
                                        + serviceInstance.getService().getEnabled() + ": service status: "
                                        + connector.getStatus());
                            }
                        }
                    }
                }
            }
        }
        logger.debug("### Exiting createUserInTenant(user,tenant,customEMailInfo) method.");

    }
    
    /** {@inheritDoc} */
    @Transactional
    public void createUserInTenant(com.pelvaro.cpbm.access.User user, com.pelvaro.cpbm.access.Tenant tenant, 
                                   Map<String, String> customEMailInfo,
                                   BindingResult result) throws TenantRequiredException,
                                                                UserAlreadyExistsException {
        // Wrapper form with custom email info; a failed validation leaves the tenant unchanged and
        // is visible only through the BindingResult.
        logger.debug("###Entering in createUserInTenant(user,tenant, customEMailInfo, result) method... username "
                + user.getUsername());
        beanValidatorService.validate(user, result);
        if(result.hasErrors()){
            logger.debug("###beanValidatorService resulted errors.");
        }else{
            createUserInTenant(user.getObject(), tenant.getObject(), customEMailInfo);
        }
        logger.debug("###Exiting in createUserInTenant(user,tenant, customEMailInfo, result) method... username "
                + user.getUsername());
    }
    /** {@inheritDoc} */
    @Transactional
    public void createUserInTenant(User user, Tenant tenant, Map<String, String> customEMailInfo)
            throws TenantRequiredException, UserAlreadyExistsException {
        // Main creation path: checks the tenant and user limit, applies the name suffix and
        // uniqueness rule, fills audit fields and defaults, checks the profile, generates keys,
        // writes the database, custom fields, directory and privileges, initializes billing,
        // announces the user, and registers it on OSS connectors.
        logger.debug("###Entering in createUserInTenant(user,tenant, customEMailInfo) method... username "
                + user.getUsername());

        if (tenant == null) {
            throw new TenantRequiredException("A tenant is required to create a user");
        }

        if (tenant.getRemoved() != null){
            if(logger.isDebugEnabled()){
                logger.debug("The given tenant id: " + tenant.getId() + " is removed");
            }
            throw new TenantRequiredException("The given tenant id: " + tenant.getId() + " is removed");
        }

        if (!tenantService.isAllowedToAddUser(tenant)) {
            throw new TenantMaxUserLimitExhaustedException(messagesource.getMessage("error.api.tenant.inactive", null,
                    LocaleUtils.toLocale(config.getDefaultLocale())));
        }

        if(config.getBooleanValue(Configuration.Names.com_pelvaro_cpbm_username_duplicate_allowed)) {
            user.setUserName(user.getUsername()+"@"+tenant.getUsernameSuffix());
        }

        String userName = user.getUsername();
        if (userName != null) {
            if (userDAO.getUserByParam("username", userName, false) != null) {
                throw new UserAlreadyExistsException("The given user:" + userName + " already exists in the system");
            }
        }

        if (user.getCreatedBy() == null) {
            user.setCreatedBy(getSystemUser(Handle.PORTAL));
            user.setUpdatedBy(getSystemUser(Handle.PORTAL));
        } else {
            user.setUpdatedBy(user.getCreatedBy());
        }

        user.setTenant(tenant);

        if (user.getProfile() == null) {
            user.setProfile(privilegeService.getUserProfile());
        }
        if (user.getTimeZone() == null || user.getTimeZone().isEmpty()) {
            user.setTimeZone(config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_settings_default_timezone));
        }

        verifyProfile(user);
        logger.debug("###Creating User " + user.getUsername() + " In Tenant " + tenant.getName());

        String[] keys = createApiKeyAndSecretKey();
        user.setApiKey(keys[0]);
        user.setSecretKey(keys[1]);
        userDAO.save(user);
        // Custom fields here come from getCustomFieldInfo through updateOrCreateCustomField, as in
        // save, after the user row exists.
        customFieldService.updateOrCreateCustomField(user.getCustomFieldInfo());
        userLdapDAO.create(user);
        if (user.getProfile().isOperationsProfile()) {
            privilegeService.newServiceProviderUser(user);
        }
        privilegeService.newUser(user);

        try {
            if (!user.getTenant().equals(tenantService.getSystemTenant())) {
                billingAdminService.initialize(user);
            }
        } catch (StatementAlreadyProvisionedException e) {
            logger.debug("###AccountStatement has already been initialized.", e);
        }
        if (tenant.getState() == Tenant.State.ACTIVE) {
            logger.debug("### before sending USERCREATION from USI");
            // The custom email info passed by the caller travels inside the UserCreation event.
            context.publishEvent(new PortalEvent(user,
                    actorService.getActor(), new UserCreation(user
                            .getUsername(), customEMailInfo)));

            String message = "user.created";
            // Build arguments
            String messageArguments = tenant.getAccountId() + "," + user.getUsername();
            Event alert = new Event(new Date(), message, messageArguments, tenant, 
                    Event.Source.PORTAL, Event.Scope.ACCOUNT, Event.Category.ACCOUNT,
                    Event.Severity.INFORMATION, true);
            eventService.createEvent(alert, false);
        }

        Connector connector = null;
        // A tenant owned by the root system user gets no OSS accounts.
        if (!tenant.getOwner().equals(getSystemUser(Handle.ROOT))) {
            List<ServiceInstance> ossServiceInstances = connectorManagementService
                    .getOSSTypeServiceInstances();
            for (ServiceInstance serviceInstance : ossServiceInstances) {
                logger.debug("Checking for Service instance " + serviceInstance.getService().getServiceName());
                BaseConnector baseConnector = connectorManagementService
                        .getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType
                                .valueOf(serviceInstance.getService().getCategory()));
                if (baseConnector instanceof Connector) {
                    connector = (Connector) baseConnector;
                    if (connector != null) {
                        if (connector.getUserLifeCycleHandler() != null) {
                            if ((connector.getStatus()) && (serviceInstance.getService().getEnabled())) { 
                                logger.debug("Creating " + serviceInstance.getService().getServiceName()
                                           + "account for user:" + user.getAccontHolderName());
                                logger.info("###SPI Calling UserLifeCycleHandler().register(User) for instance:"
                                        + connector.getServiceInstanceUUID() + " User:" + user.getAccontHolderName());
                                
                                // A failing register call is logged and skipped, so the remaining
                                // instances are still tried and the user stays created.
                                try {
                                    connector.getUserLifeCycleHandler().register(user);
                                } catch (Exception e) {
                                    logger.error("UserLifeCycleHandler faiiled for "+connector.getServiceInstanceUUID(), e);
                                }
                                logger.info("###SPI Called UserLifeCycleHandler().register(User) for instance:"
                                        + connector.getServiceInstanceUUID());
                            } else {
                                logger.error("createUserInTenant: Could not enable service for " + user.getUsername()
                                        + "; Connector instance uuid:" + connector.getServiceInstanceUUID() 
                                        + " is down.");
                                logger.info("###Unable to register on "
                                        + serviceInstance.getService().getServiceName() + "service enabled: "
                                        + serviceInstance.getService().getEnabled() + ": service status: "
                                        + connector.getStatus());
                            }
                        }
                    }
                }
            }
        }
        logger.debug("### Exiting createUserInTenant(user,tenant,customEMailInfo) method.");

    }

    /** {@inheritDoc} */
    @Transactional
    public boolean updateUserPassword(String clearTextPassword, String userId) {
        // With the directory service off, userId is a user name: an unknown name or a rejected
        // password returns false, otherwise the new password is merged and true returned. With it
        // on, userId is a UUID and the password is changed in the directory only in push mode; any
        // other mode changes nothing and still returns true.
        logger.debug("###Entering in updateUserPassword method.");
        if (!config.getBooleanValue(Configuration.Names.com_pelvaro_cpbm_portal_directory_service_enabled)) {

            User user = userDAO.getUserByParam("username", userId, false);
            if (user == null) {
                return false;
            }

            try {
                user.setClearPassword(clearTextPassword);
            } catch (IllegalArgumentException e) {
                logger.error("Could not update the user password", e);
                return false;
            } catch (DataAccessException e) {
                logger.error("Could not update the user password", e);
                return false;
            }

            userDAO.merge(user);
        } else {
            //userId here is actually User UUID
            if (config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_mode).equals("push")) {
                User user = userDAO.getUserByParam("uuid", userId, false);
                logger.debug("###Changing password in directory server.");
                userLdapDAO.changePassword(user, clearTextPassword);
                logger.debug("###Changed password in directory server successfully.");
            }
        }

        return true;

    }

    /** {@inheritDoc} */
    public String getEmailTemplateAsStringByLocale(EmailService.EmailTemplate template, Map<String, Object> model,
            String locale) {
        // The template is passed on by its enum constant name.
        return emailTemplateService.getEmailTemplateAsStringByLocale(template.name(), model, locale);
    }

    /** {@inheritDoc} */
    @Transactional
    public HashMap<String, String> locateUserInAd(String username, boolean useConfigSearchHandle) throws NoSuchUserException {
        // The directory reply signals failure through an error entry: no entry returns the
        // details, invalid.connection and user.not.found map to specific messages, and any other
        // error value or a null user name ends in the generic No such user.
        HashMap<String, String> userDetails = null;
        logger.debug("###Entering in locateUserInAd(username)method... username " + username);
        if (username != null) {
            userDetails = (HashMap<String, String>) directoryService.getUserDetails(username, useConfigSearchHandle);
            if (userDetails.get("error") == null) {
                return userDetails;
            } else if (userDetails.get("error").equals("invalid.connection")) {
                throw new NoSuchUserException("Wrong Active Directory Settings.");
            } else if (userDetails.get("error").equals("user.not.found")) {
                throw new NoSuchUserException("No such user exists in active directory.");
            }
        }

        throw new NoSuchUserException("No such user");
    }

    /** {@inheritDoc} */
    @Override
    @Deprecated
    @Transactional(readOnly = true)
    public List<User> list(int page, int perPage, String q, String orderBy, boolean isAscending, String state,
            String tenantId, String charRange) {
        // Builds the query text and its named parameters step by step, then applies paging and
        // ordering through SearchParams. Ordering defaults to username descending and flips to
        // ascending when isAscending is true.
        Map<String, Object> parameters = new HashMap<String, Object>();

        String query = "";
        SearchParams params = new SearchParams();
        String sortColumn = "username";
        SearchParams.Order order = SearchParams.Order.DESC;
        query += "FROM User u WHERE u.removed is null";
        // A charRange of null, empty or All adds no filter. Other keeps users whose first name
        // does not start with A through Z. Any other value must have the form X-Y: A-F sets sChar
        // to A and eChar to F and keeps first names starting in that range; a value without a
        // hyphen fails on the second array element.
        if (charRange != null && !charRange.isEmpty() && !charRange.equals("All")) {
            if (charRange.equals("Other")) {
                query += " AND NOT (SUBSTR(u.firstName,1,1) >=:sChar AND SUBSTR(u.firstName,1,1) <=:eChar)";
                parameters.put("sChar", "A");
                parameters.put("eChar", "Z");
            } else {
                String[] chars = charRange.split("-");
                query += " AND SUBSTR(u.firstName,1,1) >=:sChar AND SUBSTR(u.firstName,1,1) <=:eChar";
                parameters.put("sChar", chars[0]);
                parameters.put("eChar", chars[1]);
            }
        }
        if (q != null && q != "") {
            query += " AND u.username LIKE :usernamePrefix";
            // Prefix match: q of jo becomes jo% and matches john or joanna; percent or underscore
            // characters inside q act as wildcards too.
            parameters.put("usernamePrefix", q + "%");
        }
        if (orderBy != null && !orderBy.isEmpty()) {
            sortColumn = orderBy;
        }
        if (isAscending) {
            order = SearchParams.Order.ASC;
        }

        if (state != null && !state.isEmpty()) {
            parameters.put("state", state);
            query += " AND u.state = :state";
        }

        if (tenantId != null) {
            // tenantId must parse as a long; a non-numeric value throws NumberFormatException
            // before any query runs.
            parameters.put("tenantId", Long.parseLong(tenantId));
            query += " AND u.tenant.id= :tenantId";
        }

        // A page or perPage below 1 returns every matching row; page 3 with perPage 25 gives
        // offset 50 and at most 25 rows.
        if (page < 1 || perPage < 1) {
            // No paging support
        } else {
            int offset = (page - 1) * perPage;
            params.setStart(offset);
            params.setMaxResults(perPage);
        }

        params.setOrderBy(sortColumn, order);
        return userDAO.findByQuery(query, parameters, params);
    }

    /** {@inheritDoc} */
    @Transactional(readOnly = true)
    public List<User> listUsers(int page, int perPage, String q, String orderBy, boolean isAscending, String tenantId) {
        Map<String, Object> parameters = new HashMap<String, Object>();

        String query = "";
        SearchParams params = new SearchParams();
        query += "FROM User u WHERE u.removed is null";
        // Adds the user name prefix and tenant filters and their parameters to the same map used
        // for the query.
        query = buildCriteria(q, tenantId, parameters, query);

        if (page < 1 || perPage < 1) {
        // No paging support
        } else {
            int offset = (page - 1) * perPage;
            params.setStart(offset);
            params.setMaxResults(perPage);
        }

        // only plain property paths are put into the query text
        if (StringUtils.isNotBlank(orderBy) && orderBy.matches("[\\w.]+")) {
            query +=" ORDER BY "+orderBy;
            if (isAscending) {
               query += " ASC"; 
            } else {
               query += " DESC"; 
            }
        } 
        return userDAO.findByQuery(query, parameters, params);
    }

    /**
     * Extends the query with the user name prefix and tenant id conditions and puts their values
     * into parameters; the returned string and the mutated map must be used together.
     */
    private String buildCriteria(String q, String tenantId, Map<String, Object> parameters, String query) {
        if (q != null && q != "") {
            query += " AND u.username LIKE :usernamePrefix";
            parameters.put("usernamePrefix", q + "%");
        }

        if (tenantId != null) {
            parameters.put("tenantId", Long.parseLong(tenantId));
            query += " AND u.tenant.id= :tenantId";
        }
        return query;
    }

    /** {@inheritDoc} */
    @SuppressWarnings("deprecation")
    @Override
    @Transactional(readOnly = true)
    public int count(String q, Boolean isEnabled, String tenantId, String charRange) {
        // Counts non-removed users with the same first-letter and user name filters as list, plus
        // an optional enabled filter. The system accounts are excluded by name depending on the
        // tenant: with no tenant, root and portal are both left out; when the tenant's owner has a
        // profile named root, ignoring case, only portal is left out; otherwise both are.
        Map<String, Object> parameters = new HashMap<String, Object>();
        String query = "";
        query += "select count(*) FROM User u WHERE u.removed is null";
        if (charRange != null && !charRange.isEmpty() && !charRange.equals("All")) {
            if (charRange.equals("Other")) {
                query += " AND NOT (SUBSTR(u.firstName,1,1) >=:sChar AND SUBSTR(u.firstName,1,1) <=:eChar)";
                parameters.put("sChar", "A");
                parameters.put("eChar", "Z");
            } else {
                String[] chars = charRange.split("-");
                query += " AND SUBSTR(u.firstName,1,1) >=:sChar AND SUBSTR(u.firstName,1,1) <=:eChar";
                parameters.put("sChar", chars[0]);
                parameters.put("eChar", chars[1]);
            }
        }
        if (q != null && q != "") {
            query += " AND u.username LIKE :usernamePrefix";
            parameters.put("usernamePrefix", q + "%");
        }
        if (isEnabled != null) {
            parameters.put("enabled", isEnabled);
            query += " AND u.enabled = :enabled";
        }
        String profile = "";
        if (tenantId != null) {
            // The tenant is loaded to read its owner's profile name; that name decides which
            // system account names are filtered out below.
            profile = tenantService.getTenantByParam("id", tenantId.toString(), false).getOwner().getProfile().getName();
        }
        if (tenantId == null) {
            query += " AND u.username not in ('root', 'portal')";
        } else if ("root".equalsIgnoreCase(profile)) {
            query += " AND u.username not in ('portal') and u.tenant.id=:tenantId";
            parameters.put("tenantId", Long.parseLong(tenantId));
        } else {
            query += " AND u.tenant.id=:tenantId and  u.username not in ('root','portal')";
            parameters.put("tenantId", Long.parseLong(tenantId));
        }
        // The count is narrowed to int for the return value.
        return (int) userDAO.findCountByQuery(query, parameters);
    }
    
    /**
     * Counts user handles, not users: a non-removed handle counts once, so a user with handles on
     * two instances counts twice unless an instance UUID is given. Handles of users in the system
     * tenant are excluded, and isEnabled, when non-null, filters on the owning user's enabled
     * flag.
     */
    @Transactional(readOnly = true)
    public int count(Boolean isEnabled, String serviceInstanceUUID) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        Tenant systemTenant = tenantService.getSystemTenant(); 
        String query = "";
        query += "select count(*) FROM UserHandle WHERE removed is null AND user.tenant !=:systemTenant ";
        parameters.put("systemTenant", systemTenant);
        if (isEnabled != null) {
            parameters.put("enabled", isEnabled);
            query += " AND user.enabled = :enabled ";
        }
        if (StringUtils.isNotBlank(serviceInstanceUUID)) {
            parameters.put("serviceInstanceUUID", serviceInstanceUUID);
            query += "AND serviceInstanceUuid =:serviceInstanceUUID ";
        }
        return (int) userHandleDAO.findCountByQuery(query, parameters);
    }

    /** {@inheritDoc} */
    @Override
    @Transactional(readOnly = true)
    public User get(String uuid) throws NoSuchUserException {
        // Every failure becomes NoSuchUserException: an unknown UUID, an argument the DAO rejects,
        // and a retrieval failure.
        User user = null;
        try {
            user = userDAO.getUserByParam("uuid", uuid, false);
            if (user != null) {
                return user;
            }

            throw new NoSuchUserException("No such user");
        } catch (IllegalArgumentException ex) {
            throw new NoSuchUserException("Invalid user parameter", ex);
        } catch (ObjectRetrievalFailureException ex) {
            throw new NoSuchUserException(ex);
        }
    }

    /** {@inheritDoc} */
    @Override
    @Transactional
    public User getUserByParam(String param, Object value, boolean includeRemoved) throws NoSuchUserException {
        // A null value fails without querying. Any DAO exception is rethrown as
        // NoSuchUserException carrying only its message, and a lookup that finds nothing ends in
        // the same exception type.
        if (value != null) {
            User user = null;
            try {
                user = userDAO.getUserByParam(param, value, includeRemoved);
            } catch (Exception e) {
                throw new NoSuchUserException(e.getMessage());
            }
            if (user != null) {
                return user;
            }
        }

        throw new NoSuchUserException("No such user");
    }

    /** {@inheritDoc} */
    @Transactional
    public String[] createApiKeyAndSecretKey() {

        String[] keys = new String[2];
        keys[0] = createUserApiKey();
        keys[1] = createUserSecretKey();
        return keys;
    }

    /** {@inheritDoc} */
    @Transactional
    public void generateApiKeyAndSecretKey(User user) {
        // Replaces both keys on the given user and writes it with userDAO.save; any earlier keys
        // stop being stored.
        String apiKey = createUserApiKey();
        String secretKey = createUserSecretKey();
        user.setApiKey(apiKey);
        user.setSecretKey(secretKey);
        userDAO.save(user);
    }

    /**
     * Each attempt makes a new HmacSHA1 key and encodes its bytes as URL-safe Base64 without
     * padding, then checks whether some user already holds it as an API key. retryLimit starts at
     * 10 and is decremented after each check, so up to 11 candidates are tried; if all collide,
     * null is returned. If the algorithm is unavailable, the failure is logged and null is
     * returned.
     */
    private String createUserApiKey() {
        String encodedKey = null;
        try {
            int retryLimit = 10;
            User user = null;
            do {
                user = null;
                KeyGenerator generator = KeyGenerator.getInstance("HmacSHA1");
                SecretKey key = generator.generateKey();
                encodedKey = Base64.encodeBase64URLSafeString(key.getEncoded());
                user = getUserByApiOrSecretKey(encodedKey, true);
                retryLimit--;
            } while (user != null && retryLimit >= 0); // we can use apikey to
                                                       // verify the uniqueness
            if (user != null) {
                return null;
            }
        } catch (NoSuchAlgorithmException e) {
            logger.debug(e);
        }

        return encodedKey;
    }

    /**
     * Same scheme as the API key, but uniqueness is checked against stored secret keys, so an API
     * key and a secret key are each unique only within their own column.
     */
    private String createUserSecretKey() {
        String encodedKey = null;
        try {
            int retryLimit = 10;
            User user = null;
            do {
                user = null;
                KeyGenerator generator = KeyGenerator.getInstance("HmacSHA1");
                SecretKey key = generator.generateKey();
                encodedKey = Base64.encodeBase64URLSafeString(key.getEncoded());
                user = getUserByApiOrSecretKey(encodedKey, false);
                retryLimit--;
            } while (user != null && retryLimit >= 0); // we can use secretkey to
                                                       // verify the uniqueness
            if (user != null) {
                return null;
            }
        } catch (NoSuchAlgorithmException e) {
            logger.debug(e);
        }

        return encodedKey;
    }

    /** {@inheritDoc} */
    @Transactional
    public User getUserByApiOrSecretKey(String key, boolean byApiKey) {
        // A null key returns null without a query; byApiKey picks whether the apiKey or the
        // secretKey field is matched.
        User user = null;

        if (key != null) {
            if (byApiKey) {
                user = userDAO.getUserByParam("apiKey", key, false);
            } else {
                user = userDAO.getUserByParam("secretKey", key, false);
            }
        }

        if (user != null) {
            return user;
        } else {
            return null;
        }
    }
    
    /** {@inheritDoc} */
    @Transactional
    public User updateUser(String uuid, String firstName,
                           String lastName,
                           String timeZone,
                           String locale,
                           String phoneNumber) {
        // An unknown UUID throws NoSuchUserException before any field changes. The locale string
        // is parsed by LocaleUtils, so en_US works while a malformed value throws
        // IllegalArgumentException. The final update sends the change to connectors and the
        // directory and may send a verification request.
        User user = get(uuid);

        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setTimeZone(timeZone);
        user.setLocale(LocaleUtils.toLocale(locale));
        user.setPhone(phoneNumber);

        update(user);
        return user;
    }
     
    /** {@inheritDoc} */
    @Override
    public boolean hasAuthority(User user, String authority) {
        // Exact, case-sensitive comparison against each granted authority string.
        for (GrantedAuthority auth : user.getAuthorities()) {
            if (auth.getAuthority().equals(authority)) {
                return true;
            }
        }

        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasAnyAuthority(User user, String... authorities) {
        // Returns true at the first authority the user holds; an empty argument list returns
        // false.
        for (String authority : authorities) {
            if (hasAuthority(user, authority)) {
                return true;
            }
        }

        return false;
    }

    /** {@inheritDoc} */
    @SuppressWarnings("deprecation")
    @Override
    @Transactional
    public List<User> getUsersInTenantByProfile(Tenant tenant, Integer page, Integer perPage,Profile profile) {
        logger.trace("###Entering in getUsersInTenantByProfile method.");

        // A positive page sets the row limit and a positive perPage sets the offset: page 2 with
        // perPage 10 gives at most 10 rows starting at row 10. With a null profile every profile
        // in the tenant is returned.
        SearchParams params = new SearchParams();
        if (page != null && page > 0) {
            params.setMaxResults(perPage);
        }

        if (perPage != null && perPage > 0) {
            params.setStart((page - 1) * perPage);
        }

        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("tenant", tenant);
        if (profile != null)
            conditions.put("profile", profile);

        logger.trace("###Exiting getUsersInTenantByProfile method.");
        return userDAO.findByCriteriaExcludingSoftDeleted(params, conditions);
    }

    /** {@inheritDoc} */
    @Transactional
    public List<UserHandle> getUserHandlesByInstanceAndHandle(String serviceInstanceUuid, String handle) {
        // Either argument being null yields null rather than an empty list, so callers must check
        // for null.
        if ((handle != null) && (serviceInstanceUuid != null)) {
            return userHandleDAO.findByInstanceAndHandle(serviceInstanceUuid, handle, true);
        }
        logger.debug("Handle or service instance uuid received as null. Therefore returning null for the User Handles");
        return null;
    }

    private List<BaseConnector> getEnabledConnectors(User user) {
        return getEnabledConnectors(user, true);
    }

    /**
     * Collects the instance UUIDs of ACTIVE handles with a non-blank instance UUID, and asks the
     * configuration manager for their enabled connectors. The flag only picks which manager
     * overload is called; true is the one-argument form.
     */
    private List<BaseConnector> getEnabledConnectors(User user, boolean rollbackOnException) {
        Set<UserHandle> userHandleList = user.getUserHandles();
        List<String> serviceInstances = new ArrayList<String>();
        for (UserHandle userHandle : userHandleList) {
            if (!userHandle.getState().equals(UserHandle.State.ACTIVE))
                continue;
            String serviceInstanceUuid = userHandle.getServiceInstanceUuid();
            if (StringUtils.isNotBlank(serviceInstanceUuid)) {
                serviceInstances.add(serviceInstanceUuid);
            }
        }

        List<BaseConnector> serviceEnabledForUser = null;
        if (rollbackOnException) {
            serviceEnabledForUser = connectorConfigurationManager.getEnabledConnectors(serviceInstances);
        } else {
            serviceEnabledForUser = connectorConfigurationManager.getEnabledConnectors(serviceInstances, false);
        }
        return serviceEnabledForUser;
    }

    /** {@inheritDoc} */
    public Map<ServiceInstance, Boolean> getCloudServiceInstanceStatusMap(User user) {
        // Every cloud-type instance starts as false; an instance turns true when the user holds an
        // ACTIVE handle on it whose service type is CLOUD. With three cloud instances and one
        // active handle, the map has three entries and one true.
        Map<ServiceInstance, Boolean> serviceAndServiceInstanceMap = new HashMap<ServiceInstance, Boolean>();

        List<ServiceInstance> allCloudServiceInstances = null;
        allCloudServiceInstances = connectorManagementService.getCloudTypeServiceInstances();

        for (ServiceInstance instance : allCloudServiceInstances) {
            serviceAndServiceInstanceMap.put(instance, false);
        }

        for (UserHandle userHandle : user.getUserHandles()) {
            if (!userHandle.getState().equals(UserHandle.State.ACTIVE))
                continue;
            ServiceInstance serviceInstance = configurationManager.getInstanceByUUID(userHandle
                    .getServiceInstanceUuid());
            if (CloudConnectorFactory.ConnectorType.CLOUD.toString().equals(serviceInstance.getService().getType())) {
                serviceAndServiceInstanceMap.put(serviceInstance, true);
            }
        }
        return serviceAndServiceInstanceMap;
    }

    /** {@inheritDoc} */
    @Override
    public List<ServiceInstance> getCloudServiceInstance(User user, String category) {
        // Cloud instances of the user, optionally narrowed to a category; see getServiceInstance.
        return getServiceInstance(user, "CLOUD", category);
    }

    /** {@inheritDoc} */
    public List<ServiceInstance> getServiceInstance(User user, String type, String category) {
        // Walks the user's ACTIVE handles and keeps each instance whose service type and category
        // match, ignoring case, where a blank type or blank category matches anything. Blank type
        // and category returns every active instance. The result is sorted by ascending instance
        // id.
        List<ServiceInstance> myServiceInstances = new ArrayList<ServiceInstance>();

        for (UserHandle userHandle : user.getUserHandles()) {
            if (!userHandle.getState().equals(UserHandle.State.ACTIVE))
                continue;

            ServiceInstance serviceInstance = configurationManager.getInstanceByUUID(userHandle
                    .getServiceInstanceUuid());
            if (StringUtils.isBlank(type) && StringUtils.isBlank(category)) {
                myServiceInstances.add(serviceInstance);
            } else if (StringUtils.isBlank(type)
                    && serviceInstance.getService().getCategory().equalsIgnoreCase(category)) {
                myServiceInstances.add(serviceInstance);
            } else if (StringUtils.isBlank(category) && serviceInstance.getService().getType().equalsIgnoreCase(type)) {
                myServiceInstances.add(serviceInstance);
            } else if (serviceInstance.getService().getType().equalsIgnoreCase(type)
                    && serviceInstance.getService().getCategory().equalsIgnoreCase(category)) {
                myServiceInstances.add(serviceInstance);
            }
        }
        if (myServiceInstances.size() > 1) {
            Collections.sort(myServiceInstances, new Comparator<ServiceInstance>() {
                @Override
                public int compare(ServiceInstance o1, ServiceInstance o2) {
                    return o1.getId().compareTo(o2.getId());
                }
            });
        }
        return myServiceInstances;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isUserHasAnyActiveCloudService(User user) {
        // Stops at the first ACTIVE handle whose instance is of type CLOUD.
        for (UserHandle userHandle : user.getUserHandles()) {
            if (!userHandle.getState().equals(UserHandle.State.ACTIVE))
                continue;

            ServiceInstance serviceInstance = configurationManager.getInstanceByUUID(userHandle
                    .getServiceInstanceUuid());
            if (CloudConnectorFactory.ConnectorType.CLOUD.toString().equals(serviceInstance.getService().getType())) {
                return true;
            }
        }

        return false;
    }

    /** {@inheritDoc} */
    public List<String> getAllAccessibleCloudServiceCategories(User user) {
        // Gathers the distinct categories of CLOUD instances behind the user's ACTIVE handles and
        // returns them in natural string order; two handles in the same category add it once.
        List<String> myAccessibleCloudServiceCategories = new ArrayList<String>();
        for (UserHandle userHandle : user.getUserHandles()) {
            ServiceInstance serviceInstance = configurationManager.getInstanceByUUID(userHandle
                    .getServiceInstanceUuid());
            if (!userHandle.getState().equals(UserHandle.State.ACTIVE)) {
                continue;
            }
            if (!CloudConnectorFactory.ConnectorType.CLOUD.toString().equals(serviceInstance.getService().getType())
                    || myAccessibleCloudServiceCategories.contains(serviceInstance.getService().getCategory())) {
                continue;
            }
            myAccessibleCloudServiceCategories.add(serviceInstance.getService().getCategory());
        }
        if (myAccessibleCloudServiceCategories.size() > 1) {
            Collections.sort(myAccessibleCloudServiceCategories, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.compareTo(o2);
                }
            });
        }
        return myAccessibleCloudServiceCategories;
    }

    /** {@inheritDoc} */
    @Transactional(readOnly = true)
    public Map<ServiceInstance, Boolean> getTenantEnabledCloudServiceInstanceStatusMap(User user) {
        // A null tenant handle set returns null, not an empty map. The tenant's ACTIVE cloud
        // instances start as FALSE; the user's ACTIVE cloud handles then set true, which can also
        // add instances the tenant loop did not list.
        Map<ServiceInstance, Boolean> serviceAndServiceInstanceMap = new HashMap<ServiceInstance, Boolean>();
        Set<TenantHandle> tenantServiceHandles = user.getTenant().getTenantHandles();
        if (tenantServiceHandles == null) {
            return null;
        }

        for (TenantHandle tenantHandle : tenantServiceHandles) {
            if (!tenantHandle.getState().equals(TenantHandle.State.ACTIVE))
                continue;
            ServiceInstance serviceInstance = serviceInstanceDao.getInstanceByUUID(tenantHandle
                    .getServiceInstanceUuid());
            if ("CLOUD".equals(serviceInstance.getService().getType())) {
                serviceAndServiceInstanceMap.put(serviceInstance, Boolean.FALSE);
            }
        }

        for (UserHandle userHandle : user.getUserHandles()) {
            if (!userHandle.getState().equals(UserHandle.State.ACTIVE))
                continue;
            ServiceInstance serviceInstance = configurationManager.getInstanceByUUID(userHandle
                    .getServiceInstanceUuid());
            if ("CLOUD".equals(serviceInstance.getService().getType())) {
                serviceAndServiceInstanceMap.put(serviceInstance, true);
            }
        }
        return serviceAndServiceInstanceMap;
    }

    /** {@inheritDoc} */
    @Transactional
    public void enableServices(User user) {
        // A disabled user is skipped. Otherwise a registration request is published for every
        // enabled cloud service instance of the tenant; publishServiceUserRegister itself skips
        // instances where the user already has a usable handle.
        if (!user.isEnabled()) {
            return;
        }

        List<ServiceInstance> cloudServiceInstances = tenantService.getEnabledCSInstances(user.getTenant());
        for (ServiceInstance serviceInstance : cloudServiceInstances) {
            publishServiceUserRegister(user, serviceInstance.getUuid());
        }
    }

    /** {@inheritDoc} */
    @Transactional
    public void enableServiceAllUsers(Tenant tenant, String serviceInstanceUuid) {
        // The tenant is reloaded by UUID so its user list is current. The owner and disabled users
        // are skipped, and the event queue is flushed once after all publishing is done.
        tenant = tenantService.get(tenant.getUuid());
        List<User> usersToRegister = tenant.getUsers();
        for (User user : usersToRegister) {
            if (!user.equals(tenant.getOwner())) {
                if(user.isEnabled()){
                    publishServiceUserRegister(user, serviceInstanceUuid);
                }
            }
        }
        eventClient.flush(); 
    }

    @Transactional
    public void enableServices(User user, ServiceInstance serviceInstance) {
        // Single-instance form used by activate; a disabled user is skipped.
        if (!user.isEnabled()) {
            return;
        }
        publishServiceUserRegister(user, serviceInstance.getUuid());
    }

    @Override
    @Transactional
    public void publishServiceUserRegister(User user, String serviceInstanceUuid) {
        // Only when there is no handle for the instance, or the first one found is ERROR or
        // INVALID, does a new PROVISIONING handle replace it and a ServiceUserRegisterEvent get
        // published with the tenant as its source; a handle in any other state means nothing is
        // done beyond a debug log.
        UserHandle latestHandle = getLatestUserHandle(user.getUuid(), serviceInstanceUuid);
        if (latestHandle == null || latestHandle.getState().equals(UserHandle.State.ERROR)
                || latestHandle.getState().equals(UserHandle.State.INVALID)) {
            UserHandle provisioningHandle = new UserHandle(user, serviceInstanceUuid, null, null,
                    UserHandle.State.PROVISIONING);
            // The handle swap commits in its own transaction, and the user returned from it is the
            // one whose tenant and UUID go into the event.
            user = updateUserHandles(user.getUuid(), provisioningHandle, latestHandle);
            context.publishEvent(new PortalEvent(user.getTenant(), actorService.getActor(), 
                    new ServiceUserRegisterEvent(user.getUuid(), serviceInstanceUuid)));
        } else {
            logger.debug("### User " + user.getUuid() + " is already signed up for the instance: "
                    + serviceInstanceUuid);
        }
    }

    /** {@inheritDoc} */
    @Transactional
    public Map<String, Boolean> enableServices(Tenant tenant, User user) {
        // Returns instance name to TRUE only for instances where the user was newly registered; a
        // disabled user gets an empty map. The tenant's auto-provision setting for each instance
        // is read from its tenant configuration.
        Map<String, Boolean> serviceStatusMap = new HashMap<String, Boolean>();
        if(!user.isEnabled()){
            return serviceStatusMap;
        }
        List<BaseConnector> mySignedUpServices = tenantService.getEnabledConnectors(tenant);
        for (BaseConnector bConnector : mySignedUpServices) {
            Connector connector = (Connector) bConnector;
            if (connector == null)
                continue;
            String instanceUUID = connector.getServiceInstanceConfiguration().getInstanceUUID();
            boolean bUpdateControls = false;
            ServiceInstance instance = connectorConfigurationManager.getInstance(instanceUUID);
            boolean autoProvision = serviceInstanceTenantConfigurationDAO.find(instance, tenant).getAutoProvision();

            // Registration happens only with no ACTIVE handle and auto-provision on, and needs the
            // connector to be up. The else branch covers both an existing active handle and
            // auto-provision being off, and in both cases the controls update below still runs.
            if (getUserHandleByServiceInstanceUuid(user.getUuid(), instanceUUID) == null && autoProvision) {
                ServiceInstance serviceInstance = configurationManager.getInstance(instanceUUID);
                logger.debug("###Creating cloud account for: " + user.getUsername());
                if (connector.getUserLifeCycleHandler() != null) {
                    if (connector.getStatus()) {
                        logger.info("###SPI Calling UserLifeCycleHandler().register(User) for instance:"
                                + connector.getServiceInstanceUUID() + " User:" + user.getAccontHolderName());
                        connector.getUserLifeCycleHandler().register(user);
                        logger.info("###SPI Called UserLifeCycleHandler().register(User) for instance:"
                                + connector.getServiceInstanceUUID());
                        serviceStatusMap.put(serviceInstance.getName(), Boolean.TRUE);
                        bUpdateControls = true;
                    } else {
                        logger.error("enableServices:Could not register the user: " + user.getUsername()
                                + "; Connector instance uuid:" + connector.getServiceInstanceUUID() + " is down.");
                    }
                }
            } else {
                bUpdateControls = true;
            }
            if (bUpdateControls && connector.getUserLifeCycleHandler() != null) {
                logger.debug("###Update Service Controls for: " + user.getUsername());
                logger.info("###SPI Calling UserLifeCycleHandler().setControls(User, Map) for instance:"
                        + connector.getServiceInstanceUUID() + " User:" + user.getAccontHolderName());
                // Reached only when bUpdateControls is true. Connectors without a lifecycle
                // handler are skipped.
                connector.getUserLifeCycleHandler().setControls(user, null);
                logger.info("###SPI Called UserLifeCycleHandler().setControls(User, Map) for instance:"
                        + connector.getServiceInstanceUUID());
            }
        }
        return serviceStatusMap;
    }

    /** {@inheritDoc} */
    @Override
    @Transactional(readOnly = true)
    public UserHandle getUserHandleByServiceInstanceUuid(String userUuId, String serviceInstanceUuid) {
        // Reloads the user by UUID, removed users included, and returns its ACTIVE handle on the
        // instance or null; an unknown UUID throws NoSuchUserException.
        User user = getUserByParam("uuid", userUuId, true);
        return getActiveUserHandle(serviceInstanceUuid, user);
    }

    /**
     * Returns the first handle whose instance matches and whose state is ACTIVE.
     */
    private UserHandle getActiveUserHandle(String serviceInstanceUuid, User user) {
        if (user != null && user.getUserHandles() != null) {
            for (UserHandle handle : user.getUserHandles()) {
                if (handle.getServiceInstanceUuid().equals(serviceInstanceUuid)
                        && handle.getState().equals(UserHandle.State.ACTIVE)) {
                    return handle;
                }
            }
        }
        return null;
    }

    /** {@inheritDoc} */
    @PreAuthorize("hasPermission(#user, 'write')")
    @Transactional
    public void enable(User user) {
        // Unlocks in every case, but enables and resets failed logins only for verified users, so
        // an unverified user ends up unlocked yet still disabled. update(user) at the end also
        // sends that user a verification request.
        user.setLocked(false);
        if (user.isEmailVerified()) {
            user.setEnabled(true);
            user.setFailedLoginAttempts(0);
        }
        // Connector calls are made with portal privileges
        final User currentUser = user;
        privilegeService.runAsPortal(new PrivilegedAction<Void>() {
            @Override
            public Void run() {
                List<BaseConnector> mySignedUpServices = getEnabledConnectors(currentUser);
                for (BaseConnector bConnector : mySignedUpServices) {
                    Connector connector = (Connector) bConnector;
                    if (connector == null)
                        continue;
                    String instanceUUID = connector.getServiceInstanceConfiguration().getInstanceUUID();

                    // Only instances where the user holds an ACTIVE handle are enabled on the
                    // connector side.
                    if (getUserHandleByServiceInstanceUuid(currentUser.getUuid(), instanceUUID) != null) {
                        logger.debug("###Creating cloud account for: " + currentUser.getUsername());
                        if (connector.getUserLifeCycleHandler() != null) {
                            logger.info("###SPI Calling UserLifeCycleHandler().enable(User) for instance:"
                                    + connector.getServiceInstanceUUID() + " User:" + currentUser.getAccontHolderName());
                            connector.getUserLifeCycleHandler().enable(currentUser);
                            logger.info("###SPI Called UserLifeCycleHandler().enable(User) for instance:"
                                    + connector.getServiceInstanceUUID());
                        }
                    }
                }
                return null;
            }
        });
        update(user);
    }

    /** {@inheritDoc} */
    @Transactional
    public void sendDeactivationMail(User user) {
        // Publishes UserDeactivateEmail with the user's UUID and records a user-scoped alert,
        // whatever the user's state.
        logger.debug("###Entering in sendDeactivationMail method.");
        logger.debug("###Sending deactivation email to user " + user.getUsername());

        context.publishEvent(new PortalEvent(user, actorService.getActor(), new UserDeactivateEmail(user.getUuid())));

        String message = "deactivation.email.sent";
        String messageArguments = user.getUsername();

        Event alert = new Event(new Date(), message, messageArguments, user,
                Event.Source.PORTAL, Event.Scope.USER, Event.Category.ACCOUNT,
                Event.Severity.INFORMATION, true);

        eventService.createEvent(alert, false);

        logger.debug("###Exiting sendDeactivationMail method.");
    }

    /** {@inheritDoc} */
    @Transactional
    public void sendResetPasswordMail(User user, String message, String messageArguments) {
        // Null, disabled or unverified users are ignored silently; the caller supplies the alert
        // message key and arguments.
        if ((user != null) && user.isEnabled() && user.isEmailVerified()) {
            context.publishEvent(new PortalEvent(user, actorService.getActor(),
                    new PasswordResetRequest(user.getUsername())));
            Event event = new Event(new Date(), message, messageArguments, user,
                    Event.Source.PORTAL, Event.Scope.USER, Event.Category.ACCOUNT,
                    Event.Severity.INFORMATION, true);

            eventService.createEvent(event, false);
        }

    }

    /** {@inheritDoc} */
    @Transactional
    public UserAlertPreferences setPrimaryEmailAddress(User effectiveUser, UserAlertPreferences userAlertPreferences) {
        // Swaps addresses: the preference's address becomes the user's primary and is marked
        // verified, while the old primary and its former verified flag move into the preference
        // record. Because the user is now verified, the update sends no verification request. The
        // user is then reloaded by UUID and that fresh instance is attached to the preferences
        // before they are saved.
        String emailAddress = null;
        String secondaryEmailAdd = null;
        emailAddress = userAlertPreferences.getEmailAddress();
        secondaryEmailAdd = effectiveUser.getEmail();
        boolean isVerified = effectiveUser.isEmailVerified();
        effectiveUser.setEmail(emailAddress);
        effectiveUser.setEmailVerified(true);
        update(effectiveUser);
        User newEffectiveUser = get(effectiveUser.getUuid());
        userAlertPreferences.setEmailAddress(secondaryEmailAdd);
        userAlertPreferences.setUser(newEffectiveUser);
        userAlertPreferences.setEmailVerified(isVerified);
        userAlertPreferencesService.save(userAlertPreferences);
        return userAlertPreferences;
    }

    /** {@inheritDoc} */
    public void sendActivationMail(User user, String message, String messageArguments) {
        // Publishes UserActivateEmail with the user's UUID and records the alert unconditionally.
        context.publishEvent(new PortalEvent(user, actorService.getActor(), new UserActivateEmail(user.getUuid())));
        Event alert = new Event(new Date(), message, messageArguments, user, Event.Source.PORTAL, Event.Scope.USER,
                Event.Category.ACCOUNT, Event.Severity.INFORMATION, true);
        eventService.createEvent(alert, false);
    }

    /** {@inheritDoc} */
    @PreAuthorize("hasPermission(#user, 'write')")
    @Transactional
    public void enableAndSendActivationMail(User user) {
        // Same unlocking and connector enabling as enable, followed by an activation mail even
        // when the user stayed disabled because the email is unverified.
        user.setLocked(false);
        if (user.isEmailVerified()) {
            user.setEnabled(true);
            user.setFailedLoginAttempts(0);
        }
        final User currentUser = user;
        privilegeService.runAsPortal(new PrivilegedAction<Void>() {
            @Override
            public Void run() {
                List<BaseConnector> mySignedUpServices = getEnabledConnectors(currentUser);
                for (BaseConnector bConnector : mySignedUpServices) {
                    Connector connector = (Connector) bConnector;
                    if (connector == null)
                        continue;
                    String instanceUUID = connector.getServiceInstanceConfiguration().getInstanceUUID();

                    if (getUserHandleByServiceInstanceUuid(currentUser.getUuid(), instanceUUID) != null) {
                        logger.debug("###Creating cloud account for: " + currentUser.getUsername());
                        if (connector.getUserLifeCycleHandler() != null) {
                            logger.info("###SPI Calling UserLifeCycleHandler().enable(User) for instance:"
                                    + connector.getServiceInstanceUUID() + " User:" + currentUser.getAccontHolderName());
                            connector.getUserLifeCycleHandler().enable(currentUser);
                            logger.info("###SPI Called UserLifeCycleHandler().enable(User) for instance:"
                                    + connector.getServiceInstanceUUID());
                        }
                    }
                }
                return null;
            }
        });
        update(user);
        sendActivationMail(user, "activation.email.sent", user.getUsername());
    }

    /** {@inheritDoc} */
    @PreAuthorize("hasPermission(#user, 'write')")
    @Transactional
    public void disableAndSendDeactivationMail(User user) {
        // Like disable, except that a connector's disable failure is logged and the loop moves on
        // to the next instance. The deactivation mail is sent whatever the tenant state.
        user.setLocked(true);
        if (user.getTenant().getState().equals(Tenant.State.ACTIVE)) {
            user.setEnabled(false);
            List<BaseConnector> mySignedUpServices = getEnabledConnectors(user);
            for (BaseConnector bConnector : mySignedUpServices) {
                Connector connector = (Connector) bConnector;
                if (connector == null)
                    continue;
                String instanceUUID = connector.getServiceInstanceConfiguration().getInstanceUUID();
                if (getUserHandleByServiceInstanceUuid(user.getUuid(), instanceUUID) != null) {
                    logger.debug("###Locking cloud account for: " + user.getUsername());
                    if (connector.getUserLifeCycleHandler() != null) {
                        logger.info("###SPI Calling UserLifeCycleHandler().disable(User) for instance:"
                                + connector.getServiceInstanceUUID() + " User:" + user.getAccontHolderName());
                        try {
                            connector.getUserLifeCycleHandler().disable(user);
                        } catch (Exception e) {
                            logger.error("Error UserLifeCycleHandler().disable(User) for instance:"
                                    + connector.getServiceInstanceUUID() + " Error "+ e);
                        }
                        logger.info("###SPI Called UserLifeCycleHandler().disable(User) for instance:"
                                + connector.getServiceInstanceUUID());
                    }
                }
            }
        }
        update(user);
        sendDeactivationMail(user);

    }
    
    /** {@inheritDoc} */
    @Transactional
    public User update(com.pelvaro.cpbm.access.User userData, BindingResult result){
        // Validation is skipped for the root and portal system users, so for them only errors
        // already in the result can stop the update. The model object is returned whether or not
        // it was updated.
        if(!userData.getObject().equals(getSystemUser(Handle.ROOT)) && !userData.getObject().equals(getSystemUser(Handle.PORTAL)))
            beanValidatorService.validate(userData,result);
        if(result.hasErrors()){
            logger.debug("###beanValidatorService resulted errors.");
        }else{
            update(userData.getObject());
        }
        return userData.getObject();
    }

    /** {@inheritDoc} */
    @Override
    @Transactional(readOnly = true)
    public UserHandle getLatestUserHandle(String userUuId, String serviceInstanceUuid) {
        // Returns the first handle on the instance in any state, unlike
        // getUserHandleByServiceInstanceUuid which requires ACTIVE; an unknown UUID throws
        // NoSuchUserException.
        User user = getUserByParam("uuid", userUuId, true);
        if (user != null && user.getUserHandles() != null) {
            for (UserHandle handle : user.getUserHandles()) {
                if (handle.getServiceInstanceUuid().equals(serviceInstanceUuid)) {
                    return handle;
                }
            }
        }
        return null;
    }
    
    public boolean authenticateUserInDirectoryService(String userName, String password){
        return directoryService.authenticateUser(userName, password);
    }
    
    @Override
    @Transactional(readOnly = true)
    public boolean isInCurrentSession(User user) {
    	// Reports whether the DAO's current session holds this instance.
    	return userDAO.contains(user);
    }
    
    @Override
	@Transactional(propagation=Propagation.REQUIRES_NEW)
    public synchronized User updateUserHandles(String userUuid, UserHandle handleToAdd, UserHandle handleToRemove) {
        User user = get(userUuid);
        Set<UserHandle> newUserHandles = removeFromUserHandles(user.getUserHandles(), handleToRemove);
        newUserHandles.add(userHandleDAO.merge(handleToAdd));
        user.setUserHandles(newUserHandles);
        return userDAO.merge(user);
    }

    private Set<UserHandle> removeFromUserHandles(Set<com.galvedex.model.UserHandle> userHandles,
            UserHandle latestHandle) {
        // Builds a new set and leaves the input untouched; a null handle to drop yields a plain
        // copy, otherwise every handle not equal to it is kept.
        Set<UserHandle> newUserHandles = new HashSet<com.galvedex.model.UserHandle>();
        if (latestHandle != null) {
            Iterator<UserHandle> iterator = userHandles.iterator();
            while (iterator.hasNext()) {
                UserHandle handle = iterator.next();
                if (handle.equals(latestHandle) == false) {
                    newUserHandles.add(handle);
                }
            }
        } else {
            newUserHandles.addAll(userHandles);
        }
        return newUserHandles;
    }

}
