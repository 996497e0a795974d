/*
 * Rates a batch of mediated product usage and adds it to the usage tables. write takes each
 * UsageData and each of its ProductUsageData in turn, all in one transaction. For each record it
 * fixes a usage time and day, charges only the units beyond what the subscriptions include, and
 * prices them at the tenant's unit price. It adds the usage and spend to the tenant's and the
 * user's to-date rows, the user's daily row and the tenant's daily row, and saves each row. Unit
 * prices and included units are cached in two maps that live on the bean across calls, and
 * preProcess and postProcess both clear them.
 */
package com.galvedex.service.impl;

import com.galvedex.model.Product;
import com.galvedex.model.ProductCharge;
import com.galvedex.model.ProductRevision;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.persistence.ProductDAO;
import com.galvedex.persistence.TenantDAO;
import com.galvedex.persistence.UserDAO;
import com.galvedex.service.DateTimeService;
import com.galvedex.service.ProductBundleService;
import com.galvedex.service.ProductService;
import com.galvedex.service.TenantService;
import com.galvedex.service.UsageWriter;
import com.galvedex.usage.model.TenantDailyUsage;
import com.galvedex.usage.model.TenantUsage;
import com.galvedex.usage.model.UsageToDate;
import com.galvedex.usage.model.UserDailyUsage;
import com.galvedex.usage.model.UserUsage;
import com.galvedex.usage.persistence.TenantDailyUsageDAO;
import com.galvedex.usage.persistence.TenantUsageDAO;
import com.galvedex.usage.persistence.UserDailyUsageDAO;
import com.galvedex.usage.persistence.UserUsageDAO;
import com.galvedex.utils.DateUtils;
import com.pelvaro.cpbm.platform.model.ProductUsageData;
import com.pelvaro.cpbm.platform.model.UsageData;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Rates mediated product usage and adds it to the usage tables: the user's daily usage of the
 * product and subscription (what the close-out invoices bill), the tenant's and the user's usage
 * and spend to date of the product in the billing period, and the tenant's spend of the day.
 */
@Service("usageWriter")
public class UsageWriterImpl implements UsageWriter {

    private static final Logger logger = Logger.getLogger(UsageWriterImpl.class);

    @Autowired
    private TenantDAO tenantDAO;

    @Autowired
    private UserDAO userDAO;

    @Autowired
    private ProductDAO productDAO;

    @Autowired
    private TenantDailyUsageDAO tenantDailyUsageDAO;

    @Autowired
    private UserDailyUsageDAO userDailyUsageDAO;

    @Autowired
    private TenantUsageDAO tenantUsageDAO;

    @Autowired
    private UserUsageDAO userUsageDAO;

    @Autowired
    private ProductService productService;

    @Autowired
    private ProductBundleService productBundleService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private DateTimeService dateTimeService;

    /** Unit prices looked up in the current run, by tenant, product and usage day. */
    private final Map<String, BigDecimal> unitPrices = new ConcurrentHashMap<String, BigDecimal>();

    /** Included units looked up in the current run, by user, product and billing period. */
    private final Map<String, BigDecimal> includedUnits = new ConcurrentHashMap<String, BigDecimal>();

    /**
     * Starts a run: prices and entitlements are looked up afresh.
     */
    @Override
    public void preProcess() {
        // Emptying both caches at the start of a run makes the run read again any price or
        // entitlement that changed since the last one.
        unitPrices.clear();
        includedUnits.clear();
    }

    /**
     * The usage of a record is dated today, or on the last day of its billing period when
     * mediation charged it to a period that has ended.
     */
    @Override
    @Transactional
    public void write(Map<UsageData, List<ProductUsageData>> productUsageData) {
        // The clock is read once per batch, so every record in it is dated against the same
        // instant.
        Date now = dateTimeService.getCurrentDate();
        for (Map.Entry<UsageData, List<ProductUsageData>> entry : productUsageData.entrySet()) {
            for (ProductUsageData productUsage : entry.getValue()) {
                write(entry.getKey(), productUsage, now);
            }
        }
    }

    /**
     * Ends a run and drops what it looked up.
     */
    @Override
    public void postProcess() {
        // Clearing again at the end releases the cached entries between runs.
        unitPrices.clear();
        includedUnits.clear();
    }

