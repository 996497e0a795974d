package com.galvedex.standin.payment;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.BundleContext;

import com.galvedex.internal.service.PaymentGatewayService;
import com.galvedex.model.Address;
import com.galvedex.model.CreditCard;
import com.galvedex.model.Tenant;
import com.galvedex.model.billing.PaymentTransaction;
import com.galvedex.persistence.billing.PaymentTransactionDAO;
import com.galvedex.standin.StandInConnector;
import com.galvedex.standin.StandInFactory;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.pelvaro.cpbm.platform.spi.AccountLifeCycleHandler;
import com.pelvaro.cpbm.platform.spi.Connector;
import com.pelvaro.cpbm.platform.spi.UserLifeCycleHandler;

/**
 * Stand-in for an outside payment gateway connector bundle (stubs/bundles/payment). It answers
 * unpaid: every authorization, capture and chargeback is saved as an ERRORED transaction, unless a
 * test's own call to approve(true) makes them COMPLETED. It keeps each tenant's card in memory.
 * The bundle imports this package from the portal's classpath, so a test's static call reaches
 * the class the running bundle uses.
 */
public class PaymentGatewayStandIn extends StandInFactory<PaymentGatewayStandIn.Gateway> {

    public static final String REF = "standInPaymentGateway";

    private static volatile boolean approve;

    private PaymentTransactionDAO paymentTransactionDAO;

    /** A test's hook: whether the gateway completes the payments it is asked for. */
    public static void approve(boolean approved) {
        approve = approved;
    }

    public PaymentGatewayStandIn() {
        super(REF);
    }

    @Override
    public void start(BundleContext context) {
        paymentTransactionDAO = (PaymentTransactionDAO) context.getService(
                context.getServiceReference(PaymentTransactionDAO.class.getName()));
        super.start(context);
    }

    @Override
    public ConnectorType getConnectorType() {
        return ConnectorType.PAYMENT_GATEWAY;
    }

    @Override
    public Gateway initialize(ServiceInstanceConfiguration configuration) {
        return new Gateway(configuration);
    }

    /** The gateway connector of the service instance. */
    public class Gateway extends StandInConnector implements Connector, PaymentGatewayService, AccountLifeCycleHandler {

        private final Map<String, CreditCard> cards = new ConcurrentHashMap<String, CreditCard>();

        Gateway(ServiceInstanceConfiguration configuration) {
            super(configuration);
        }

        @Override
        public UserLifeCycleHandler getUserLifeCycleHandler() {
            return null;
        }

        /**
         * Saves the transaction: COMPLETED with a gateway id when a test approved the payments,
         * else ERRORED without id.
         */
        private PaymentTransaction transaction(Tenant tenant, BigDecimal amount) {
            PaymentTransaction transaction = new PaymentTransaction();
            transaction.setTenant(tenant);
            transaction.setAmount(amount);
            transaction.setState(approve ? PaymentTransaction.State.COMPLETED : PaymentTransaction.State.ERRORED);
            transaction = paymentTransactionDAO.save(transaction);
            if (approve) {
                transaction.setTransactionId(REF + "-" + transaction.getId());
            }
            return transaction;
        }

        @Override
        public PaymentTransaction authorize(Tenant tenant, BigDecimal amount) {
            return transaction(tenant, amount);
        }

        @Override
        public PaymentTransaction captureWithAuthorization(Tenant tenant, BigDecimal amount) {
            return transaction(tenant, amount);
        }

        @Override
        public void cancelAuthorization(Tenant tenant, String transactionId, BigDecimal amount) {
        }

        @Override
        public PaymentTransaction chargeback(Tenant tenant, String paymentTransactionId, BigDecimal amount) {
            return transaction(tenant, amount.negate());
        }

        @Override
        public boolean isAccountExistInPaymentGateway(Tenant tenant) {
            return cards.containsKey(tenant.getUuid());
        }

        @Override
        public CreditCard getCreditCard(Tenant tenant) {
            return cards.get(tenant.getUuid());
        }

        @Override
        public void updateCreditCard(Tenant tenant, CreditCard creditCard) {
            if (!cards.containsKey(tenant.getUuid())) {
                throw new IllegalStateException("No account for tenant " + tenant.getUuid());
            }
            cards.put(tenant.getUuid(), creditCard);
        }

        @Override
        public void updateBillingAddress(Tenant tenant, Address billingAddress) {
            if (!cards.containsKey(tenant.getUuid())) {
                throw new IllegalStateException("No account for tenant " + tenant.getUuid());
            }
            cards.get(tenant.getUuid()).setCreditCardAddress(billingAddress);
        }

        @Override
        public AccountLifeCycleHandler getAccountLifeCycleHandler() {
            return this;
        }

        /** Opens the tenant's account with the card (the portal hands it as JSON fields). */
        @Override
        public void register(Tenant tenant, Map<String, String> cardJson) {
            Map<?, ?> fields = cardJson;
            CreditCard card = new CreditCard();
            card.setCreditCardNumber(String.valueOf(fields.get("creditCardNumber")));
            card.setFirstNameOnCard(String.valueOf(fields.get("firstNameOnCard")));
            card.setLastNameOnCard(String.valueOf(fields.get("lastNameOnCard")));
            card.setNameOnCard(String.valueOf(fields.get("nameOnCard")));
            cards.put(tenant.getUuid(), card);
        }

        @Override
        public Map<String, String> getControls(Tenant tenant) {
            return null;
        }

        @Override
        public void setControls(Tenant tenant, Map<String, String> controls) {
        }
    }
}
