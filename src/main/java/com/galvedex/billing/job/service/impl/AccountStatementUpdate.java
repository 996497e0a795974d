/*
 * Builds each user's close-out invoice for one tenant from their updatable daily usages and posts
 * it. When yesterday's provisional statement was reused, it then also posts the renewal invoices
 * that are due. The statement choice drives everything after it: reusing yesterday's provisional
 * statement sets the invoice window to the whole previous day and enables renewal posting, while
 * any other case gets or creates a provisional statement and moves the window to the whole current
 * day. Each usage becomes one invoice item and is flagged and saved as it is consumed. All of this
 * runs in one transaction, and the first failing user stops the run with a
 * CloseOutInvoiceException naming that user.
 */
package com.galvedex.billing.job.service.impl;

import com.galvedex.billing.job.service.BillingProcess;
import com.galvedex.internal.service.UsageService;
import com.galvedex.model.Invoice;
import com.galvedex.model.InvoiceItem;
import com.galvedex.model.Product;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.persistence.ProductDAO;
import com.galvedex.persistence.SubscriptionDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.DateTimeService;
import com.galvedex.service.ProductService;
import com.galvedex.service.SequenceService;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;
import com.galvedex.service.billing.BillingAdminService;
import com.galvedex.service.exceptions.CloseOutInvoiceException;
import com.galvedex.service.exceptions.JobException;
import com.galvedex.service.exceptions.MaximumBoundException;
import com.galvedex.service.exceptions.MinimumBoundException;
import com.galvedex.service.external.exception.NoSuchSequenceException;
import com.galvedex.usage.model.UserDailyUsage;
import com.galvedex.usage.persistence.UserDailyUsageDAO;
import com.galvedex.utils.DateUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 
 * This job is responsible for generating close out invoices from the updatable daily usages of each user,
 * and it posts provisional renewal invoices whose service start date is on or before the current date.
 * 
 */

@Service("accountStatementUpdate")
public class AccountStatementUpdate implements BillingProcess {

    private Logger logger = Logger.getLogger(AccountStatementUpdate.class);

    @Autowired
    UserService userService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    UsageService usageService;

    @Autowired
    UserDailyUsageDAO userDailyUsageDAO;

    @Autowired
    BillingAdminService billingAdminService;

    @Autowired
    SubscriptionDAO subscriptionDAO;

    @Autowired
    ProductDAO productDAO;

    @Autowired
    ProductService productService;

    @Autowired
    private Configuration config;

    @Autowired
    private SequenceService sequenceService;

    @Autowired
    private DateTimeService dateTimeService;