    private void write(UsageData usageData, ProductUsageData productUsage, Date now) {
        Tenant tenant = tenantDAO.find(usageData.getTenantId());
        User user = userDAO.find(usageData.getUserId());
        Product product = productDAO.find(productUsage.getProductId());
        // For example, a batch written after a record's billing period has ended is dated at that
        // period's end instant, so the usage lands in the old period. A period still open at now
        // keeps now, and an end exactly equal to now also keeps now.
        Date usageTime = now.after(productUsage.getBillingEndDate()) ? productUsage.getBillingEndDate() : now;
        Calendar usageDay = Calendar.getInstance();
        // usageDay holds usageTime as returned by DateUtils.truncate, and it selects the to-date
        // and daily rows below.
        usageDay.setTime(DateUtils.truncate(usageTime));

        // Both to-date rows are read before this record is added, so their usage to date covers
        // only earlier records, which the overage calculation needs.
        TenantUsage tenantUsage = getTenantUsage(tenant, productUsage, usageDay);
        UserUsage userUsage = getUserUsage(user, productUsage, usageDay);

        // Only the usage beyond the units the subscriptions include is charged. The entitlement
        // is the tenant's when its handle on the service is shared, so the tenant's usage to date
        // counts against it; otherwise the user's own.
        BigDecimal usage = BigDecimal.valueOf(productUsage.getDailyUsage());
        // With an unlimited entitlement nothing is chargeable, so spend is zero, yet the full
        // usage is still added to every row.
        BigDecimal chargeableUsage = BigDecimal.ZERO;
        if (!productUsage.isHasUnlimitedEntitlement()) {
            BigDecimal included = getIncludedUnits(user, product, productUsage, usageTime);
            boolean shared = tenantService.getLatestTenantHandle(tenant.getUuid(),
                    product.getServiceInstance().getUuid()).isShared();
            BigDecimal usedBefore = shared ? tenantUsage.getUsageToDate() : userUsage.getUsageToDate();
            // Only the part of this record that crosses or lies beyond the included units is
            // charged. With included 100, usedBefore 80 and usage 30, the result is 10 − 0 = 10.
            // With usedBefore 120, it is 50 − 20 = 30. With usedBefore 50, it is 0.
            chargeableUsage = overage(usedBefore.add(usage), included).subtract(overage(usedBefore, included));
        }
        // The price is looked up even when nothing is chargeable, because the daily row also
        // stores it.
        BigDecimal unitPrice = getUnitPrice(tenant, product, usageTime);
        BigDecimal spend = chargeableUsage.multiply(unitPrice);
        logger.debug("Usage " + usageData.getReferenceId() + " of product " + product.getCode() + ": " + usage
                + " chargeable " + chargeableUsage + " at " + unitPrice);

        // The to-date rows receive the full usage but only the spend of the chargeable part.
        addToDate(tenantUsage, usage, spend);
        tenantUsageDAO.save(tenantUsage);
        addToDate(userUsage, usage, spend);
        userUsageDAO.save(userUsage);

        UserDailyUsage userDailyUsage = getUserDailyUsage(tenant, user, productUsage, usageDay);
        userDailyUsage.setDailyUsage(userDailyUsage.getDailyUsage().add(usage));
        userDailyUsage.setBillingPeriodUsage(userDailyUsage.getBillingPeriodUsage().add(usage));
        userDailyUsage.setChargeableUsage(userDailyUsage.getChargeableUsage().add(chargeableUsage));
        // The row keeps only the price of the latest record added to it, while its spend sums what
        // each record was charged.
        userDailyUsage.setUnitPrice(unitPrice);
        userDailyUsage.setDailySpend(userDailyUsage.getDailySpend().add(spend));
        userDailyUsageDAO.save(userDailyUsage);

        TenantDailyUsage tenantDailyUsage = getTenantDailyUsage(tenant, usageDay);
        // The tenant's daily row accumulates spend, not units.
        tenantDailyUsage.setUsageOfDate(tenantDailyUsage.getUsageOfDate().add(spend));
        tenantDailyUsageDAO.save(tenantDailyUsage);
    }

    /**
     * Returns the units beyond included, never negative: overage(130, 100) = 30, and overage(80,
     * 100) = 0.
     */
    private static BigDecimal overage(BigDecimal usage, BigDecimal included) {
        return usage.compareTo(included) > 0 ? usage.subtract(included) : BigDecimal.ZERO;
    }

    private static void addToDate(UsageToDate usageToDate, BigDecimal usage, BigDecimal spend) {
        usageToDate.setUsageToDate(usageToDate.getUsageToDate().add(usage));
        usageToDate.setSpendToDate(usageToDate.getSpendToDate().add(spend));
    }

    /**
     * Fills a new to-date row's product, unit and billing period from the record that first needs
     * it.
     */
    private static void startUsageToDate(UsageToDate usageToDate, ProductUsageData productUsage) {
        usageToDate.setProductId(productUsage.getProductId());
        usageToDate.setUsageUnits(productUsage.getUsageUnit());
        usageToDate.setBillingPeriodStartDate(productUsage.getBillingStartDate());
        usageToDate.setBillingPeriodEndDate(productUsage.getBillingEndDate());
    }

    private TenantUsage getTenantUsage(Tenant tenant, ProductUsageData productUsage, Calendar usageDay) {
        // The first row from the DAO's rows for the usage day whose product matches is reused.
        // When no row matches, a new unsaved row is built, and write saves it after adding to it.
        for (TenantUsage tenantUsage : tenantUsageDAO.findAllMonthToDateBillingUsageByTenant(tenant, usageDay)) {
            if (productUsage.getProductId().equals(tenantUsage.getProductId())) {
                return tenantUsage;
            }
        }
        TenantUsage tenantUsage = new TenantUsage();
        tenantUsage.setTenant(tenant);
        startUsageToDate(tenantUsage, productUsage);
        return tenantUsage;
    }

