/*
 * Builds provisional subscription and renewal invoices and attaches them to an account statement.
 * generateSubscriptionInvoice reads the bundle's one-time and recurring prices, in the tenant's
 * currency, from the current channel revision. It bills them as up to two items, prorating a
 * monthly recurring charge over the rest of the billing period. It then sets the subscription's
 * next renewal date and, for monthly bundles, chains straight into a renewal invoice.
 * generateRenewalInvoices pages through subscriptions due for renewal and calls
 * generateRenewalInvoice repeatedly, each call advancing or clearing the next renewal date.
 * cancelRenewalInvoice removes a future provisional renewal and reverses its amount in the
 * statement's renewal charges.
 */
package com.galvedex.internal.service.impl;

import com.galvedex.internal.service.InvoiceService;
import com.galvedex.internal.service.SubscriptionService;
import com.galvedex.model.ChannelRevision;
import com.galvedex.model.Invoice;
import com.galvedex.model.InvoiceItem;
import com.galvedex.model.ProductBundleRevision;
import com.galvedex.model.RateCardCharge;
import com.galvedex.model.RateCardComponent;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.persistence.billing.AccountStatementDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.ChannelService;
import com.galvedex.service.DateTimeService;
import com.galvedex.service.ProductBundleService;
import com.galvedex.service.SequenceService;
import com.galvedex.service.billing.BillingService;
import com.galvedex.service.exceptions.BillingServiceException;
import com.galvedex.service.external.exception.SequenceException;
import com.galvedex.usage.model.BillingPeriodDates;
import com.galvedex.utils.BillingUtils;
import com.galvedex.utils.DateUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("invoiceService")
public class InvoiceServiceImpl implements InvoiceService {

	@Resource(name = "billingAdminService")
	BillingService billingService;
	@Autowired
	ProductBundleService productBundleService;
	/**
	 * Source of invoice handles for both subscription and renewal invoices.
	 */
	@Autowired
	private SequenceService sequenceService;

	/**
	 * Supplies the invoice handle sequence name and the billing period type that getServiceEndDate
	 * maps to an enum constant.
	 */
	@Autowired
	private Configuration config;

	@Autowired
	private SubscriptionService subscriptionService;
	
	/**
	 * Gives the current date, used as the first invoice's service start and as the cutoff for
	 * cancelling renewals.
	 */
	@Autowired
	private DateTimeService dateTimeService;
	
	/**
	 * Persists the provisional statement after a renewal cancellation.
	 */
	@Autowired
	private AccountStatementDAO accountStatementDAO;
	
	/**
	 * Provides the current channel revision, whose bundle revisions carry the prices billed here.
	 */
	@Autowired
	private ChannelService channelService;

