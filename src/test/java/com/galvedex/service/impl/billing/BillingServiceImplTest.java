package com.galvedex.service.impl.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.galvedex.model.billing.SalesLedgerRecord;
import com.galvedex.service.TenantService;
import com.galvedex.service.billing.BillingAdminService;
import com.galvedex.service.exceptions.BillingServiceException;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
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
}
