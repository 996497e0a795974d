/*
 * Creates two tenants, each with one statement of final charges in the same month, and commits
 * them in one transaction. It then builds the customer rank report for that month and runs it
 * through the report service. The returned data must list the higher-charged tenant before the
 * lower one. A second transaction in a finally block deletes the statements and then the tenants,
 * so the rows go whether or not the assertion holds.
 */
package com.galvedex.reports;

import static org.junit.Assert.assertTrue;

import com.galvedex.model.AccountType;
import com.galvedex.model.CurrencyValue;
import com.galvedex.model.Tenant;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.portal.Main;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.ReportService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/** The customer rank report reads the statements of the database the context runs on. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
public class CustomerRankReportTest {

    @Autowired
    private ApplicationContext context;

    @Autowired
    private ReportService reportService;

    @Autowired
    private DataSource reportDataSource;

    @Autowired
    private Configuration config;

    @Autowired
    private MessageSource messageSource;

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * Needs an open transaction, as the caller hands in the current session. Account type and
     * currency are loaded by id, and the tenant is saved before the statement that refers to it.
     */
    private Tenant tenant(Session session, String name, String charges) {
        Tenant tenant = new Tenant();
        tenant.setName(name);
        tenant.setAccountType((AccountType) session.get(AccountType.class, 2L));
        tenant.setCurrency((CurrencyValue) session.get(CurrencyValue.class, 1L));
        session.save(tenant);
        // GregorianCalendar counts months from zero, so month index 1 here is the month numbered 2
        // that the report's parameters ask for. The statement spans its first to its 28th day.
        AccountStatement statement = new AccountStatement(tenant, new GregorianCalendar(1999, 1, 1).getTime(),
                new GregorianCalendar(1999, 1, 28).getTime());
        statement.setFinalCharges(new BigDecimal(charges));
        session.save(statement);
        return tenant;
    }

    @Test
    public void ranksTheTenantsOfTheMonthByTheirCharges() throws Exception {
        Main.initialize(context); // the portal's messages, which the report's titles read
        final TransactionTemplate tx = new TransactionTemplate(transactionManager);
        // The template commits on return, so both tenants and their statements are in the database
        // before the report queries it through the data source.
        final Tenant[] tenants = tx.execute(status -> new Tenant[] {
                tenant(sessionFactory.getCurrentSession(), "small", "10"),
                tenant(sessionFactory.getCurrentSession(), "big", "70") });
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("month", 2);
            params.put("year", 1999);
            String data = reportService.generateFusionReport(
                    new CustomerRankReport(params, reportDataSource, config, Locale.US, messageSource)).getData();

            // The pattern accepts an array of exactly two flat objects, the first containing big
            // and the second small, so charges of 70 and 10 must come out in descending order. The
            // data is passed as the message so that it shows on failure.
            assertTrue(data, data.matches("\\[\\{[^}]*big[^}]*\\},\\{[^}]*small[^}]*\\}\\]"));
        } finally {
            // Statements are deleted before the tenants they point at, and tenants are matched by
            // id.
            tx.execute(status -> {
                Session session = sessionFactory.getCurrentSession();
                session.createQuery("delete from AccountStatement where tenant in (:t)")
                        .setParameterList("t", Arrays.asList(tenants)).executeUpdate();
                session.createQuery("delete from Tenant where id in (:t)")
                        .setParameterList("t", Arrays.asList(tenants[0].getId(), tenants[1].getId())).executeUpdate();
                return null;
            });
        }
    }
}
