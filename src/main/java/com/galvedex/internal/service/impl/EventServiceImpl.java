/*
 * Records, looks up and lists alert events, and limits what each caller may see according to their
 * profile and roles. Creation builds or adjusts an Event and saves it through the event DAO. The
 * paged show methods and getEventsCount share one branching scheme: an operations profile gets
 * every tenant and user event, an account admin gets the tenant's events plus its users' events, a
 * billing admin gets only their own events within the tenant, and anyone else gets only their own
 * events. The list methods return marker-paged EventWrapper results through the private
 * listEvents, which validates every filter string before calling the DAO. Spring application
 * events are published through the injected context.
 */
package com.galvedex.internal.service.impl;

import com.pelvaro.cpbm.api.model.EventWrapper;
import com.galvedex.internal.service.ActorService;
import com.galvedex.internal.service.EventService;
import com.galvedex.model.AccountHolder;
import com.galvedex.model.AuditLogEvent;
import com.galvedex.model.Event;
import com.galvedex.model.Profile;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.persistence.EventDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.UserService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("eventService")
public class EventServiceImpl implements  EventService {
	/**
	 * Selects which DAO query listEvents runs. Each public list method passes one fixed level, and
	 * MYEVENTS is resolved from the caller's roles inside listEvents.
	 */
	private static enum FetchEventLevel{
		UNDERTENANT("under_tenant"), UNDERUSER("under_user"), UNDERTENANTANDUSER("under_tenant_and_user") , UNDERTENANTANDITSUSERS("under_tenant_and_its_users"), UNDERALLTENANTANDUSERS("under_all_tenant_and_users"), MYEVENTS("my_events");
			
		FetchEventLevel(String description){
		}
	}
	 private static Logger logger = Logger.getLogger(EventServiceImpl.class);

	    /**
	     * All persistence and querying goes through this DAO. The service only builds parameters,
	     * checks access and chooses which DAO method to call.
	     */
	    @Autowired private EventDAO eventDAO;
	    @Autowired protected UserService userService;
	    /**
	     * Used to hand events to Spring's listeners in publishLoginEvent and publishEvent.
	     */
	    @Autowired private ApplicationContext applicationContext;
		/**
		 * Supplies the current user to methods that take no user argument, such as
		 * locateEventByParam, showEventsForTenantAndItsUsers and the MYEVENTS branch of
		 * listEvents.
		 */
		@Autowired protected ActorService actorService;

	    /**
	     * Builds a new Event from the given parts and saves it. Nothing is returned, so a caller
	     * that needs the saved entity should use the Event-taking overload.
	     */
	    @Transactional
	    public void createEvent(Date generatedAt, AccountHolder accountHolder, String message,
	            String messageArgs, Event.Source source,
	            Event.Scope scope, Event.Category category, Event.Severity severity, Boolean useMessageKey) {
	        logger.debug("###### In createEvent");
	        Event alert = new Event(generatedAt, message, messageArgs, accountHolder, source, scope,
	                category, severity, useMessageKey);
	        eventDAO.save(alert);
	        logger.debug("###### Out createEvent");
	        
	    }

	    /**
	     * A non-portal event keeps its own source and has useMessageKey set to false. A portal
	     * event has useMessageKey set to true and its source overwritten with the PORTAL source
	     * name. The result of the DAO save is returned.
	     */
	    @Transactional
	    public Event createEvent( Event event , boolean isNonPortalEvent) {
	    	logger.debug("###### In createEvent");
	    	if(isNonPortalEvent){
	    		logger.trace("###### In createEvent : NonPortalEvent");
	    		event.setUseMessageKey(false);
	    	}else{
	    		logger.trace("###### In createEvent : PortalEvent");
	    		event.setUseMessageKey(true);
	    		event.setSource(Event.Source.PORTAL.getName());
	    	}
	    	logger.debug("###### Out createEvent");
	    	return eventDAO.save(event);
	    }
	    
	    @Transactional
	    public List<Event> getEvents(AccountHolder accountHolder, int page, int perPage) {
	    	logger.debug("###### In getEvents");
	        SearchParams params = new SearchParams();
	        // Pages are counted from 1. With page 3 and perPage 20 the offset is (3-1)*20 = 40,
	        // and page 1 gives offset 0.
	        int offset = ((page - 1) * perPage);
	        params.setStart(offset);
	        params.setMaxResults(perPage);
	        params.setOrderBy("generatedAt", SearchParams.Order.DESC);
	        Map<String, Object> conditions = new HashMap <String, Object>();
	        // The only condition is the account holder, so events of every kind for that holder
	        // are returned, newest first.
	        conditions.put("accountHolder", accountHolder);
	        logger.debug("###### Out getEvents");
	        return eventDAO.findByCriteria(params, conditions);
	    }