    /**
     * Creates close out invoices
     *@throws JobException 
     */
    @Override
    @Transactional
    public void process(String tenantParam) throws JobException {
        // Resolves the tenant from the job parameter; every later lookup, statement and invoice is
        // scoped to it.
        Tenant tenant = tenantService.get(tenantParam);
        // Example: a current date of the 10th at 14:30 gives previousDate the 9th at 14:30, and
        // the two lines below widen it to the 9th from 00:00 to the maximum time of that day.
        Date previousDate = DateUtils.minusOneDay(dateTimeService.getCurrentDate());
        Date closeOutInvoiceStartDate = DateUtils.truncate(previousDate);
        Date closeOutInvoiceEndDate = DateUtils.setMaxTime(previousDate);

        // Reads the clock again; this value stamps postedAt on every posted invoice and sets the
        // cut-off for renewal invoices.
        Date currentDate = dateTimeService.getCurrentDate();

        // Renewal invoices are only posted when the provisional statement of the previous day is reused.
        boolean processRenewalInvoice = true;
        // previousDate is currentDate - 1 day; look up the account statement covering that day.
        AccountStatement previousAccountStatement = billingAdminService.getAccountStatement(tenant, previousDate);

        AccountStatement accountStatement = null;
        //If we find an account statement with PROVISIONAL state, we will use it, otherwise we will create a new statement
        if (previousAccountStatement != null && previousAccountStatement.getState() == AccountStatement.State.PROVISIONAL) {
            accountStatement = previousAccountStatement;
        } else {
            // With no reusable provisional statement for yesterday, invoices go on whichever
            // provisional statement the service returns or creates and cover today instead of
            // yesterday, and no renewal invoice is posted.
            accountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(tenant);
            closeOutInvoiceStartDate = DateUtils.truncate(currentDate);
            closeOutInvoiceEndDate = DateUtils.setMaxTime(currentDate);
            processRenewalInvoice = false;
        }

        // Every user of the tenant is visited, including removed ones, which drop out only when
        // they have no updatable usage.
        List<User> users = tenant.getAllUsers();
        for (User user : users) {
            try {
                List<UserDailyUsage> userDailyUsages = usageService.getUpdatableUserDailyUsage(user);
                // A removed user with no usage is skipped, but a user still present with no usage
                // goes on to the active-service check and, if it passes, gets an invoice that is
                // never saved because it has no items.
                if (userDailyUsages.isEmpty() && user.getRemoved() != null) {
                    continue;
                }
                // Users without any active cloud service are skipped even when they have usage, so
                // that usage is not flagged by this run.
                if (!userService.isUserHasAnyActiveCloudService(user)) {
                    continue;
                }
                String invoiceHandle = null;
                try {
                    // Draws the invoice handle from the sequence named in configuration; the three
                    // sequence failures become CloseOutInvoiceException, which the catch at the
                    // end of the user loop wraps again with the user id.
                    invoiceHandle = sequenceService.nextValue(config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_invoiceHandle_sequence))
                            .toString();
                } catch (NoSuchSequenceException e) {
                    logger.error(e);
                    throw new CloseOutInvoiceException("NoSuchSequenceException : " + e.getMessage());
                } catch (MaximumBoundException e) {
                    logger.error(e);
                    throw new CloseOutInvoiceException("MaximumBoundException  Exception : " + e.getMessage());
                } catch (MinimumBoundException e) {
                    logger.error(e);
                    throw new CloseOutInvoiceException("MinimumBoundException  : " + e.getMessage());
                }
                // The window dates come from the statement choice above, so every close-out
                // invoice of one run covers the same day.
                Invoice closeOutInvoice = new Invoice(tenant, user, accountStatement, closeOutInvoiceStartDate, closeOutInvoiceEndDate, Invoice.Type.CloseOut, invoiceHandle);
                List<InvoiceItem> newInvoiceItems = new ArrayList<InvoiceItem>();

                BigDecimal totalInvoiceAmount = BigDecimal.ZERO;
                for (UserDailyUsage userDailyUsage : userDailyUsages) {
                    Subscription subscription = null;
                    // The product is looked up by the usage's product id in string form, and the
                    // subscription stays null for usage without a subscription id.
                    Product product = productService.locateProductById(userDailyUsage.getProductId().toString());

                    if (userDailyUsage.getSubscriptionId() != null) {
                        subscription = subscriptionDAO.find(userDailyUsage.getSubscriptionId());
                    }
                    // Each item spans just the usage's own date, which serves as both its start
                    // and its end.
                    Date usageToDate = userDailyUsage.getUsageDate();
                    BigDecimal productCharge = userDailyUsage.getDailySpend();
                    BigDecimal quantity = userDailyUsage.getDailyUsage();
                    BigDecimal unitPrice = userDailyUsage.getUnitPrice();
                    BigDecimal chargeableUsage = userDailyUsage.getChargeableUsage();

                    // The item amount is the day's recorded spend, not unit price times quantity;
                    // quantity, unit price and chargeable usage are carried as recorded.
                    InvoiceItem invoiceItemToBeAdded = new InvoiceItem(closeOutInvoice, productCharge, quantity, InvoiceItem.ChargeType.CHARGE, usageToDate, usageToDate, product,
                            subscription, unitPrice, chargeableUsage, null);
                    invoiceItemToBeAdded.setUserDailyUsage(userDailyUsage);
                    // Flags the usage with 1 and saves it right away, before the invoice itself is
                    // stored further down.
                    userDailyUsage.setUpdatedInAccountStatement(1);
                    userDailyUsageDAO.save(userDailyUsage);
                    // Example: spends of 2.50 and 1.25 give a total of 3.75.
                    totalInvoiceAmount = totalInvoiceAmount.add(productCharge);
                    newInvoiceItems.add(invoiceItemToBeAdded);
                }

                // Only an invoice with at least one item is stored and posted.
                if (newInvoiceItems.size() > 0) {
                    closeOutInvoice.setInvoiceItems(newInvoiceItems);
                    // Raw amount, subtotal, amount and amount due all get the same summed spend;
                    // nothing is added or taken off here.
                    closeOutInvoice.setRawAmount(totalInvoiceAmount);
                    closeOutInvoice.setSubTotal(totalInvoiceAmount);
                    closeOutInvoice.setAmount(totalInvoiceAmount);
                    closeOutInvoice.setAmountDue(totalInvoiceAmount);
                    closeOutInvoice.setPostedAt(currentDate);
                    //Save the closeOutInvoice as a provisional one.
                    closeOutInvoice = billingAdminService.addProvisionalInvoice(closeOutInvoice, accountStatement);
                    billingAdminService.postInvoice(tenant, closeOutInvoice, accountStatement, closeOutInvoice.getServiceStartDate(), "Posting CloseOut Invoice");
                }
            } catch (Exception e) {
                // Any failure for a user, including the wrapped sequence errors, ends the whole
                // run here, and users later in the list are not processed.
                throw new CloseOutInvoiceException("#### caught Exception While Creating CloseOut Invoice for user id:" + user.getId(), e);
            }
        }
        if (processRenewalInvoice == true) {
            //Post all provisional uptodate renewal invoices
            Set<Invoice> invoices = accountStatement.getRenewalInvoices();
            if (invoices != null && invoices.size() > 0) {
                // Copies the renewal invoices into a new set and loops over that copy, so the
                // postInvoice calls do not run while the statement's own collection is being
                // iterated.
                Set<Invoice> oldInvoices = new HashSet<Invoice>();
                for (Invoice invoice : invoices) {
                    oldInvoices.add(invoice);
                }
                // Check serviceStart date of the invoice, if it is less than or equals current day, we should post the Invoices which are at provision state.
                for (Invoice invoice : oldInvoices) {
                    if (invoice.getState().equals(Invoice.InvoiceState.Provisional)) {
                        // Compares against midnight of the current day. Example: with a current
                        // date of the 10th at 14:30, a start of the 10th at 00:00 equals the
                        // cut-off and is posted, while a start of the 10th at 09:00 is later and
                        // waits.
                        if (invoice.getServiceStartDate().getTime() <= DateUtils.truncate(currentDate).getTime()) {
                            invoice.setPostedAt(currentDate);
                            // Unlike close-out invoices, renewal invoices are posted with
                            // previousDate as the date argument, and only those still Provisional
                            // are touched.
                            billingAdminService.postInvoice(tenant, invoice, accountStatement, previousDate, "Posting Renewal Invoice");
                        }
                    }
                }
            }
        }
    }
}
