/*
 * Runs the channel, product, bundle and promotion services against the shipped data as root, with
 * each test holding one Hibernate session the way a web request would. Before each test a session
 * is opened with manual flushing and bound to the session factory, so the services and every
 * transaction run through inTransaction share it; the USD currency is read at that point. After
 * each test the authentication is cleared and the session is unbound and closed. Names and codes
 * carry a per-instance suffix so that repeated runs do not collide with rows left by earlier ones.
 */
package com.galvedex.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvedex.component.rate.filter.RateAdjuster;
import com.galvedex.model.AccountType;
import com.galvedex.model.CampaignPromotion;
import com.galvedex.model.Channel;
import com.galvedex.model.ChannelHandle;
import com.galvedex.model.ChannelRevision;
import com.galvedex.model.CurrencyValue;
import com.galvedex.model.Entitlement;
import com.galvedex.model.Invoice;
import com.galvedex.model.InvoiceItem;
import com.galvedex.model.Product;
import com.galvedex.model.ProductBundle;
import com.galvedex.model.ProductBundleRevision;
import com.galvedex.model.ProductCharge;
import com.galvedex.model.PromotionToken;
import com.galvedex.model.ProvisioningConstraint;
import com.galvedex.model.RateCardCharge;
import com.galvedex.model.Service;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceUsageType;
import com.galvedex.model.ServiceUsageTypeUom;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantExtraInformation;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.ChannelService;
import com.galvedex.service.CurrencyValueService;
import com.galvedex.service.ProductBundleService;
import com.galvedex.service.ProductService;
import com.galvedex.service.PromotionService;
import com.galvedex.service.exceptions.ChannelEditFailedException;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.codehaus.jettison.json.JSONArray;
import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.orm.hibernate3.SessionFactoryUtils;
import org.springframework.orm.hibernate3.SessionHolder;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The catalog jobs as root runs them on the shipped rows, each in one Hibernate session as a
 * request holds it: a channel's life, products and a bundle priced across the price book
 * revisions of two channels, and a campaign down to the discounts of a tenant's invoice.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
public class CatalogJobsTest {

    /**
     * Milliseconds in a day, 86,400,000, used to shift dates by whole days.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private PlatformTransactionManager transactionManager;

    @Autowired
    private ChannelService channelService;

    @Autowired
    private ProductService productService;

    @Autowired
    private ProductBundleService productBundleService;

    @Autowired
    private PromotionService promotionService;

    @Autowired
    private Configuration config;

    @Autowired
    private CurrencyValueService currencyValueService;

    @Autowired
    @Qualifier("amountDiscountEngine")
    private RateAdjuster amountDiscountEngine;

    @Autowired
    @Qualifier("percentDiscountEngine")
    private RateAdjuster percentDiscountEngine;

    @Autowired
    @Qualifier("nonPromotionalDiscountEngine")
    private RateAdjuster nonPromotionalDiscountEngine;

    /**
     * Taken when the test instance is made. JUnit 4 makes one instance per test method, so each
     * test gets its own suffix of at most nine digits.
     */
    private final String suffix = Long.toString(System.nanoTime() % 1000000000L);

    private Session session;

    private CurrencyValue usd;