	    /**
	     * DAO exceptions are logged and swallowed, so a null result can mean either that no event
	     * was found or that the lookup failed.
	     */
	    @Transactional(readOnly = true)
	    public Event locateEventById(String id) {
	        Event event = null;
	        try {
	        	event = eventDAO.find(id);
	        }catch(Exception e) {
	            logger.debug("Failed to locate the event for ID: " + id);
	            logger.error(e);
	        }
	        return event;
	    }
	    
	    /**
	     * Finds an event by param and then returns it only if the current actor may see it. An
	     * operations profile sees any event; other callers go through the role checks below.
	     */
	    @Transactional
	    public Event locateEventByParam(String param) {
	        Event event = null;
	        try {
	            event = eventDAO.findByParam(param);
	            User currentUser = actorService.getActor();
	    		Profile userProfile = actorService.getActor().getProfile();

	    		if( !userProfile.isOperationsProfile()){
		    		// IF ancestor is Account Admin OR Account Bill Admin
		    		if ( userService.hasAnyAuthority(currentUser, new String[]{"ROLE_ACCOUNT_ADMIN", "ROLE_ACCOUNT_BILLING_ADMIN"})){
		    			// The event is kept if either flag is true. systemAlerts covers a
		    			// tenant-type holder that is the caller's tenant. userAlerts covers a
		    			// user-type holder in the caller's tenant when the caller is an account
		    			// admin, and otherwise a holder id equal to the caller's id.
		    			boolean systemAlerts = false, userAlerts = false;		    			
						// The tenant match applies only to a tenant account holder.
						if (event.getAccountHolder().getAccountHolderType() == AccountHolder.TENANT_TYPE){
							systemAlerts = event.getAccountHolder().getId().equals(currentUser.getTenant().getId());
						}
		    			// Only a ROLE_ACCOUNT_ADMIN may see a user holder's event by tenant
		    			// match; everyone else, including for other types, matches on their own
		    			// user id.
		    			if (event.getAccountHolder().getAccountHolderType() == AccountHolder.USER_TYPE 
								&& userService.hasAuthority(currentUser, "ROLE_ACCOUNT_ADMIN"))
		    				userAlerts = userService.getUserByParam("id", event.getAccountHolder().getId().toString(), false).getTenant().equals(currentUser.getTenant());
	    				else
	    					userAlerts = event.getAccountHolder().getId().equals(currentUser.getId());

	    				// When neither flag is true the event is hidden. Callers without either
	    				// admin role go to the branch below, which keeps only a user-type event
	    				// whose holder is the caller.
	    				if (!systemAlerts && !userAlerts)
	    					event = null;
		    		}
		    			
		    		else if (! (event.getAccountHolder().getAccountHolderType() == AccountHolder.USER_TYPE 
							&& event.getAccountHolder().getId().equals(currentUser.getId())))
		    			event = null;
	    		}
	        }catch(Exception e) {
	            // Any exception thrown during the lookup or the access checks is logged and turned
	            // into null. A denied event and a failed lookup therefore look the same to the
	            // caller.
	            logger.debug("Failed to locate the event for param: " + param);
	            logger.error(e);
	            event = null;
	        }
	        return event;
	    }
	    
	    /**
	     * Returns null rather than an empty list when the DAO throws, so callers need to check for
	     * null.
	     */
	    @Transactional
	    public List<Event> locateEventBySourceEventId(String sourceEventId, String source) {
	        List<Event> eventLst = null;
	        try {
	            eventLst = eventDAO.findBySourceEventId(sourceEventId, source);
	        } catch(Exception e) {
	            logger.debug("Failed to locate the event with sourceEventId: " + sourceEventId);
	            logger.error(e);
	        }
	        return eventLst;
	    }

        /** Gets a list of events based on the Filter Query.
          * 
          * @param query
          *            The query to be executed
          * @param parameters
          *            Values for the query
          * @param params
          *            Search criteria
          * @return The matching events.
          */
        @Transactional(readOnly = true)
        public List<Event> queryEvent(String query, Map<String, Object> parameters, SearchParams params) {
            // This is a direct pass-through: no role scoping is applied here, so the query alone
            // decides which events come back.
            return eventDAO.findByQuery(query, parameters, params);
        }
        

