/*
 * Builds, inside a test transaction that Spring rolls back, three reference revisions and a
 * channel revision linked to the middle one. It adds one entitlement, one provisioning constraint
 * and one mediation rule for each reference revision. It then looks up the channel revision at the
 * current time and expects only the rows tagged with the linked revision. A second test checks
 * that the lookup still finds the channel's revision when no link exists.
 */
package com.galvedex.persistence.hibernate;

import static org.junit.Assert.assertEquals;

import com.galvedex.model.Catalog;
import com.galvedex.model.CatalogProductBundle;
import com.galvedex.model.Channel;
import com.galvedex.model.ChannelReferenceCatalogRevision;
import com.galvedex.model.ChannelRevision;
import com.galvedex.model.CurrencyValue;
import com.galvedex.model.Entitlement;
import com.galvedex.model.MediationRule;
import com.galvedex.model.Product;
import com.galvedex.model.ProductBundle;
import com.galvedex.model.ProductBundleRevision;
import com.galvedex.model.ProductCharge;
import com.galvedex.model.ProvisioningConstraint;
import com.galvedex.model.RateCard;
import com.galvedex.model.RateCardCharge;
import com.galvedex.model.RateCardComponent;
import com.galvedex.model.Revision;
import com.galvedex.model.ServiceUsageType;
import com.galvedex.persistence.ChannelDAO;
import com.galvedex.persistence.CurrencyValueDAO;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;

/**
 * A channel's revision takes entitlements, provisioning constraints and mediation rules from the
 * reference price book revision it is linked to: per bundle and product, the row of the latest
 * revision up to that one.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
@Transactional
public class ChannelDAOImplTest {

    /**
     * One day in milliseconds, 86,400,000; every revision start time is an offset from now in
     * these units.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Autowired
    private ChannelDAO channelDAO;

    @Autowired
    private CurrencyValueDAO currencyValueDAO;

    @Test
    public void theLinkedReferenceRevisionPicksTheRows() {
        long now = System.currentTimeMillis();
        // Relies on a channel and a currency with id 1 already present in the test data.
        Channel channel = channelDAO.find(1L);
        Catalog catalog = channel.getCatalog();
        CurrencyValue usd = currencyValueDAO.find(1L);

        // The channel's revision is created last, so its id is above every reference revision;
        // the planned reference revision's rows come back only if that id were used instead.
        Revision[] reference = { revision(null, now - 2 * DAY), revision(null, now - DAY),
                revision(null, now + DAY) };
        // Starts half a day before now, and the lookup at now expects this revision back.
        Revision channelRevision = revision(catalog, now - DAY / 2);
        ChannelReferenceCatalogRevision link = new ChannelReferenceCatalogRevision();
        link.setChannel(channel);
        link.setChannelRevision(channelRevision);
        // Links to reference[1], which started a day ago; reference[0] started two days ago and
        // reference[2] starts a day from now.
        link.setReferenceCatalogRevision(reference[1]);
        channelDAO.saveGenericEntity(link);

        // A bundle whose rate card has one component. The bundle is priced in the channel's
        // revision and listed in its catalog there; the assertions look it up in that revision's
        // bundle map.
        ProductBundle bundle = new ProductBundle();
        bundle.setName("Gold");
        bundle.setCode("gold");
        RateCard rateCard = new RateCard();
        rateCard.setProductBundle(bundle);
        RateCardComponent component = new RateCardComponent();
        component.setRateCard(rateCard);
        rateCard.getRateCardComponents().add(component);
        bundle.setRateCard(rateCard);
        channelDAO.saveGenericEntity(bundle);
        channelDAO.saveGenericEntity(new RateCardCharge(usd, catalog, BigDecimal.TEN, component, null, null,
                channelRevision));
        CatalogProductBundle catalogBundle = new CatalogProductBundle(catalog, bundle, null);
        catalogBundle.setRevision(channelRevision);
        channelDAO.saveGenericEntity(catalogBundle);

        // The product is also given a charge in the channel's revision; the assertions look it up
        // in the revision's product map.
        Product product = new Product();
        product.setName("Compute");
        product.setCode("compute");
        channelDAO.saveGenericEntity(product);
        channelDAO.saveGenericEntity(new ProductCharge(product, usd, catalog, BigDecimal.ONE, null, null,
                channelRevision));
        // The usage type that the mediation rules point to.
        ServiceUsageType usageType = new ServiceUsageType();
        usageType.setUsageTypeName("RunningVM");
        channelDAO.saveGenericEntity(usageType);

        // Each reference revision i gets rows tagged with i: an entitlement of i included units,
        // constraint "template" + i and rule "rule" + i. The tags show which revision each
        // returned row came from.
        for (int i = 0; i < reference.length; i++) {
            Entitlement entitlement = new Entitlement();
            entitlement.setProductBundle(bundle);
            entitlement.setProduct(product);
            entitlement.setIncludedUnits(i);
            entitlement.setRevision(reference[i]);
            channelDAO.saveGenericEntity(entitlement);

            ProvisioningConstraint constraint = new ProvisioningConstraint("template" + i,
                    ProvisioningConstraint.AssociationType.INCLUDES, "centos", bundle);
            constraint.setRevision(reference[i]);
            channelDAO.saveGenericEntity(constraint);

            MediationRule rule = new MediationRule();
            rule.setProduct(product);
            rule.setServiceUsageType(usageType);
            rule.setComments("rule" + i);
            rule.setRevision(reference[i]);
            channelDAO.saveGenericEntity(rule);
        }
        // Sends the pending inserts to the database, inside the still-open transaction, before the
        // lookup reads them.
        channelDAO.flush();

        // Looked up at now. The expected rows are those of reference[1]. The reference[0] rows are
        // left out because reference[1] is the newer revision up to the link. The reference[2]
        // rows are left out because that revision comes after the linked one.
        ChannelRevision channelRev = channelDAO.getChannelRevision(channel, new Date(now));

        assertEquals(channelRevision, channelRev.getRevision());
        ProductBundleRevision bundleRev = channelRev.getProductBundleRevisionsMap().get(bundle);
        // A single entitlement with 1 included unit shows that exactly the reference[1] row came
        // back.
        assertEquals(1, bundleRev.getEntitlements().size());
        assertEquals(1, bundleRev.getEntitlements().get(0).getIncludedUnits());
        assertEquals(1, bundleRev.getProvisioningConstraints().size());
        assertEquals("template1", bundleRev.getProvisioningConstraints().get(0).getComponentName());
        assertEquals(1, channelRev.getProductRevisionsMap().get(product).getMediationRules().size());
        assertEquals("rule1", channelRev.getProductRevisionsMap().get(product).getMediationRules().get(0)
                .getComments());
    }

    @Test
    public void aChannelRevisionWithNoLinkReadsTheCurrentReferenceRevision() {
        long now = System.currentTimeMillis();
        Channel channel = channelDAO.find(1L);
        // No link is saved for this revision, and no rows are added.
        Revision channelRevision = revision(channel.getCatalog(), now - DAY / 2);
        channelDAO.flush();

        // The lookup at now must still return the revision that started half a day earlier.
        assertEquals(channelRevision, channelDAO.getChannelRevision(channel, new Date(now)).getRevision());
    }

    /**
     * Saves a revision of the given catalog starting at the given time and casts the saved entity
     * back, so callers can link it and tag rows with it; the reference revisions pass a null
     * catalog.
     */
    private Revision revision(Catalog catalog, long start) {
        return (Revision) channelDAO.saveGenericEntity(new Revision(catalog, new Date(start), null, null));
    }
}