    @Before
    public void rootInOneSession() {
        // With no session bound yet, allowCreate true opens a new one. Manual flush mode keeps
        // changes from being written until an explicit flush, or until a transaction that the
        // manager runs on this session commits.
        session = SessionFactoryUtils.getSession(sessionFactory, true);
        session.setFlushMode(FlushMode.MANUAL);
        // Binding it under the session factory makes getCurrentSession, the services and the
        // transaction manager all use this one session.
        TransactionSynchronizationManager.bindResource(sessionFactory, new SessionHolder(session));
        // A root token with no credentials and no authorities, so the services see root as the
        // current user.
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken("root", null, Collections.emptyList()));
        usd = currencyValueService.locateBYCurrencyCode("USD");
    }

    @After
    public void closeSession() {
        SecurityContextHolder.clearContext();
        // Unbinding before closing leaves no bound holder pointing at a closed session when the
        // next test's @Before runs.
        TransactionSynchronizationManager.unbindResource(sessionFactory);
        SessionFactoryUtils.closeSession(session);
    }

    /**
     * A new template for each call. Its transaction runs on the bound session, so objects saved in
     * it stay attached to the shared session after the commit.
     */
    private <T> T inTransaction(TransactionCallback<T> work) {
        return new TransactionTemplate(transactionManager).execute(work);
    }

    /**
     * Name and code both carry the suffix, and the channel is created with USD as its only
     * currency.
     */
    private Channel newChannel(String name) {
        Channel channel = new Channel();
        channel.setName(name + suffix);
        channel.setCode(name + suffix);
        return channelService.createChannel(channel, Arrays.asList(usd));
    }

    /**
     * Passes only when the update throws ChannelEditFailedException with exactly this message. The
     * AssertionError from fail is not that type, so an accepted edit fails the test.
     */
    private void assertEditRefused(Channel channel, String message) {
        try {
            channelService.updateChannel(channel);
            fail("edited");
        } catch (ChannelEditFailedException e) {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * Reuses an EUR row if one exists. Otherwise it saves one with a conversion factor of one in
     * its own transaction, so repeated calls within a run return the same row.
     */
    private CurrencyValue eur() {
        CurrencyValue eur = currencyValueService.locateBYCurrencyCode("EUR");
        if (eur == null) {
            eur = inTransaction(status -> {
                CurrencyValue value = new CurrencyValue();
                value.setCurrencyCode("EUR");
                value.setCurrencyName("Euro");
                value.setConversionFactor(BigDecimal.ONE);
                value.setActive(true);
                session.save(value);
                return value;
            });
        }
        return eur;
    }

    @Test
    public void aChannelIsCreatedGivenACurrencyReadBackEditedSyncedHandledAndDeleted() {
        CurrencyValue eur = eur();
        Channel channel = newChannel("ch");
        // A freshly created channel's planned revision has no start date yet.
        assertNull(channelService.getFutureRevision(channel).getStartDate());
        channelService.addCurrencyToChannel(channel, eur);
        // Currencies come back in the order they were added, USD first.
        assertEquals(Arrays.asList(usd, eur), channelService.listCurrencies(channel.getUuid()));
        assertEquals(channel.getId(), channelService.getChannel(channel.getUuid()).getId());

        // A blank name counts as missing.
        channel.setName(" ");
        assertEditRefused(channel, "Channel name or code can not be null");
        // Each refused edit is followed by reading the channel back by uuid before the next
        // change.
        channel = channelService.getChannel(channel.getUuid());
        // The code default is one the shipped rows already use, so the uniqueness check refuses
        // it.
        channel.setCode("default");
        assertEditRefused(channel, "Channel code should be unique");
        channel = channelService.getChannel(channel.getUuid());
        channel.setDescription("edited");
        channelService.updateChannel(channel);
        // After a sync, the catalog revision that the channel's planned revision refers to must
        // equal what getCurrentRevision returns for null.
        channelService.syncChannel(channel);
        assertEquals(channelService.getCurrentRevision(null), channelService.getChannelReferenceCatalogRevision(
                channel, channelService.getFutureRevision(channel)).getReferenceCatalogRevision());
        ChannelHandle handle = new ChannelHandle();
        handle.setServiceInstanceId("si" + suffix);
        channelService.addChannelHandle(channel, handle);
        // Clearing the session makes the handle lookup read from the database rather than return
        // objects already cached in the session.
        session.clear();
        assertEquals(channel.getId(), channelService.getChannelHandleByServiceInstanceUuid(channel.getUuid(),
                "si" + suffix).getChannel().getId());

        // Removal takes the id as a string and returns true. Afterwards the uuid no longer
        // resolves to a channel.
        assertTrue(channelService.removeChannelById(channel.getId().toString()));
        assertNull(channelService.getChannel(channel.getUuid()));
    }

    /**
     * Creates a product with one charge of 0.10 per given currency and one mediation rule that
     * combines the given usage type. The JSONArray parse is why the helper declares Exception.
     */
    private Product product(String name, ServiceInstance instance, ServiceUsageType usageType,
            CurrencyValue... currencies) throws Exception {
        Product product = new Product();
        product.setName(name + suffix);
        product.setCode(name + suffix);
        product.setUom("Hours");
        List<ProductCharge> charges = new ArrayList<ProductCharge>();
        for (CurrencyValue currency : currencies) {
            charges.add(new ProductCharge(null, currency, null, new BigDecimal("0.10"), null, null, null));
        }
        return productService.createProduct(product, instance.getUuid(), "1", charges, false, BigDecimal.ONE,
                new JSONArray("[{\"usageTypeId\": \"" + usageType.getId() + "\", \"operator\": \"combine\"}]"));
    }

    @Test
    public void productsAndABundleArePublishedToBothChannelsAndRepricedInThePlannedRevision() throws Exception {
        // Declared outside the lambda so that the id assigned when it is saved can be read later
        // by the product helper.
        final ServiceUsageType usageType = new ServiceUsageType();
        ServiceInstance instance = inTransaction(status -> {
            Service service = new Service();
            service.setServiceName("cj" + suffix);
            session.save(service);
            ServiceUsageTypeUom uom = new ServiceUsageTypeUom("Hours", service, false);
            session.save(uom);
            usageType.setService(service);
            usageType.setUsageTypeName("RunningVM");
            usageType.setServiceUsageTypeUom(uom);
            session.save(usageType);
            ServiceInstance created = new ServiceInstance();
            session.save(created);
            // The flush writes the instance row first, because the native update that follows
            // targets that row in the database and sets its service column directly.
            session.flush();
            session.createSQLQuery("update service_instances set service_id = ? where id = ?")
                    .setParameter(0, service.getId()).setParameter(1, created.getId()).executeUpdate();
            return created;
        });
        // Drops the cached instance, whose object does not reflect the column set by SQL, so later
        // reads load it fresh.
        session.clear();
        Channel channel = newChannel("pb");
        Channel defaultChannel = channelService.getDefaultServiceProviderChannel();
        Product compute = product("compute", instance, usageType, usd);
        // priced in EUR too, which the default channel does not support
        Product storage = product("storage", instance, usageType, usd, eur());
        // Of storage's two charges, exactly one lies in the default channel's catalog.
        assertEquals(1, session.createQuery("from ProductCharge where product = :p and catalog = :c").setParameter(
                "p", storage).setParameter("c", defaultChannel.getCatalog()).list().size());

        ProductBundle bundle = new ProductBundle();
        bundle.setName("gold" + suffix);
        bundle.setCode("gold" + suffix);
        // The bundle gets one provisioning constraint that includes the template centos, and two
        // USD rate card charges of 5.00 and 20.00 from the two charge lists.
        bundle = productBundleService.createBundle(bundle, "MONTHLY", "sb", instance.getUuid(), Arrays.asList(
                new ProvisioningConstraint("template", ProvisioningConstraint.AssociationType.INCLUDES, "centos",
                        bundle)), Arrays.asList(new RateCardCharge(usd, null, new BigDecimal("5.00"), null, null,
                        null, null)), Arrays.asList(new RateCardCharge(usd, null, new BigDecimal("20.00"), null,
                        null, null, null)));
        Entitlement entitlement = new Entitlement();
        entitlement.setProductBundle(bundle);
        entitlement.setProduct(compute);
        entitlement.setIncludedUnits(10);
        // Entitles the bundle to 10 included units of compute before the update that publishes it.
        productBundleService.createEntitlement(entitlement);
        bundle.setPublish(true);
        bundle = productBundleService.updateProductBundle(bundle, true);
        // the reference price book's planned revision, which holds the bundle, takes effect (dated
        // back, so that no later test finds a reference revision of its own days started after it)
        productService.setReferencePriceBookFutureRevisionDate(new Date(System.currentTimeMillis() - 3 * DAY));

        // Both the new channel and the default one are synced before the bundle is added to them.
        for (Channel each : Arrays.asList(channel, defaultChannel)) {
            channelService.syncChannel(each);
            productBundleService.addBundlesToChannel(each, Arrays.asList(bundle));
        }
        // Both price changes go into the new channel's planned revision only. Below, the bundle's
        // 30.00 is checked to sit beside the 5.00 charge, with 20.00 gone.
        productService.updatePriceForProduct(compute, channel, usd, new BigDecimal("0.25"),
                channelService.getFutureRevision(channel));
        productBundleService.updatePriceForBundle(bundle, channel, usd, new BigDecimal("30.00"),
                channelService.getFutureRevision(channel), true);

        // The planned revision must list storage, and must list compute with its single mediation
        // rule and the new price of 0.25.
        ChannelRevision planned = channelService.getFutureChannelRevision(channel, false);
        assertTrue(planned.getProductRevisionsMap().containsKey(storage));
        assertEquals(1, planned.getProductRevisionsMap().get(compute).getMediationRules().size());
        assertEquals("0.25", planned.getProductRevisionsMap().get(compute).getProductCharges().get(0).getPrice()
                .toPlainString());
        ProductBundleRevision bundleRevision = planned.getProductBundleRevisionsMap().get(bundle);
        assertEquals(10, bundleRevision.getEntitlements().get(0).getIncludedUnits());
        assertEquals("centos", bundleRevision.getProvisioningConstraints().get(0).getValue());
        List<String> prices = new ArrayList<String>();
        // stripTrailingZeros followed by toPlainString turns 30.00 into 30 and 5.00 into 5.
        for (RateCardCharge charge : bundleRevision.getRateCardCharges()) {
            prices.add(charge.getPrice().stripTrailingZeros().toPlainString());
        }
        // This is a string sort, so 30 comes before 5 because the character 3 sorts before 5.
        Collections.sort(prices);
        assertEquals(Arrays.asList("30", "5"), prices);
        // The default channel's planned revision holds the bundle as well.
        assertTrue(channelService.getFutureChannelRevision(defaultChannel, false).getProductBundleRevisionsMap()
                .containsKey(bundle));

        // a logo, stored under the shipped upload path, which the job makes where missing
        File images = new File(config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_settings_images_uploadPath));
        // Removes the whole upload directory first, so the assertion below proves that
        // editProductLogo recreates it.
        FileUtils.deleteDirectory(images);
        storage = productService.editProductLogo(storage, new MockMultipartFile("logo", "logo.png", "image/png",
                new byte[] { 1 }));
        // The stored image path is relative to the upload directory.
        assertTrue(new File(images, storage.getImagePath()).isFile());
    }

    @Test
    public void theReferencePriceBooksPlannedDateIsSetAndTakenAwayAgain() {
        // A planned date two days ahead gives the reference planned revision, looked up with null,
        // a start date. Removing the planned charges date clears that start date again.
        productService.editReferencePriceBookFutureRevisionDate(new Date(System.currentTimeMillis() + 2 * DAY));
        assertTrue(channelService.getFutureRevision(null).getStartDate() != null);

        productService.removePlannedChargesDate();
        assertNull(channelService.getFutureRevision(null).getStartDate());
    }

    @Test
    public void anEditedCampaignsTokenDiscountsATenantsInvoiceWithEachEngine() throws Exception {
        CampaignPromotion campaign = new CampaignPromotion();
        campaign.setCode("cj" + suffix);
        campaign.setPromoCode("cj" + suffix);
        // Started a day back, so the campaign is already running when its token is used.
        campaign.setStartDate(new Date(System.currentTimeMillis() - DAY));
        campaign.setEnabled(true);
        campaign.setDiscountType(CampaignPromotion.DiscountType.FIXED_AMOUNT);
        campaign = promotionService.createCampaignPromotion(campaign, null,
                Collections.singletonMap("USD", new BigDecimal("30")));
        // Editing replaces the USD amount of 30 with 50 and sets the channels from the given id
        // list, which must leave exactly one supported channel.
        campaign = promotionService.editCampaignPromotion(campaign, Arrays.asList("1"),
                Collections.singletonMap("USD", new BigDecimal("50")));
        assertEquals(1, campaign.getSupportedChannels().size());

        // The generated token's code must validate before it is applied to a tenant.
        PromotionToken token = promotionService.generatePromotionalToken(campaign);
        assertTrue(promotionService.validatePromotionalToken(token.getCode()));
        // The tenant is committed with a 5 percent discount in its extra information and the
        // default channel as its source channel.
        final Tenant tenant = inTransaction(status -> {
            Tenant created = new Tenant();
            created.setName("cj" + suffix);
            created.setAccountType((AccountType) session.get(AccountType.class, 2L));
            created.setCurrency(usd);
            created.setSourceChannel(channelService.getDefaultServiceProviderChannel());
            TenantExtraInformation extra = new TenantExtraInformation();
            extra.setDiscountPercent(new BigDecimal("5"));
            created.setTenantExtraInformation(extra);
            session.save(created);
            return created;
        });
        // The tenant's promotion carries the edited amount of 50 as its unused discount, not the
        // 30 the campaign was created with.
        assertEquals("50", promotionService.createTenantPromotion(token.getCode(), tenant).getUnusedDiscount()
                .stripTrailingZeros().toPlainString());

        // Clearing makes the invoice use a tenant loaded fresh from the database, together with
        // its extra information, rather than the object built above.
        session.clear();
        Date start = new Date();
        Date end = new Date(start.getTime() + 30 * DAY);
        Invoice invoice = new Invoice((Tenant) session.get(Tenant.class, tenant.getId()), null, null, start, end,
                Invoice.Type.Subscription, null);
        // Each engine is given this same invoice of 200, an empty item list, the invoice's period
        // and true.
        invoice.setAmount(new BigDecimal("200"));
        List<String> discounts = new ArrayList<String>();
        // Expected results are 50 from the amount engine, matching the fixed-amount promotion, and
        // 0 from the percent engine. The non-promotional engine gives 10, which is the tenant's 5
        // percent of 200.
        for (RateAdjuster engine : Arrays.asList(amountDiscountEngine, percentDiscountEngine,
                nonPromotionalDiscountEngine)) {
            discounts.add(engine.compute(invoice, new ArrayList<InvoiceItem>(), start, end, true)
                    .stripTrailingZeros().toPlainString());
        }
        assertEquals(Arrays.asList("50", "0", "10"), discounts);
    }
}