        /**
         * The caller gets back the instance returned by the DAO merge, not the argument, and
         * should continue with that instance.
         */
        @Transactional
        public Event save(Event alert){
        	logger.debug("###### In save of ASI");
        	alert = eventDAO.merge(alert);
	        logger.debug("###### Out save of ASI");
	        return alert;
        }
		
        /**
         * Delegates with null source, severity, category and search text, so no filters are
         * applied.
         */
        @Deprecated 
		@Transactional(readOnly = true)
		public List<Event> showEventDates(User user, String filterBy, int page, int size) throws Exception {
			return this.showEventDates(user, filterBy, page, size, null, null, null, null);
        }
		
		/**
		 * Behaves like publishEvent but accepts an AuditLogEvent. Delivery to listeners is handled
		 * by the Spring context.
		 */
		public void publishLoginEvent(AuditLogEvent auditLogEvent) {
			applicationContext.publishEvent(auditLogEvent);
		}
		
		public void publishEvent(final ApplicationEvent applicationEvent) {
			applicationContext.publishEvent(applicationEvent);
		}
		
		
		/**
		 * Checks the date and the filter strings first, then picks DAO queries by profile and
		 * role, appending each result to one list. A blank date selects the undated queries.
		 */
		@Transactional
		public List<Event> showEvents(final User user, final String date, final int page, final int size, 
		    final String source, final String severity, final String category, final String q, final String orderBy, final boolean isAscendingSort) {	
			logger.debug("###### In showEvents");
			
			List<Event> alerts = new ArrayList<Event>();
			Profile userProfile = user.getProfile();
			Tenant tenant = user.getTenant();
			String userTimeZone = user.getTimeZone();
			Map<String,Object> queryParameters = new HashMap<String,Object>();
			
			// The date is parsed only to check it against yyyy-MM-dd. The raw string and the
			// user's time zone are what reach the DAO. SimpleDateFormat is lenient by default, so
			// out-of-range month or day values still pass.
			if (StringUtils.isNotBlank(date)) {
			    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			    try {
			        sdf.parse(date);
			    } catch (ParseException e) {
			        throw new IllegalArgumentException("invalid value or format for date",e);
			    }
			}
			try {
				// A source equal to "portal" in any case is mapped through the Source enum. Any
				// other non-blank source is passed on as given, without validation.
				if (StringUtils.isNotBlank(source)){
				    if (source.equalsIgnoreCase("portal")) {
                        queryParameters.put("source", Event.Source.valueOf(source.toUpperCase()).toString());
				    } else {
				        queryParameters.put("source", source);
				    }
				}
				    
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("invalid value for source");
			}
			
			// Severity and category are matched case-insensitively by upper-casing them. An
			// unknown name makes valueOf throw, and the exception is rethrown with a message
			// naming the field.
			try {
				if (StringUtils.isNotBlank(severity))
					queryParameters.put("severity", Event.Severity.valueOf(severity.toUpperCase()));
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("invalid value for severity");
			}
			
			try {
				if (StringUtils.isNotBlank(category))
					queryParameters.put("category", Event.Category.valueOf(category.toUpperCase()));
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("invalid value for category");
			}
			

			// An operations profile returns right away with all tenant and user events, so the
			// role checks below never run for it.
			if( userProfile.isOperationsProfile()){
				if(StringUtils.isNotBlank(date))
					alerts.addAll(eventDAO.fetchAllTenantAndUserLevelEventsForGivenDate(userTimeZone, date,page,size, queryParameters,q,orderBy,isAscendingSort));
				else
					alerts.addAll(eventDAO.fetchAllTenantAndUserLevelEvents(page,size, queryParameters,q,orderBy,isAscendingSort));
				return alerts;
			}
			//IF ancestor is Account Admin OR Account Bill Admin
			if ( userService.hasAnyAuthority(user, new String[]{"ROLE_ACCOUNT_ADMIN", "ROLE_ACCOUNT_BILLING_ADMIN"})) {
				//Fetch all the system level alerts
				if(StringUtils.isBlank(date))
					alerts.addAll(eventDAO.fetchAllEventsUnderTenant(tenant, page, size, queryParameters,q,orderBy,isAscendingSort));
				// IF ancestor is Account Admin
				if(userService.hasAuthority(user,  "ROLE_ACCOUNT_ADMIN")){
					//Fetch all events of system level and for all the users under tenant
					if(StringUtils.isNotBlank(date))
						alerts.addAll(eventDAO.fetchAllEventsForGivenDateUnderTenantAndItsUsers(userTimeZone,date,tenant, page, size, queryParameters,q,orderBy,isAscendingSort));
					else{
						// The user list is paged with the same page and size as the events, and
						// each listed user adds its own page of events. The total can therefore
						// exceed size: with size 10 and three users, up to 10 tenant events plus
						// 3×10 user events may be appended.
						List<User> usersUnderTenant = userService.list(page,size, null, null, false, null, tenant.getId().toString(),null);
						if(usersUnderTenant != null && usersUnderTenant.size()  > 0){
							// Each user's events are appended after the tenant events and are not
							// re-sorted together, so orderBy applies only within each DAO result.
							for(User u : usersUnderTenant)
								alerts.addAll(eventDAO.fetchAllEventsUnderUser(u,page, size, queryParameters,q,orderBy,isAscendingSort));
						}
					}
				}
				else{
					//IF Ancestor is not Account Admin. So its Bill Admin, which needs only his events
					if(StringUtils.isNotBlank(date))
						alerts.addAll(eventDAO.fetchAllEventsForGivenDateUnderTenantAndUser(userTimeZone,date,tenant,user,page,size, queryParameters,q,orderBy,isAscendingSort));
					else
						alerts.addAll(eventDAO.fetchAllEventsUnderUser(user,page, size, queryParameters,q,orderBy,isAscendingSort));
				}
			} else {
				//NO Special Ancestor, So its a User who needs only his events
				if(StringUtils.isNotBlank(date))
					alerts.addAll(eventDAO.fetchAllEventsForGivenDateUnderUser(userTimeZone,date,user,page,size, queryParameters,q,orderBy,isAscendingSort));
				else
					alerts.addAll(eventDAO.fetchAllEventsUnderUser(user,page, size, queryParameters,q,orderBy,isAscendingSort));
			}
			logger.debug("###### Out showAlerts");
			return alerts;
		}
		