	private final Logger logger = Logger.getLogger(InvoiceServiceImpl.class);

	
	@Override
	@Transactional
	public Invoice generateSubscriptionInvoice(Subscription subscription,
			AccountStatement accountStatement) throws BillingServiceException {
		// Null is returned, with nothing added to the statement, when there is no bundle, no
		// matching charge, or a duplicate is found.
		Invoice invoice = null;
		Tenant tenant = subscription.getTenant();
		if(subscription.getProductBundle() == null){
			//TODO Subscription with only resources --- Handle later	
			return invoice;
		}
		// Service runs from today at midnight to the end of the billing period's last day; that
		// end value is also the key for the duplicate check below.
		Date serviceStartDate = DateUtils.truncate(dateTimeService.getCurrentDate());
		Date serviceEndDate = DateUtils.setMaxTime(accountStatement.getBillingPeriodEndDate());
		// Check if it has already generated subscription invoice for the subscription for the same billing period, avoid the duplicate subscription invoice generation 
		Set<Invoice> subscriptionInvoices =  accountStatement.getSubscriptionInvoices();
		if (CollectionUtils.isNotEmpty(subscriptionInvoices)) {
			boolean subscriptionInvoiceFound = false;
			for (Invoice subscriptionInvoice : subscriptionInvoices) {
				// A repeat is recognised by the same subscription id together with an equal
				// service end date, so a second call in the same period returns null.
				if (subscriptionInvoice.getSubscription().getId().equals(subscription.getId()) && serviceEndDate.equals(subscriptionInvoice.getServiceEndDate())) {
					subscriptionInvoiceFound = true;
					break;
				}
			}
			if (subscriptionInvoiceFound) {
				logger .info("Genenrate subscription got called twice for the same subscription may because of subscription activation event is receiveing twice for subscriptionId:" + subscription.getId());
				return null;
			}
		}
		ChannelRevision channelRevision = channelService.getCurrentChannelRevision(tenant.getSourceChannel(), true);
		// The loop below keeps the last matching charge of each kind; charges priced in another
		// currency than the tenant's are ignored.
		ProductBundleRevision bundleRevision = channelRevision.getProductBundleRevisionsMap().get(subscription.getProductBundle());
		BigDecimal oneTimeCharge = null;
		BigDecimal recurringCharge = null;
		RateCardComponent recurringRateCardComponant = null ;
		for(RateCardCharge rcc:bundleRevision.getRateCardCharges()){
			if(rcc.getRateCardComponent().isRecurring() && rcc.getCurrencyValue().equals(tenant.getCurrency())) {
				recurringCharge = rcc.getPrice();
				recurringRateCardComponant = rcc.getRateCardComponent();
			}
			else if (!rcc.getRateCardComponent().isRecurring()&&rcc.getCurrencyValue().equals(tenant.getCurrency()))
				oneTimeCharge = rcc.getPrice();
		}
		
		// Without either a one-time or a recurring price in the tenant's currency there is nothing
		// to bill.
		if(oneTimeCharge ==null && recurringCharge==null){
			//Exception case 
			logger.debug("Cannot generate subscription invoice because one time charge and recuriing charge both are null");
			return invoice;
		}
		

		BigDecimal invoiceRawAmount = BigDecimal.ZERO;
		// Create new invoice
		invoice = new Invoice();
		invoice.setState(Invoice.InvoiceState.Provisional);
		invoice.setType(Invoice.Type.Subscription);
		invoice.setServiceStartDate(serviceStartDate);
		invoice.setTenant(subscription.getTenant());
		invoice.setAccountStatement(accountStatement);
		invoice.setUser(subscription.getUser());
		invoice.setSubscription(subscription);
		InvoiceItem invoiceItem = null;
		if(oneTimeCharge !=null){
			// A one-time item covers a single day, starting and ending on the service start date,
			// and is named "<bundle> - One-time".
			invoiceItem = new InvoiceItem(invoice,oneTimeCharge,null,InvoiceItem.ChargeType.CHARGE,serviceStartDate,serviceStartDate,null,subscription,null,null,getChargeNameForInvoiceItem(subscription, null));
		}
		if (invoiceItem != null) {
			invoiceRawAmount = invoiceRawAmount.add(invoiceItem.getAmount());
			invoice.getInvoiceItems().add(invoiceItem);
		}

		invoiceItem = null;
		if(recurringCharge!=null){
			// A monthly recurring charge keeps the period end as its end date and is prorated. Any
			// other frequency bills the full price over a period computed by getServiceEndDate.
			if(recurringRateCardComponant.getRateCard().getChargeType().getFrequencyInMonths()==1){
				int numberOfDaysInUse = DateUtils.getDifferenceInDaysInclusive(serviceStartDate, serviceEndDate);
				int totalNumberOfDays = DateUtils.getDifferenceInDaysInclusive(accountStatement.getBillingPeriodStartDate(), serviceEndDate);
				// No proration when the subscription covers the whole period or the day count is
				// not positive.
				if(numberOfDaysInUse > 0 && numberOfDaysInUse!=totalNumberOfDays) {
				// The quotient keeps the scale of the product, so with 2-decimal prices and 21 of
				// 31 days used, 30.00 becomes 630.00 / 31 = 20.32.
				recurringCharge =  recurringCharge.multiply(BigDecimal.valueOf(numberOfDaysInUse)).divide(BigDecimal.valueOf(totalNumberOfDays),RoundingMode.HALF_UP);				
				}
			}
			else  {
				serviceEndDate =  getServiceEndDate(accountStatement, serviceStartDate,
						recurringRateCardComponant);
			}
			invoiceItem = new InvoiceItem(invoice,recurringCharge,null,InvoiceItem.ChargeType.CHARGE,serviceStartDate,serviceEndDate,null,subscription,null,null,getChargeNameForInvoiceItem(subscription, recurringRateCardComponant));
		}
	
		if (invoiceItem != null) {
			invoiceRawAmount = invoiceRawAmount.add(invoiceItem.getAmount());
			invoice.getInvoiceItems().add(invoiceItem);
		}

		// All four totals get the same sum of the items; no tax or discount is applied here.
		invoice.setAmount(invoiceRawAmount);
		invoice.setAmountDue(invoiceRawAmount);
		invoice.setRawAmount(invoiceRawAmount);
		invoice.setSubTotal(invoiceRawAmount);


		invoice.setServiceEndDate(serviceEndDate);
		try {
			// The handle comes from a configured sequence; a SequenceException is rethrown as
			// BillingServiceException.
			invoice.setInvoiceHandle(sequenceService.nextValue(config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_invoiceHandle_sequence)).toString());
		} catch (SequenceException e) {
			throw new BillingServiceException("Exception occured while generating invoice handle for subscription invoice", e);
		}
		
