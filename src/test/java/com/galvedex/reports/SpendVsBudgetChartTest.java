/*
 * Builds one tenant with three users and two statements in a single transaction, then asks the
 * report service, outside any transaction, for each user's spend-versus-budget chart. It checks
 * each chart's spend limit and its current and previous totals. The earlier statement is posted
 * and ends before today, while the later one spans today. Only the first two users get spends, so
 * the third shows how a user without summaries is charted. Afterwards the tenant is marked removed
 * rather than deleted.
 */
package com.galvedex.reports;

import static org.junit.Assert.assertEquals;

import com.galvedex.model.AccountType;
import com.galvedex.model.Profile;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.model.billing.UserSpendSummary;
import com.galvedex.service.ReportService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/** The spend-versus-budget chart of each of two users of one tenant, read by a caller holding no session. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
public class SpendVsBudgetChartTest {

    @Autowired
    private ReportService reportService;

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * The user's uuid is appended to the name, which keeps user names distinct across runs. The
     * profile is loaded by id.
     */
    private User user(Session session, Tenant tenant, String name, long profile, String budget) {
        User user = new User();
        user.setUserName(name + "-" + user.getUuid());
        user.setTenant(tenant);
        user.setProfile((Profile) session.get(Profile.class, profile));
        user.setSpendBudget(new BigDecimal(budget));
        session.save(user);
        return user;
    }

    /** A statement of the tenant from start to end days from today, with the users' spends in turn. */
    private AccountStatement statement(Session session, Tenant tenant, int start, int end, User[] users, String... spends) {
        Date today = new Date();
        AccountStatement statement = new AccountStatement(tenant, DateUtils.addDays(today, start), DateUtils.addDays(today, end));
        // Loops over the spends, not the users, so a user past the last spend gets no summary in
        // this statement. Each summary is only constructed against the statement, and only the
        // statement is saved here.
        for (int i = 0; i < spends.length; i++) {
            new UserSpendSummary(statement, users[i]).setSpendToMonth(new BigDecimal(spends[i]));
        }
        session.save(statement);
        return statement;
    }

    /**
     * The spend limit is a BigDecimal compared as a float with zero tolerance. The totals go
     * through assertEquals on objects, where the float arguments box to Float, so the chart must
     * hold Float values for them to match.
     */
    private void assertChart(User user, float budget, float current, float previous) {
        Map<String, Object> chart = reportService.getSpendVsBudgetData(user, "user", Locale.US);
        assertEquals(budget, ((BigDecimal) chart.get("spendLimit")).floatValue(), 0);
        assertEquals(current, chart.get("currTotal"));
        assertEquals(previous, chart.get("prevTotal"));
    }

    @Test
    public void eachUsersChartShowsItsOwnCurrentAndPreviousSpend() {
        TransactionTemplate tx = new TransactionTemplate(transactionManager);
        User[] users = tx.execute(status -> {
            Session session = sessionFactory.getCurrentSession();
            Tenant tenant = new Tenant();
            tenant.setName("budgets");
            tenant.setAccountType((AccountType) session.get(AccountType.class, 2L));
            session.save(tenant);
            User[] made = { user(session, tenant, "admin", 5L, "100"), user(session, tenant, "user", 6L, "50"),
                    user(session, tenant, "new", 6L, "10") };
            // This statement spans 20 to 6 days back and is posted, so it is the previous period.
            // The next one runs from 5 days back to 5 ahead and is the current one.
            statement(session, tenant, -20, -6, made, "20", "8").setState(AccountStatement.State.POSTED);
            statement(session, tenant, -5, 5, made, "30", "12");
            return made;
        });
        try {
            // Admin has budget 100, current spend 30 from the open statement and previous spend 20
            // from the posted one. The second user likewise has 12 and 8.
            assertChart(users[0], 100, 30, 20);
            assertChart(users[1], 50, 12, 8);
            // The third user has no summary in either statement, so both totals are expected to be
            // zero.
            assertChart(users[2], 10, 0, 0);
        } finally {
            // Sets the tenant's removed timestamp and leaves its users and statements in place.
            tx.execute(status -> sessionFactory.getCurrentSession().createQuery("update Tenant set removed = :now where id = :id")
                    .setParameter("now", new Date()).setParameter("id", users[0].getTenant().getId()).executeUpdate());
        }
    }
}