		/**
		 * Follows the same role branching as showEvents but returns event dates shaped by
		 * filterBy. No date check is done here. Any invalid source, severity or category raises a
		 * single checked Exception with a combined message.
		 */
		@Transactional(readOnly = true)
		public List<Event> showEventDates(User user, String filterBy, int page, int size, String source, String severity, String category, String q) throws Exception {
			logger.debug("###### In showAlerts");
			List<Event> alerts = new ArrayList<Event>();
			Profile userProfile = user.getProfile();
			Tenant tenant = user.getTenant();
			String userTimeZone = user.getTimeZone();
			Map<String,Object> queryParameters = new HashMap<String,Object>();

			
			try{
				// This if has no braces, so it governs the whole following if/else; a blank source
				// adds nothing.
				if (StringUtils.isNotBlank(source))
					if (source.equalsIgnoreCase("portal")) {
                        queryParameters.put("source", Event.Source.valueOf(source.toUpperCase()).toString());
                    } else {
                        queryParameters.put("source", source);
                    }
				if (StringUtils.isNotBlank(severity))
					queryParameters.put("severity", Event.Severity.valueOf(severity.toUpperCase()));
				if (StringUtils.isNotBlank(category))
					queryParameters.put("category", Event.Category.valueOf(category.toUpperCase()));
			}catch (IllegalArgumentException e) {
				throw new Exception("invalid value for one of source, severity or category");
			}
			
			// An operations profile gets dates across all tenants and users and skips the role
			// checks.
			if(userProfile.isOperationsProfile()){
				alerts.addAll(eventDAO.fetchAllTenantAndUserLevelEventsDates(userTimeZone,filterBy, page, size, queryParameters,q));
				return alerts;
			}
			//IF ancestor is Account Admin OR Account Bill Admin
			if ( userService.hasAnyAuthority(user, new String[]{"ROLE_ACCOUNT_ADMIN", "ROLE_ACCOUNT_BILLING_ADMIN"})) {
					//IF Ancestor is Account Admin. Fetch all system events along with user events for each of its users
					if(userService.hasAuthority(user, "ROLE_ACCOUNT_ADMIN"))
						alerts.addAll(eventDAO.fetchAllEventsDatesUnderTenantAndItsUsers(userTimeZone,tenant,filterBy,page,size,queryParameters,q));
					else 	
						alerts.addAll(eventDAO.fetchAllEventsDatesUnderTenantAndUser(userTimeZone,tenant,user,filterBy,page,size,queryParameters,q));
			} else {
				//NO Special Ancestor, So its a User who needs only his events
				alerts.addAll(eventDAO.fetchAllEventsDatesUnderUser(userTimeZone,user,filterBy,page,size,queryParameters,q));
			}
			logger.debug("###### Out showAlerts");
			return alerts;
		}
		
