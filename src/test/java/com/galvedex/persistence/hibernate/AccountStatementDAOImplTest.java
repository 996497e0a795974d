/*
 * Saves four statements of a fresh tenant, one for each month from January to April, each with one
 * subscription invoice debit of 50 and a chosen amount still due, plus a February statement of
 * tenant 1 with 40 due. It then checks which statements the two DAO listings return and in what
 * order. The setup flushes so the DAO queries see the rows, and the class-level transaction rolls
 * everything back after each test.
 */
package com.galvedex.persistence.hibernate;

import static org.junit.Assert.assertEquals;

import com.galvedex.model.AccountType;
import com.galvedex.model.Invoice;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.model.billing.SalesLedgerDebitRecord;
import com.galvedex.persistence.billing.AccountStatementDAO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;

/**
 * The statements SuspendAccountJob and the billing services page through: those with invoices
 * still due, and the state, settled and paging filters of the statement listing.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
@Transactional
public class AccountStatementDAOImplTest {

    @Autowired
    private AccountStatementDAO accountStatementDAO;

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * The tenant every query filters on; tenant 1's statement must never appear in its results.
     */
    private Tenant tenant;

    private AccountStatement january;

    private AccountStatement february;

    private AccountStatement march;

    private AccountStatement april;

    @Before
    public void saveStatements() {
        Session session = sessionFactory.getCurrentSession();
        // a tenant of its own, since other tests may leave statements of the system tenant
        tenant = new Tenant();
        tenant.setName("as-tenant");
        // Account type 2 is loaded, not created, so it has to exist in the seeded data.
        tenant.setAccountType((AccountType) session.get(AccountType.class, 2L));
        session.save(tenant);
        Tenant other = (Tenant) session.get(Tenant.class, 1L);

        january = statement(tenant, Calendar.JANUARY, AccountStatement.State.POSTED, "50");
        february = statement(tenant, Calendar.FEBRUARY, AccountStatement.State.POSTED, "0");
        // February has nothing due and is settled, so it drops out of the due listing and out of
        // the last listing checked below.
        february.setSettled(true);
        march = statement(tenant, Calendar.MARCH, AccountStatement.State.POSTED, "20");
        april = statement(tenant, Calendar.APRIL, AccountStatement.State.PROVISIONAL, "30");
        statement(other, Calendar.FEBRUARY, AccountStatement.State.POSTED, "40");
        session.flush();
    }

    @Test
    public void statementsWithDueInvoicesComeNewestFirst() {
        // Only invoices with an amount due above zero count: posted March (20) and January (50)
        // come back newest first, while February (0) and tenant 1's statement do not. April
        // appears only under the provisional state, which is passed as the enum's string.
        assertEquals(ids(march, january), ids(accountStatementDAO.findAllAccountStatementHavingDueInvoices(tenant,
                AccountStatement.State.POSTED.toString())));
        assertEquals(ids(april), ids(accountStatementDAO.findAllAccountStatementHavingDueInvoices(tenant,
                AccountStatement.State.PROVISIONAL.toString())));
    }

    @Test
    public void nullFiltersAreLeftOutAndPagesAreOneBased() {
        // With every filter null, all four statements of the tenant come back, newest first.
        assertEquals(ids(april, march, february, january),
                ids(accountStatementDAO.getAccountStatements(tenant, null, null, null, null, null, null)));
        // Posted statements run March, February, January; with 2 and 1 the second of them,
        // February, comes back, which is page 2 of one-row pages counted from 1.
        assertEquals(ids(february),
                ids(accountStatementDAO.getAccountStatements(tenant, AccountStatement.State.POSTED, 2, 1, null, null, null)));
        // the newest posted statement alone, as settleLastPostedAccountStatement asks for it
        assertEquals(ids(march),
                ids(accountStatementDAO.getAccountStatements(tenant, AccountStatement.State.POSTED, 1, null, null, null, null)));
        // February, the settled one, is left out, and the two remaining posted statements are
        // expected oldest first, the reverse of the default order.
        assertEquals(ids(january, march), ids(accountStatementDAO.getAccountStatements(tenant,
                AccountStatement.State.POSTED, null, null, false, null, true)));
    }

    /** A statement of the given month of 2020 with one invoice debit of which amountDue is still due. */
    private AccountStatement statement(Tenant owner, int month, AccountStatement.State state, String amountDue) {
        Session session = sessionFactory.getCurrentSession();
        // Calendar months are zero-based constants. The end is the last second of the month, with
        // the day taken from getActualMaximum so that February of this leap year ends on the 29th.
        Calendar start = new GregorianCalendar(2020, month, 1);
        Calendar end = new GregorianCalendar(2020, month, start.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);
        AccountStatement statement = new AccountStatement(owner, start.getTime(), end.getTime());
        statement.setState(state);
        // The statement is saved before the invoice that points to it.
        accountStatementDAO.save(statement);
        // The invoice number uses the zero-based month, so January's is INV-0.
        Invoice invoice = new Invoice(owner, (User) session.get(User.class, 1L), statement, start.getTime(),
                end.getTime(), Invoice.Type.Subscription, "INV-" + month);
        invoice.setAmount(new BigDecimal("50"));
        invoice.setAmountDue(new BigDecimal(amountDue));
        session.save(invoice);
        // The debit's constructor books it on the statement; nothing else keeps a reference to it.
        new SalesLedgerDebitRecord(statement, invoice, "debit");
        return statement;
    }

    /**
     * Comparing lists of ids checks both which statements came back and their order.
     */
    private static List<Long> ids(AccountStatement... statements) {
        return ids(Arrays.asList(statements));
    }

    private static List<Long> ids(List<AccountStatement> statements) {
        List<Long> ids = new ArrayList<Long>();
        for (AccountStatement statement : statements) {
            ids.add(statement.getId());
        }
        return ids;
    }
}
