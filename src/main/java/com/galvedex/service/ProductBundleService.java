package com.galvedex.service;

import com.galvedex.model.Catalog;
import com.galvedex.model.Channel;
import com.galvedex.model.CurrencyValue;
import com.galvedex.model.Product;
import com.galvedex.model.ProductBundle;
import com.galvedex.model.ProductBundleRevision;
import com.galvedex.model.ProvisioningConstraint;
import com.galvedex.model.RateCardCharge;
import com.galvedex.model.Revision;
import com.galvedex.model.ServiceResourceType;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Product bundles, their entitlements, constraints and rate card charges.
 */
public interface ProductBundleService {

    ProductBundle locateProductBundleById(String ID);

    List<RateCardCharge> findProductBundleCharge(Catalog catalog, ProductBundle bundle, CurrencyValue currencyValue,
            Date date);

    double getEffectiveEntitlementByProduct(User user, Product product, Date effDate);

    ProductBundleRevision getProductBundleRevision(ProductBundle productBundle, Date date, Channel channel);

    boolean isValidBundleForGivenDiscriminators(List<ProvisioningConstraint> provisioningConstraints,
            Map<String, String> serviceDiscriminatorMap);

    boolean validateBundleBusinessConstraints(ProductBundle productBundle, Tenant tenant, User user,
            ServiceResourceType resourceType);

    ProductBundleRevision getCurrentProductBundleRevisionForTenant(ProductBundle productBundle, Tenant tenant);

    void updatePriceForBundle(ProductBundle productBundle, Channel channel, CurrencyValue currencyValue,
            BigDecimal rateCardCharge, Revision revision, boolean isRecurring, boolean clearCache);
}