		@Deprecated 
		@Transactional(readOnly = true)
		public List<Event> showEvents(User user, int page, int size) throws Exception {
			// Delegates with no date, no filters, no search text, no orderBy and descending sort.
			return this.showEvents(user,null, page,size, null, null,null, null,null,false);
		}
		
		@Deprecated 
		@Transactional(readOnly = true)
		public List<Event> showEventsByDate(User user, String date, int page, int size) throws Exception {
			// Same as the deprecated showEvents overload above, except that the date is passed
			// through.
			return this.showEvents(user,date, page,size, null, null,null, null,null,false);
		}
		
		/**
		 * Only an operations-profile actor may call this. Anyone else gets an
		 * AccessDeniedException before any filter is checked. The date-based DAO query is always
		 * used, with the date passed as given.
		 */
		@Transactional(readOnly = true)
		public List<Event> showEventsForTenantAndItsUsers(Tenant tenant, String timeZone,String date, int page, int size, String source, String severity, String category, String q, String orderBy, boolean isAscendingSort) throws IllegalArgumentException{
			
			User currentUser = actorService.getActor();
			Map<String,Object> queryParameters = new HashMap<String,Object>();
			
			if( !currentUser.getProfile().isOperationsProfile()){
				throw new AccessDeniedException("Access Denied");
			}
			
			try{
				if (StringUtils.isNotBlank(source))
					if (source.equalsIgnoreCase("portal")) {
                        queryParameters.put("source", Event.Source.valueOf(source.toUpperCase()).toString());
                    } else {
                        queryParameters.put("source", source);
                    }
			}catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("invalid value for source");
			}

