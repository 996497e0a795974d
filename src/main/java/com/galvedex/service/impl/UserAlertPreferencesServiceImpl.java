/*
 * Manages a user's alert e-mail preferences. It creates, updates, deletes and queries
 * UserAlertPreferences records through the DAO, each public method except the in-memory filter
 * running in a Spring transaction. Creating an unverified preference, or re-verifying one,
 * publishes a PortalEvent carrying a VerifyAlertEmailRequest and records an informational account
 * Event for the user. Lookups by address take the plain address, encrypt it with CryptoUtils and
 * match it against the stored cryptedEmail column. The list queries share SearchParams paging
 * sorted by cryptedEmail, and the verified-only variants add an emailVerified condition.
 */
package com.galvedex.service.impl;

import com.galvedex.event.PortalEvent;
import com.galvedex.event.VerifyAlertEmailRequest;
import com.galvedex.internal.service.ActorService;
import com.galvedex.internal.service.EventService;
import com.galvedex.model.Event;
import com.galvedex.model.User;
import com.galvedex.model.UserAlertPreferences;
import com.galvedex.persistence.UserAlertPreferencesDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.UserAlertPreferencesService;
import com.galvedex.utils.CryptoUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("userAlertPreferencesService")
public class UserAlertPreferencesServiceImpl implements
        UserAlertPreferencesService {

    private static Logger logger = Logger.getLogger(UserServiceImpl.class);

    @Autowired
    private UserAlertPreferencesDAO userAlertPreferencesDAO;

    @Autowired
    protected ActorService actorService;

    /**
     * Used only to publish the PortalEvent that asks for an alert address to be verified.
     */
    @Autowired
    protected ApplicationContext context;

    @Autowired
    private EventService eventService;

    
    /**
     * Builds a preference owned and authored by the given user, with createdAt and updatedAt taken
     * from one Date so they start equal, and saves it. The verification request reads the
     * preference id after the save call, so the save must come first.
     */
    @Transactional
    public UserAlertPreferences createUserAlertPreference(User user, String emailAddress, UserAlertPreferences.AlertType alertType)
    {
    	logger.debug("###Entering in createUserAlertPreference method.");
    	UserAlertPreferences userPreference = new UserAlertPreferences();
    	userPreference.setCreatedBy(user);
    	userPreference.setUpdatedBy(user);
    	Date dt = new Date();
    	userPreference.setCreatedAt(dt);
    	userPreference.setUpdatedAt(dt);
    	userPreference.setAlertType(alertType);
    	userPreference.setUser(user);
    	userPreference.setEmailAddress(emailAddress);
    	
    	userAlertPreferencesDAO.save(userPreference);
    	
        
        // The verification request and the user notice are sent only when the stored flag says the
        // address is unverified; otherwise the saved preference is returned with nothing
        // published.
        if(!userPreference.isEmailVerified()) {
            context.publishEvent(new PortalEvent(user, actorService.getActor(), new VerifyAlertEmailRequest(user
                    .getUsername(), userPreference.getId())));
    String message = "additional.alert.email.added";
    String messageArguments = user.getUsername();
    Event alert = new Event(new Date(), message, messageArguments, user, Event.Source.PORTAL,
                Event.Scope.USER, Event.Category.ACCOUNT, Event.Severity.INFORMATION, Boolean.valueOf(true));
        // Alert the user that an additional alert email was added
        eventService.createEvent(alert, false);
        }
    	logger.debug("###Leaving createUserAlertPreference method.");
    	return userPreference;
    }
    
    /**
     * Removes the given entity through the DAO; no event or notice is sent.
     */
    @Transactional
    public void deleteUserAlertPreference(UserAlertPreferences userAlertPreferences) {
    	logger.debug("###Entering in deleteUserAlertPreference method.");
    	userAlertPreferencesDAO.delete(userAlertPreferences);	
    	logger.debug("###Leaving deleteUserAlertPreference method.");
    }
    /**
     * Does not set the verified flag. For an unverified preference it re-sends the same
     * verification request and account notice that creation sends, and for a verified one it only
     * logs.
     */
    @Transactional
    public void verifyUserAlertPreference(UserAlertPreferences userAlertPreferences) {
    	logger.debug("###Entering in verifyUserAlertPreference method.");
        
    	User user=userAlertPreferences.getUser();
        
        if(!userAlertPreferences.isEmailVerified()) {
        	context.publishEvent(new PortalEvent(user, actorService.getActor(), new VerifyAlertEmailRequest(user
                    .getUsername(), userAlertPreferences.getId())));
	    	String message = "additional.alert.email.added";
	    	String messageArguments = user.getUsername();
	    	Event alert = new Event(new Date(), message, messageArguments, user, Event.Source.PORTAL,
	                Event.Scope.USER, Event.Category.ACCOUNT, Event.Severity.INFORMATION, Boolean.valueOf(true));
	        // Alert the user that an additional alert email was added
	        eventService.createEvent(alert, false);
        }

        logger.debug("###Leaving verifyUserAlertPreference method.");
    }
    
	/**
	 * Loads the stored record by the given id and copies onto it only the e-mail address and
	 * verified flag, so alert type, owner and creation data keep their stored values. updatedBy is
	 * set to the preference's user, not to an acting user.
	 */
	@Override
	@Transactional
	public void save(UserAlertPreferences userAlertPreferences) {
		logger.debug("###Entering in save method.");
		UserAlertPreferences newUserAlertPreferences = locateUserAlertPreference(userAlertPreferences.getId());
		// The new version comes from the caller's copy, not the stored one. For example, a caller
		// holding version 3 makes the merged record version 4.
		newUserAlertPreferences.setVersion(userAlertPreferences.getVersion() + 1);
		newUserAlertPreferences.setUpdatedAt(new Date());

		newUserAlertPreferences.setUpdatedBy(userAlertPreferences.getUser());
		newUserAlertPreferences.setEmailAddress(userAlertPreferences
				.getEmailAddress());
		newUserAlertPreferences.setEmailVerified(userAlertPreferences
				.isEmailVerified());
		userAlertPreferencesDAO.merge(newUserAlertPreferences);
		logger.debug("###Leaving save method.");
	}

    /**
     * Delegates with no page or page size, so SearchParams keeps its default start and limit.
     */
    @Override
    @Transactional
    public List<UserAlertPreferences> listUserAlertPreferences(User user) throws Exception {
    	   return listUserAlertPreferences(user, null, null);
    }
    
    /**
     * perPage becomes the limit. page is 1-based and turned into an offset, for example page 3
     * with perPage 20 starts at 40. A null, zero or negative page leaves the start at its default.
     * Rows are ordered by the stored encrypted value, not by the plain address.
     */
    @Transactional
    public List<UserAlertPreferences> listUserAlertPreferences(User user, Integer page, Integer perPage) {
    	logger.debug("###Entering listUserAlertPreferences method.");
    	SearchParams params = new SearchParams();
    	if(perPage != null) {
    		params.setMaxResults(perPage);
    	}
    	if(page != null && page > 0) {
    		params.setStart((page-1)*params.getMaxResults());
    	}
    	params.setOrderBy("cryptedEmail", SearchParams.Order.ASC);
        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("user", user);
        // Restricts the list to verified addresses; pending ones are left out.
        conditions.put("emailVerified", true);
        List<UserAlertPreferences> list= userAlertPreferencesDAO.findByCriteria(params, conditions);
        logger.debug("###Exiting listUserAlertPreferences method. Size-"+list.size());
        return list;
    }
    
    @Transactional
    public List<UserAlertPreferences> listAllUserAlertPreferences(User user)
    {
    	return listAllUserAlertPreferences(user, null, null);
    }
    
    /**
     * Same paging and ordering as listUserAlertPreferences, but without the emailVerified
     * condition, so unverified addresses are included.
     */
    @Transactional
    public List<UserAlertPreferences> listAllUserAlertPreferences(User user, Integer page, Integer perPage) {
    	logger.debug("###Entering listUserAlertPreferences method.");
    	SearchParams params = new SearchParams();
    	if(perPage != null) {
    		params.setMaxResults(perPage);
    	}
    	if(page != null && page > 0) {
    		params.setStart((page-1)*params.getMaxResults());
    	}
    	params.setOrderBy("cryptedEmail", SearchParams.Order.ASC);
        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("user", user);
        List<UserAlertPreferences> list= userAlertPreferencesDAO.findByCriteria(params, conditions);
        logger.debug("###Exiting listUserAlertPreferences method. Size-"+list.size());
        return list;
    }
 
    @Transactional
    public UserAlertPreferences locateUserAlertPreference(Long Id) {
    	logger.debug("###Entering in locateUserAlertPreference method.");
    	UserAlertPreferences userAlertPreferences = userAlertPreferencesDAO.find(Id);
    	logger.debug("###Leaving locateUserAlertPreference method.");
    	return userAlertPreferences;
    }
    
    /**
     * The match on cryptedEmail works only because the same address encrypted with the same seed
     * gives the same stored value. The DAO returns a single record for the user and address pair.
     */
    @Transactional
    public UserAlertPreferences locateUserAlertPreference(User user, String emailAdd) {
		logger.debug("###Entering in locateUserAlertPreference method.");
    	Map<String, Object> conditions = new HashMap<String, Object>();
    	conditions.put("user", user);
    	String cryptedEmail = CryptoUtils.encrypt(emailAdd, CryptoUtils.keyGenerationSeed);   	
    	conditions.put("cryptedEmail", cryptedEmail);
    	UserAlertPreferences userAlertPreferences = userAlertPreferencesDAO.findDistinctByCriteria(conditions);
    	logger.debug("###Leaving locateUserAlertPreference method.");
    	return userAlertPreferences;
    }

    /**
     * Returns true when at least one record matches the user, alert type and encrypted address,
     * whether verified or not. The SearchParams are left at their defaults.
     */
    @Transactional
    public boolean checkUserAlertPrefsExists(UserAlertPreferences.AlertType alertType, User user, String emailAdd) {
    	logger.debug("###Entering in checkUserAlertPrefsExists method.");
    	boolean isExists=false;
    	SearchParams params = new SearchParams();
    	Map<String, Object> conditions = new HashMap<String, Object>();
    	conditions.put("user", user);
    	conditions.put("alertType", alertType);
    	String cryptedEmail = CryptoUtils.encrypt(emailAdd, CryptoUtils.keyGenerationSeed);   	
    	conditions.put("cryptedEmail", cryptedEmail);
        List<UserAlertPreferences> list= userAlertPreferencesDAO.findByCriteria(params, conditions);
        if(list.size()>0)
        {
        	isExists=true;
        }
    	logger.debug("###Leaving checkUserAlertPrefsExists method.");
    	return isExists;
    }
    
    /**
     * Same match as checkUserAlertPrefsExists plus emailVerified true, so an address still pending
     * verification gives false.
     */
    @Transactional
    public boolean checkVerifiedUserAlertPrefsExists(UserAlertPreferences.AlertType alertType, User user, String emailAdd) {
    	logger.debug("###Entering in checkUserAlertPrefsExists method.");
    	boolean isExists=false;
    	SearchParams params = new SearchParams();
    	Map<String, Object> conditions = new HashMap<String, Object>();
    	conditions.put("user", user);
    	conditions.put("alertType", alertType);
    	String cryptedEmail = CryptoUtils.encrypt(emailAdd, CryptoUtils.keyGenerationSeed);   	
    	conditions.put("cryptedEmail", cryptedEmail);    	
    	conditions.put("emailVerified", true);    	
        List<UserAlertPreferences> list= userAlertPreferencesDAO.findByCriteria(params, conditions);
        if(list.size()>0)
        {
        	isExists=true;
        }
    	logger.debug("###Leaving checkUserAlertPrefsExists method.");
    	return isExists;
    }
        
    @Transactional
    public long getCount(User user) {
    	return userAlertPreferencesDAO.count(user);
    }
    
    /**
     * Filters in memory, keeps the input order and touches no database. An empty input gives an
     * empty list.
     */
    public List<UserAlertPreferences> getAllVerifiedEmailPrefs(List<UserAlertPreferences> alertsPrefs){
    	List<UserAlertPreferences> verifiedAlertPrefs = new ArrayList<UserAlertPreferences>();
    	UserAlertPreferences alertPref = null;
    	Iterator<UserAlertPreferences> alertPrefIt = alertsPrefs.iterator();
    	while(alertPrefIt.hasNext()){
    		alertPref = alertPrefIt.next();
    		if(alertPref.isEmailVerified()){
    			verifiedAlertPrefs.add(alertPref);
    		}
    	}
    	return verifiedAlertPrefs;
    }
}
