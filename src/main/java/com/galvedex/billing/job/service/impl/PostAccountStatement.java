/*
 * Posts a tenant's provisional account statements dated before now, emails each one's invoice when
 * configured, and then opens a fresh provisional statement. For each statement it posts first,
 * then renders the invoice as HTML in the owner's locale or the configured default. If rendering
 * returned HTML and invoice email is enabled, it sends the invoice to the owner plus every user
 * with the Billing Admin profile. A new provisional statement is requested only when at least one
 * statement was posted and the tenant is not TERMINATED.
 */
package com.galvedex.billing.job.service.impl;

import com.galvedex.billing.job.service.BillingProcess;
import com.galvedex.model.Profile;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.DateTimeService;
import com.galvedex.service.ProfileService;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;
import com.galvedex.service.billing.BillingAdminService;
import com.galvedex.service.exceptions.JobException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("postAccountStatement")
public class PostAccountStatement implements BillingProcess {

    @Autowired
    private BillingAdminService billingAdminService;

    @Autowired
    private DateTimeService dateTimeService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private UserService userService;

    @Autowired
    ProfileService profileService;

    @Autowired
    private Configuration config;

    @Override
    public void process(String tenantParam) throws JobException {
        Tenant tenant = tenantService.get(tenantParam);
        List<AccountStatement> provisionalAccountStatements = billingAdminService.getProvisionalStatementsBefore(dateTimeService.getCurrentDate(), tenant);
        if (provisionalAccountStatements != null && provisionalAccountStatements.size() > 0) {
            // post each provisional statement from before the current date and mail its invoice
            for (int i = (provisionalAccountStatements.size() - 1); i >= 0; i--) {
                billingAdminService.postAccountStatement(provisionalAccountStatements.get(i));

                // The owner's locale wins, and the configured default is used only when the owner
                // has none.
                String locale = tenant.getOwner().getLocale() != null ? tenant.getOwner().getLocale().toString() : config.getDefaultLocale();
                String accountStatementHtml = billingAdminService.getInvoiceAsHTMLString(provisionalAccountStatements.get(i), tenant.getOwner(), locale);
                boolean generateInvoiceEmail = config.getBooleanValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_generate_InvoiceEmail);

                if (accountStatementHtml != null && generateInvoiceEmail) {
                    List<String> listUser = new ArrayList<String>();
                    // The owner's address goes first and Billing Admin addresses follow without
                    // duplicates, so an owner who is also a Billing Admin is mailed once.
                    listUser.add(tenant.getOwner().getEmail());
                    Profile profile = profileService.findProfileByName("Billing Admin");
                    List<User> userList = userService.getUsersInTenantByProfile(tenant, null, null, profile);
                    for (User user : userList) {
                        if (!listUser.contains(user.getEmail())) {
                            listUser.add(user.getEmail());
                        }
                    }
                    billingAdminService.sendInvoiceEmail(tenant.getOwner(), accountStatementHtml, provisionalAccountStatements.get(i), tenant.getOwner().getLocale(), listUser);
                }
            }
            // open a new provisional statement unless the tenant is terminated
            if (tenant.getState() != Tenant.State.TERMINATED) {
                // Reached only when something was posted; a null or empty list leaves the tenant
                // without a new statement from this job.
                billingAdminService.getOrCreateProvisionalAccountStatement(tenant);
            }
        }

    }

}