			try{
				if (StringUtils.isNotBlank(severity))
					queryParameters.put("severity", Event.Severity.valueOf(severity.toUpperCase()));
			}catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("invalid value for severity");
			}
			
			try{
				if (StringUtils.isNotBlank(category))
					queryParameters.put("category", Event.Category.valueOf(category.toUpperCase()));
			}catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("invalid value for category");
			}
			
			// Unlike showEvents, this never splits into per-user queries. A single DAO call covers
			// the tenant and its users.
			return eventDAO.fetchAllEventsForGivenDateUnderTenantAndItsUsers(timeZone, date, tenant, page, size, queryParameters,q,orderBy,isAscendingSort);
		}
		
		@Transactional(readOnly = true)
		public EventWrapper listEventsForTenantAndItsUsers(Tenant tenant, String startMarker,String marker, String startDate,String endDate,String source,String severity,String category, String scope, String q, Integer pageSize){
			// Passes a null user. The UNDERTENANTANDITSUSERS branch of listEvents uses only the
			// tenant.
			return listEvents(tenant, null, startMarker, marker, startDate, endDate, source, severity, category, scope, q, pageSize, FetchEventLevel.UNDERTENANTANDITSUSERS);
		}
		
		@Transactional(readOnly = true)
		public EventWrapper listEventsForUser(Tenant tenant, User user, String startMarker,String marker, String startDate,String endDate,String source,String severity, String category, String scope, String q, Integer pageSize){
			// listEvents rejects the call if the user's tenant differs from the given tenant.
			return listEvents(tenant, user, startMarker, marker, startDate, endDate, source, severity, category, scope, q, pageSize, FetchEventLevel.UNDERUSER);
		}
		
		@Transactional(readOnly = true)
		public EventWrapper listEventsForAllTenants(String startMarker,String marker, String startDate,String endDate,String source,String severity,String category, String scope, String q, Integer pageSize){
			return listEvents(null, null, startMarker, marker, startDate, endDate, source, severity, category, scope, q, pageSize, FetchEventLevel.UNDERALLTENANTANDUSERS);
		}
        
		@Transactional(readOnly = true)
		public EventWrapper listMyEvents(String startMarker,String marker, String startDate,String endDate,String source,String severity,String category, String scope, String q, Integer pageSize){
			// Passes null tenant and user. listEvents then chooses the scope from the current
			// actor's roles.
			return listEvents(null, null, startMarker, marker, startDate, endDate, source, severity, category, scope, q, pageSize, FetchEventLevel.MYEVENTS);
		}
		
		/*
		 *  Note: Marker and startMarker should be used only in case StartDate and EndDate is null 
		 */
		private EventWrapper listEvents( Tenant tenant, User user, String startMarker,String marker, String startDate,String endDate,String source,String severity,String category, String scope, String q, Integer pageSize, FetchEventLevel fetchEventLevel){
			// Both dates must use the yyyy-MM-dd-HH:mm:ss format. Like the other checks, parsing
			// is used only for validation and the raw strings reach the DAO.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
			
			try{
				if(StringUtils.isNotBlank(startDate)){
					sdf.parse(startDate);
				}
			}catch (ParseException e) {
				throw new IllegalArgumentException("invalid value for startdate");
			}
			
			try{
				if(StringUtils.isNotBlank(endDate)){
					sdf.parse(endDate);
				}
			}catch (ParseException e) {
				throw new IllegalArgumentException("invalid value for enddate");
			}
			// Markers are dropped only when both dates are present. With just one date given, any
			// markers still take part in paging.
			if(StringUtils.isNotBlank(startDate) && StringUtils.isNotBlank(endDate)){
				//Date filters take precedence over the markers
				startMarker=null;
				marker=null;
			}
			
			// Only a source of "portal" is checked against the enum. Any other value passes
			// unchecked and is sent to the DAO as given.
			try{
				if (StringUtils.isNotBlank(source)){
					if (source.equalsIgnoreCase("portal")) {
                        Event.Source.valueOf(source.toUpperCase()).toString();	// Just for Validation
                    } 
				}
			}catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("invalid value for source");
			}
			
			try {
				if (StringUtils.isNotBlank(severity))
					Event.Severity.valueOf(severity.toUpperCase());
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("invalid value for severity");
			}
			
			try {
				if (StringUtils.isNotBlank(category))
					Event.Category.valueOf(category.toUpperCase());
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("invalid value for category");
			}
			
			// Scope is validated here, but nothing in the show methods uses it.
			try {
				if (StringUtils.isNotBlank(scope))
					Event.Scope.valueOf(scope.toUpperCase());
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("invalid value for scope");
			}
			
			// Each marker must name an existing event, looked up the same way as in
			// locateEventByParam. An unknown marker is rejected before any listing query runs.
			if(StringUtils.isNotBlank(startMarker)){
				Event event = eventDAO.findByParam(startMarker);
				if(event == null){
					throw new IllegalArgumentException("invalid value for startMarker");
				}
			}
			
			if(StringUtils.isNotBlank(marker)){
				Event event = eventDAO.findByParam(marker);
				if(event == null){
					throw new IllegalArgumentException("invalid value for marker");
				}
			}
			
			EventWrapper eventWrapper = null;
			
			if(fetchEventLevel.equals(FetchEventLevel.UNDERTENANTANDITSUSERS)){
				eventWrapper = eventDAO.listEventsForTenantAndItsUsers(tenant, startMarker, marker, startDate, endDate, source, severity, category, scope, q, pageSize);
			}else if(fetchEventLevel.equals(FetchEventLevel.UNDERALLTENANTANDUSERS)){
				eventWrapper = eventDAO.listAllEvents(startMarker, marker, startDate, endDate, source, severity, category, scope, q, pageSize);
			}else if(fetchEventLevel.equals(FetchEventLevel.UNDERUSER)){
				// Under UNDERUSER the given user's tenant must equal the given tenant,
				// otherwise the call is rejected.
				if (!user.getTenant().equals(tenant)) {
					throw new IllegalArgumentException(
							"Given user dosen't belong to the given tenant");
				}
				eventWrapper = eventDAO.listEventsForUser(user, startMarker, marker, startDate, endDate, source, severity, category, scope, q, pageSize);
			}else if(fetchEventLevel.equals(FetchEventLevel.MYEVENTS)){
				// Roles are tried in order, and the first match wins. A caller holding
				// ROLE_ACCOUNT_CRUD gets all tenants even if they are also an account admin. The
				// public methods called here re-enter listEvents, so validation and marker lookups
				// run a second time.
				User currentUser = actorService.getActor();
				if(userService.hasAuthority(currentUser, "ROLE_ACCOUNT_CRUD")) {
					eventWrapper = listEventsForAllTenants(startMarker, marker, startDate, endDate, source, severity, category, scope, q, pageSize);
				} else if(userService.hasAuthority(currentUser, "ROLE_ACCOUNT_ADMIN")) {
					eventWrapper = listEventsForTenantAndItsUsers(currentUser.getTenant(), startMarker, marker, startDate, endDate, source, severity, category, scope, q, pageSize);
				} else if(userService.hasAuthority(currentUser, "ROLE_ACCOUNT_BILLING_ADMIN") ){
					// A billing admin goes straight to the DAO with both the tenant and the
					// caller, because no public list method covers this combination.
					eventWrapper = eventDAO.listEventsForTenantAndUser(currentUser.getTenant(), currentUser, startMarker, marker, startDate, endDate, source, severity, category,scope,q,pageSize);
				} else {
					eventWrapper = listEventsForUser(currentUser.getTenant(), currentUser, startMarker, marker, startDate, endDate, source, severity, category, scope, q, pageSize);
				}
			}
			return eventWrapper;
		}

		/**
		 * Counts events using the same profile and role branching as showEvents, including the
		 * same yyyy-MM-dd date check. The result starts at zero and is overwritten or added to
		 * along the chosen branch.
		 */
		@Transactional(readOnly = true)
		public Long getEventsCount(User user, String date) {
			Long alertsCount = 0L;
			logger.debug("###### In findEventsCount");
			Profile userProfile = user.getProfile();
			Tenant tenant = user.getTenant();
			String userTimeZone = user.getTimeZone();

			if (StringUtils.isNotBlank(date)) {
			    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			    try {
			        sdf.parse(date);
			    } catch (ParseException e) {
			        throw new IllegalArgumentException("invalid value or format for date",e);
			    }
			}
			
			// An operations profile counts every tenant and user event and returns before the role
			// checks.
			if( userProfile.isOperationsProfile()){
				if(StringUtils.isNotBlank(date))
					alertsCount = eventDAO.getCountOfAllTenantAndUserLevelEventsForGivenDate(userTimeZone, date);
				else
					alertsCount = eventDAO.getCountOfAllTenantAndUserLevelEvents();
				return alertsCount;
			}
			//IF ancestor is Account Admin OR Account Bill Admin
			if ( userService.hasAnyAuthority(user, new String[]{"ROLE_ACCOUNT_ADMIN", "ROLE_ACCOUNT_BILLING_ADMIN"})) {
				//Fetch all the system level alerts
				if(StringUtils.isBlank(date))
					alertsCount = eventDAO.getCountOfAllEventsUnderTenant(tenant);
				// IF ancestor is Account Admin
				if(userService.hasAuthority(user,  "ROLE_ACCOUNT_ADMIN")){
					//Fetch all events of system level and for all the users under tenant
					if(StringUtils.isNotBlank(date))
						alertsCount = eventDAO.getCountOfAllEventsForGivenDateUnderTenantAndItsUsers(userTimeZone,date,tenant);
					else{
						// Unlike showEvents, this user list is not driven by the caller's paging
						// values.
						List<User> usersUnderTenant = userService.list(0,0, null, null, false, null, tenant.getId().toString(),null);
						if(usersUnderTenant != null && usersUnderTenant.size()  > 0){
							// Each listed user's count is added to the tenant count set above.
							for(User u : usersUnderTenant)
								alertsCount += eventDAO.getCountOfAllEventsUnderUser(u);
						}
					}
				}
				else{
					//IF Ancestor is not Account Admin. So its Bill Admin, which needs only his events
					if(StringUtils.isNotBlank(date))
						alertsCount = eventDAO.getCountOfAllEventsForGivenDateUnderTenantAndUser(userTimeZone,date,tenant,user);
					else
						alertsCount = eventDAO.getCountOfAllEventsUnderUser(user);
				}
			} else {
				//NO Special Ancestor, So its a User who needs only his events
				if(StringUtils.isNotBlank(date))
					alertsCount = eventDAO.getCountOfAllEventsForGivenDateUnderUser(userTimeZone,date,user);
				else
					alertsCount = eventDAO.getCountOfAllEventsUnderUser(user);
			}
			// For an account admin with no date, the returned count is the tenant count plus each
			// listed user's count.
			logger.debug("###### Out findEventsCount");
			return alertsCount;
		}
}
