package com.galvedex.internal.service;

import java.math.BigDecimal;

import com.galvedex.model.Address;
import com.galvedex.model.CreditCard;
import com.galvedex.model.Tenant;
import com.galvedex.model.billing.PaymentTransaction;
import com.pelvaro.cpbm.platform.spi.AccountLifeCycleHandler;

/**
 * Connector to the payment gateway that holds the tenants' cards and moves their money.
 */
public interface PaymentGatewayService {

    /**
     * Places a hold for the amount; a transaction without id means the authorization failed.
     */
    PaymentTransaction authorize(Tenant tenant, BigDecimal amount);

    /**
     * Amounts here are BigDecimal throughout.
     */
    PaymentTransaction captureWithAuthorization(Tenant tenant, BigDecimal amount);

    /**
     * Needs both the transaction id and the amount of the hold.
     */
    void cancelAuthorization(Tenant tenant, String transactionId, BigDecimal amount);

    /**
     * Refers to an earlier payment transaction by its id.
     */
    PaymentTransaction chargeback(Tenant tenant, String paymentTransactionId, BigDecimal amount);

    boolean isAccountExistInPaymentGateway(Tenant tenant);

    CreditCard getCreditCard(Tenant tenant);

    void updateCreditCard(Tenant tenant, CreditCard creditCard);

    void updateBillingAddress(Tenant tenant, Address billingAddress);

    /**
     * The handler type comes from the platform SPI.
     */
    AccountLifeCycleHandler getAccountLifeCycleHandler();
}
