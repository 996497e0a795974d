/*
 * Builds an unsaved account statement for tenant 1, books three invoice debits and one manual
 * credit on it, and checks the totals and running balances the records leave before anything is
 * saved. It then saves only the statement in a committed session and reloads it in a second
 * session, so the four records and three invoices read back must have been written with it. Money
 * is compared with compareTo because BigDecimal equals would also compare scale.
 */
package com.galvedex.model.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.galvedex.model.Invoice;
import com.galvedex.model.Tenant;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Ledger records book themselves on their statement, as BillingAdminServiceImpl and
 * BillingUtilityServiceImpl count on, and the statement keeps them when it is saved.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
public class SalesLedgerRecordTest {

    @Autowired
    private SessionFactory sessionFactory;

    private static BigDecimal money(String value) {
        return new BigDecimal(value);
    }

    /**
     * Creates an invoice of the statement's tenant and owner with the four given amounts and adds
     * it to the statement before returning it, so the debit record built from it refers to an
     * invoice the statement already lists.
     */
    private static Invoice invoice(AccountStatement statement, Invoice.Type type, String raw, String discount,
            String tax, String amount) {
        Invoice invoice = new Invoice(statement.getTenant(), statement.getTenant().getOwner(), statement, null, null,
                type, null);
        invoice.setRawAmount(money(raw));
        invoice.setDiscountAmount(money(discount));
        invoice.setTaxAmount(money(tax));
        invoice.setAmount(money(amount));
        statement.addInvoice(invoice);
        return invoice;
    }

    @Test
    public void recordsBookOnTheirStatementAndAreSavedWithIt() {
        // A session of its own rather than the current one; it is committed and closed so the
        // reload below reads the database and not this session's cached statement.
        Session session = sessionFactory.openSession();
        session.beginTransaction();
        Tenant tenant = (Tenant) session.get(Tenant.class, 1L);
        AccountStatement statement = new AccountStatement(tenant, new Date(), new Date());

        // The records are kept in no variable, so their constructors must book them on the
        // statement, which the ledger size of four checks.
        new SalesLedgerDebitRecord(statement, invoice(statement, Invoice.Type.Subscription, "100", "10", "5", "95"),
                "subscription");
        new SalesLedgerDebitRecord(statement, invoice(statement, Invoice.Type.CloseOut, "20", "0", "2", "22"),
                "usage");
        new SalesLedgerDebitRecord(statement, invoice(statement, Invoice.Type.DebitNote, "7", "1", "1", "7"),
                "debit note");
        SalesLedgerCreditRecord credit = new SalesLedgerCreditRecord(money("30"), statement,
                SalesLedgerRecord.Type.MANUAL, "payment", null);

        // Charges take raw amounts: 100 from the subscription invoice and 20 from the close-out
        // one, while the debit note's raw 7 counts as neither.
        assertEquals(0, money("100").compareTo(statement.getSubscriptionCharges()));
        assertEquals(0, money("20").compareTo(statement.getUtilityCharges()));
        assertEquals("a debit note adds no discount", 0, money("10").compareTo(statement.getDiscounts()));
        assertEquals("a debit note adds no tax", 0, money("7").compareTo(statement.getTaxes()));
        assertEquals(0, money("30").compareTo(statement.getCredits()));
        // Final charges are invoice amounts less credits: 95 + 22 + 7 − 30 = 94.
        assertEquals(0, money("94").compareTo(statement.getFinalCharges()));
        List<SalesLedgerRecord> ledger = statement.getSalesLedgerRecords();
        assertEquals(4, ledger.size());
        assertSame("the newest record is the last entry", credit, ledger.get(3));
        // Balances run negative over what has been booked so far: the second record stands after
        // 95 + 22, giving −117, and the credit after 124 − 30, giving −94.
        assertEquals(0, money("-117").compareTo(ledger.get(1).getBalanceAmount()));
        assertEquals(0, money("-94").compareTo(credit.getBalanceAmount()));

        session.save(statement);
        session.getTransaction().commit();
        session.close();

        session = sessionFactory.openSession();
        AccountStatement saved = (AccountStatement) session.get(AccountStatement.class, statement.getId());
        assertEquals(4, saved.getSalesLedgerRecords().size());
        assertEquals(3, saved.getInvoices().size());
        assertEquals("payment", saved.getSalesLedgerRecords().get(3).getMemo());
        assertEquals(0, money("94").compareTo(saved.getFinalCharges()));
        session.close();
    }
}
