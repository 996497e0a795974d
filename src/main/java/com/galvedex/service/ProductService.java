package com.galvedex.service;

import com.galvedex.model.Catalog;
import com.galvedex.model.Channel;
import com.galvedex.model.CurrencyValue;
import com.galvedex.model.Product;
import com.galvedex.model.ProductCharge;
import com.galvedex.model.ProductRevision;
import com.galvedex.model.Revision;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceUsageType;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;

/**
 * Products, their charges, mediation rules and revisions.
 */
public interface ProductService {

    List<Product> listProductsByServiceInstance(ServiceInstance serviceInstance, Integer page, Integer perPage);

    Product locateProductById(String ID);

    Product locateProduct(String ID, boolean includeDeleted);

    Product locateProductByCode(String code);

    boolean isCodeUnique(String code);

    List<ProductCharge> getEffectiveProductUtilityCharges(Catalog catalog, CurrencyValue currency, Date date);

    List<Revision> getAllRevisions(Catalog catalog);

    Map<ServiceUsageType, List<Product>> getProductsByUsageType(Revision revision, ServiceInstance serviceInstance);

    ProductRevision getProductRevision(Product product, Date date, Channel channel);

    BigDecimal getConversionFactor(BigDecimal originalConversionFactor, boolean isMonthly);

    Product createProduct(Product product, String serviceInstanceUUID, String categoryID,
            List<ProductCharge> productCharges, boolean ifReplacementProduct, BigDecimal conversionFactor,
            JSONArray mediationRules);

    void updatePriceForProduct(Product product, Channel channel, CurrencyValue currencyValue, BigDecimal price,
            Revision futureRevision, boolean clearCache);
}