    private UserUsage getUserUsage(User user, ProductUsageData productUsage, Calendar usageDay) {
        for (UserUsage userUsage : userUsageDAO.findAllMonthToDateBillingUsageByUser(user, usageDay)) {
            if (productUsage.getProductId().equals(userUsage.getProductId())) {
                return userUsage;
            }
        }
        UserUsage userUsage = new UserUsage();
        userUsage.setUser(user);
        startUsageToDate(userUsage, productUsage);
        return userUsage;
    }

    /**
     * The user's row of the day for the product and subscription that no close-out invoice has
     * billed yet, or a new one.
     */
    private UserDailyUsage getUserDailyUsage(Tenant tenant, User user, ProductUsageData productUsage,
            Calendar usageDay) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("user", user);
        params.put("productId", productUsage.getProductId());
        params.put("usageDate", usageDay.getTime());
        // Rows that an account statement has already taken up are skipped, so usage arriving later
        // for that day starts a fresh row instead of changing billed figures.
        String query = "from UserDailyUsage u where u.user = :user and u.productId = :productId"
                + " and u.usageDate = :usageDate and u.updatedInAccountStatement = 0";
        // A null subscription needs "is null", because an equality test against a null parameter
        // matches no row.
        if (productUsage.getSubscriptionId() == null) {
            query += " and u.subscriptionId is null";
        } else {
            query += " and u.subscriptionId = :subscriptionId";
            params.put("subscriptionId", productUsage.getSubscriptionId());
        }
        List<UserDailyUsage> rows = userDailyUsageDAO.findByQuery(query, params, null);
        if (!rows.isEmpty()) {
            return rows.get(0);
        }
        UserDailyUsage userDailyUsage = new UserDailyUsage();
        userDailyUsage.setTenant(tenant);
        userDailyUsage.setUser(user);
        userDailyUsage.setProductId(productUsage.getProductId());
        userDailyUsage.setSubscriptionId(productUsage.getSubscriptionId());
        userDailyUsage.setUsageDate(usageDay.getTime());
        userDailyUsage.setBillingPeriodStartDate(productUsage.getBillingStartDate());
        userDailyUsage.setBillingPeriodEndDate(productUsage.getBillingEndDate());
        return userDailyUsage;
    }

    private TenantDailyUsage getTenantDailyUsage(Tenant tenant, Calendar usageDay) {
        List<TenantDailyUsage> rows = tenantDailyUsageDAO.findAllDailyUsage(tenant, usageDay);
        if (!rows.isEmpty()) {
            return rows.get(0);
        }
        TenantDailyUsage tenantDailyUsage = new TenantDailyUsage();
        tenantDailyUsage.setTenant(tenant);
        tenantDailyUsage.setUsageDate(usageDay.getTime());
        return tenantDailyUsage;
    }

    private BigDecimal getIncludedUnits(User user, Product product, ProductUsageData productUsage, Date usageTime) {
        // The key uses the billing period start rather than the usage day, so a user's entitlement
        // for a product is fetched once per period in a run. An example key is "7:12:" followed by
        // the period start in epoch milliseconds.
        String key = user.getId() + ":" + product.getId() + ":" + productUsage.getBillingStartDate().getTime();
        BigDecimal included = includedUnits.get(key);
        if (included == null) {
            included = BigDecimal.valueOf(productBundleService.getEffectiveEntitlementByProduct(user, product,
                    usageTime));
            includedUnits.put(key, included);
        }
        return included;
    }

    /**
     * The product's charge in the tenant's currency in the tenant's channel at the time; zero when
     * the channel prices it in no such charge.
     */
    private BigDecimal getUnitPrice(Tenant tenant, Product product, Date usageTime) {
        // The key is per tenant, product and usage day, so the first record of a day fixes the
        // revision lookup time for every later record of that day in the run.
        String key = tenant.getId() + ":" + product.getId() + ":" + DateUtils.truncate(usageTime).getTime();
        BigDecimal unitPrice = unitPrices.get(key);
        if (unitPrice == null) {
            unitPrice = BigDecimal.ZERO;
            ProductRevision productRevision = productService.getProductRevision(product, usageTime,
                    tenant.getSourceChannel());
            if (productRevision != null && productRevision.getProductCharges() != null) {
                for (ProductCharge productCharge : productRevision.getProductCharges()) {
                    if (productCharge.getCurrencyValue().equals(tenant.getCurrency())) {
                        // The first charge in the tenant's currency wins.
                        unitPrice = productCharge.getPrice();
                        break;
                    }
                }
            }
            // A zero result is cached too, so a product without a matching charge is not looked up
            // again in the same run.
            unitPrices.put(key, unitPrice);
        }
        return unitPrice;
    }
}
