package com.galvedex.service.impl.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.galvedex.model.AccountType;
import com.galvedex.model.Tenant;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.model.billing.SalesLedgerRecord;
import com.galvedex.service.TenantService;
import com.galvedex.service.billing.BillingAdminService;
import com.galvedex.service.exceptions.BillingServiceException;

import java.math.BigDecimal;
import java.util.Arrays;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/** Payments an administrator records without the gateway, through the start's billing admin service. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
public class BillingServiceImplTest {

    @Autowired
    private BillingAdminService billingAdminService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private PlatformTransactionManager transactionManager;

    @Autowired
    private SessionFactory sessionFactory;

    @Test
    public void aPaymentForTheSystemTenantWhichHasNoStatementIsRefused() {
        try {
            new TransactionTemplate(transactionManager).execute(status -> billingAdminService.addPaymentOrCredit(
                    tenantService.getSystemTenant(), BigDecimal.TEN, SalesLedgerRecord.Type.RECORD, "cheque", null));
            fail("the system tenant has no statement to pay into");
        } catch (BillingServiceException expected) {
            assertEquals(BillingServiceImpl.INVALID_INPUT_PARAMETER_NULL, expected.getMessage());
        }
    }

    @Test
    public void resettingAStatementDropsTheTaxesItHeld() {
        TransactionTemplate tx = new TransactionTemplate(transactionManager);
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("portal", null,
                Arrays.asList(new SimpleGrantedAuthority("ROLE_ACCOUNT_CRUD"), new SimpleGrantedAuthority("ROLE_FINANCE_CRUD"))));
        try {
            // a customer tenant with no subscriptions whose provisional statement holds 5 of taxes
            final String uuid = tx.execute(status -> {
                Session session = sessionFactory.getCurrentSession();
                Tenant tenant = new Tenant();
                tenant.setName("reset-" + tenant.getUuid());
                tenant.setAccountType((AccountType) session.get(AccountType.class, 2L));
                tenant.setState(Tenant.State.ACTIVE);
                session.save(tenant);
                billingAdminService.initialize(tenant);
                billingAdminService.getOrCreateProvisionalAccountStatement(tenant).setTaxes(new BigDecimal("5"));
                return tenant.getUuid();
            });
            tx.execute(status -> {
                billingAdminService.resetStatement(tenantService.get(uuid));
                return null;
            });
            AccountStatement statement = tx.execute(status -> billingAdminService
                    .getOrCreateProvisionalAccountStatement(tenantService.get(uuid)));
            assertEquals("0", statement.getTaxes().stripTrailingZeros().toPlainString());
        } finally {
            SecurityContextHolder.clearContext();
        }
    }
}