		//add to the account statement
		accountStatement.addInvoice(invoice);
		//TODO: Move the next renewal date logic to the renewal invoice generation.
		
		//reset next renewal date
		if(subscription.getProductBundle().getRateCard().getChargeType().getFrequencyInMonths()>0){
			// This date must be set before the renewal call below, which starts the renewal
			// service period on the day after it.
			subscription.setNextRenewalDate(serviceEndDate);
		}
		//For recuring advanced charges ,genearte rewenal invoice 
		if(subscription.getProductBundle().getRateCard().getChargeType().getFrequencyInMonths()==1) {
			
			// For monthly bundles the next period's renewal is generated at once and always added
			// to the same statement.
			generateRenewalInvoice(subscription,accountStatement,true);
		}
		
		return invoice;
	}

	private void generateRenewalInvoice(Subscription subscription, AccountStatement accountStatement, boolean addToAccountStatement) throws BillingServiceException {

		logger.debug("Entering generateRenewalInvoice(Subscription subscription, AccountStatement accountStatement)");

		Invoice invoice = null;
		Tenant tenant = subscription.getTenant();

		// Renewal invoice's only applicable for subscriptions with a product bundle

		if(subscription.getProductBundle() == null){
			// Returns without touching the next renewal date, unlike the no-recurring-charge case
			// below.
			return;
		}
		ChannelRevision channelRevision = channelService.getCurrentChannelRevision(tenant.getSourceChannel(), true);
		ProductBundleRevision bundleRevision = channelRevision.getProductBundleRevisionsMap().get(subscription.getProductBundle());
		BigDecimal recurringCharge = null;
		RateCardComponent recurringRateCardComponant = null ;
		for(RateCardCharge rcc:bundleRevision.getRateCardCharges()){
			if(rcc.getRateCardComponent().isRecurring() && rcc.getCurrencyValue().equals(tenant.getCurrency())) {
				recurringCharge = rcc.getPrice();
				recurringRateCardComponant = rcc.getRateCardComponent();
			}
		}
		
		// Clearing the next renewal date ends the renewal loop in generateRenewalInvoices for this
		// subscription.
		if(recurringCharge == null) {
			logger.debug("Cannot generate renewal invoice because there are no recuriing charges for the subscription:"+subscription);
			// Need to handle invoice generation if only one time charge is configured during the subscription creation
			// and whenever we need to support changing the bundle we have to handle that the place as well.
			subscription.setNextRenewalDate(null);
			return ;
		}
		
		
		BigDecimal invoiceRawAmount = BigDecimal.ZERO;
		// Renewal service starts at midnight on the day after the current next renewal date.
		Date serviceStartDate = DateUtils.truncate(DateUtils.addOneDay(subscription.getNextRenewalDate()));
		Date serviceEndDate = getServiceEndDate(accountStatement, serviceStartDate,
				recurringRateCardComponant);

		if(accountStatement !=null && accountStatement.getRenewalInvoices().size()>0){
			for(Invoice renewalInvoice: accountStatement.getRenewalInvoices()){
				// An existing provisional renewal invoice for this subscription in the statement
				// blocks a second one. Only the next renewal date advances, which still lets the
				// caller's loop move on.
				if(renewalInvoice.getSubscription()!=null && renewalInvoice.getSubscription().equals(subscription)&& Invoice.InvoiceState.Provisional.toString().equals(renewalInvoice.getState().toString())){
					
					subscription.setNextRenewalDate(serviceEndDate);
					logger.debug("Leaving generateRenewalInvoice(Subscription subscription, AccountStatement accountStatement)");
					return ;
				}
			}
		}
		
		// no provisional renewal invoice exists yet for this subscription
		try {
			// The handle is drawn before any items are built, so a sequence failure leaves no
			// partial invoice.
			invoice = new Invoice(subscription.getUser(),accountStatement,Invoice.Type.Renewal,sequenceService.nextValue(config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_invoiceHandle_sequence)).toString());
		} catch (SequenceException e) {
			throw new BillingServiceException(
					"Exception occured while generating invoice handle for renewal invoice", e);
		}
		invoice.setSubscription(subscription);
		invoice.setServiceStartDate(serviceStartDate);
		invoice.setServiceEndDate(serviceEndDate);
		
		// Create Invoice Items.
		InvoiceItem invoiceItem = null;
		//If Recurring charges exist
		invoiceItem = new InvoiceItem(invoice,recurringCharge,null,InvoiceItem.ChargeType.CHARGE,serviceStartDate,serviceEndDate,null,subscription,null,null,getChargeNameForInvoiceItem(subscription, recurringRateCardComponant));

		if (invoiceItem != null) {
			invoiceRawAmount = invoiceRawAmount.add(invoiceItem.getAmount());
			invoice.getInvoiceItems().add(invoiceItem);
		}

		// Set invoice attributes.
		invoice.setServiceStartDate(serviceStartDate);
		// Dates are set again here with the same values assigned just after construction.
		invoice.setServiceEndDate(serviceEndDate);
		invoice.setAmount(invoiceRawAmount);
		invoice.setAmountDue(invoiceRawAmount);
		invoice.setRawAmount(invoiceRawAmount);
		invoice.setSubTotal(invoiceRawAmount);
		// Add the renewal invoice to the provisional account statement
		if (addToAccountStatement) {
			// When not added, the invoice is built but left unattached, and the renewal date still
			// advances below.
			accountStatement.addInvoice(invoice);
			// The statement keeps a running renewal total; cancelRenewalInvoice subtracts the same
			// raw amount.
			accountStatement.setRenewalCharges(accountStatement.getRenewalCharges().add(invoiceRawAmount));
		}
		// Moving the date to this period's end is what lets the caller's while loop progress
		// toward the statement end.
		subscription.setNextRenewalDate(serviceEndDate);
		logger.debug("Leaving generateRenewalInvoice(Subscription subscription, AccountStatement accountStatement)");
	}
	
	@Override
	@Transactional
	public void cancelRenewalInvoice(Subscription subscription, AccountStatement provisionalAccountStatement) {
		// cancel the generated renewal invoice, don't create the new renewal 
		for(Invoice invoice: provisionalAccountStatement.getInvoices(subscription.getUser())){
			 // Only a provisional renewal for this subscription whose service has not started yet
			 // can be cancelled, and only the first match is removed.
			 if(subscription.equals(invoice.getSubscription())
					 && invoice.getType().equals(Invoice.Type.Renewal) 
					 && Invoice.InvoiceState.Provisional.equals(invoice.getState())
					 && invoice.getServiceStartDate().after(dateTimeService.getCurrentDate()) ){
				 // The invoice is soft-removed with a timestamp rather than deleted from the
				 // statement.
				 invoice.setRemoved(dateTimeService.getCurrentDate());
				 provisionalAccountStatement.setRenewalCharges(provisionalAccountStatement.getRenewalCharges().subtract(invoice.getRawAmount()));
				break;
			 }
		 } 
		// The statement is saved whether or not a matching invoice was found.
		accountStatementDAO.save(provisionalAccountStatement);
	}

	/**
	 * This method builds the charge name for the subscription invoice item
	 * using the bundle name and the rate card component
	 * 
	 * @param subscription
	 *            Subscription
	 * @param rcc
	 *            RateCardComponent, or null for a one-time charge
	 * @return String
	 */
	private String getChargeNameForInvoiceItem(Subscription subscription,
			RateCardComponent rcc) {
		// Charge names take the form "<bundle name> - One-time" for a null component, otherwise
		// "<bundle name> - " plus the charge type's display name.
		StringBuilder chargeDescription = new StringBuilder(subscription
				.getProductBundle().getName());
		chargeDescription.append(" - ");
		if (rcc == null)
			chargeDescription.append("One-time");
		else
			chargeDescription.append(rcc.getRateCard().getChargeType()
					
					.getDisplayName());
		return chargeDescription.toString();
	}

	

	@Override
	@Transactional
	public void generateRenewalInvoices(AccountStatement provisionalAccountStatement) {
		// The statement's own start and end dates select which subscriptions count as due.
		BillingPeriodDates billingPeriodDates = new BillingPeriodDates(provisionalAccountStatement.getBillingPeriodStartDate(), provisionalAccountStatement.getBillingPeriodEndDate());
		Tenant tenant = provisionalAccountStatement.getTenant();
		// Subscriptions are fetched ten at a time, starting from page 1.
		int page = 1;
		int perPage = 10;
		List<Subscription> subscriptions = null;
		do {
			subscriptions = subscriptionService.getSubscriptionsDueForRenewal(tenant, billingPeriodDates, page, perPage);
			for (Subscription subscription : subscriptions) {
				// "next renewal date" is on or before the end of that billing period
				while (subscription.getNextRenewalDate() != null && subscription.getNextRenewalDate().compareTo(provisionalAccountStatement.getBillingPeriodEndDate()) <= 0) {
					boolean addToAccountStatement = true;
					// Renewal dates before the period start produce invoices that advance the
					// schedule but are kept off this statement.
					if (subscription.getNextRenewalDate().compareTo(provisionalAccountStatement.getBillingPeriodStartDate()) < 0) {
						addToAccountStatement = false;
						logger.debug("The renenwal invoice for subscription " + subscription.getId() + " with next renewal date" + subscription.getNextRenewalDate()
								+ " is not due for current provisional account statement " + provisionalAccountStatement.getBillingPeriodStartDate() + ", "
								+ provisionalAccountStatement.getBillingPeriodEndDate() + ", so not adding to the account statement");
					}

					generateRenewalInvoice(subscription, provisionalAccountStatement, addToAccountStatement);
				}
			}
			// Paging stops after a page shorter than perPage, so an exact multiple of ten
			// subscriptions costs one extra empty query.
			page = ++page;
		} while ((subscriptions != null) && (subscriptions.size() == perPage));

	}

	// Get the service end date based on the billing periods
	private Date getServiceEndDate(AccountStatement accountStatement,Date serviceStartDate, RateCardComponent recurringRateCardComponant) {
		Date serviceEndDate = null;
		// The configured value is 1-based: 1 selects the first BillingPeriodType constant. Zero or
		// a value above the constant count throws ArrayIndexOutOfBoundsException.
		BillingUtils.BillingPeriodType billingPeriodType = BillingUtils.BillingPeriodType.values()[config.getIntValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_billingPeriod_type) - 1];
		switch (billingPeriodType) {
		
		case FIXED_DAYS:		
			   // Adds the period's day count times the frequency; a 30-day period with frequency 3
			   // gives start plus 90 days before the trim below.
			   serviceEndDate = org.apache.commons.lang.time.DateUtils.addDays(serviceStartDate,
			   DateUtils.getDifferenceInDaysInclusive(accountStatement.getBillingPeriodStartDate(), accountStatement.getBillingPeriodEndDate())*
			   recurringRateCardComponant.getRateCard().getChargeType().getFrequencyInMonths().intValue());
        break;
        
		case FIXED_DATE:
			// FIXED_DATE and ANNIVERSARY_DATE compute the same value here, adding the frequency in
			// calendar months.
			serviceEndDate = DateUtils.addMonths(serviceStartDate,(recurringRateCardComponant.getRateCard().getChargeType().getFrequencyInMonths().intValue()));
			break;	

		case ANNIVERSARY_DATE:
			serviceEndDate = DateUtils.addMonths(serviceStartDate,recurringRateCardComponant.getRateCard().getChargeType().getFrequencyInMonths().intValue());
			break;

		default:
			break;
		}
		// Ends at the last moment of the day before the computed date, so a start of Mar 1 with
		// one month ends on Mar 31.
		serviceEndDate =  DateUtils.minusOneDay(DateUtils.setMaxTime(serviceEndDate));
		return serviceEndDate;

	}

}
