package com.galvedex.standin.fraud;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;


import com.galvedex.internal.service.CreditCardFraudControlService;
import com.galvedex.model.CreditCard;
import com.galvedex.model.Tenant;
import com.galvedex.standin.StandInConnector;
import com.galvedex.standin.StandInFactory;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.pelvaro.cpbm.platform.spi.AccountLifeCycleHandler;
import com.pelvaro.cpbm.platform.spi.Connector;
import com.pelvaro.cpbm.platform.spi.UserLifeCycleHandler;

/**
 * Stand-in for an outside credit card fraud check connector bundle (stubs/bundles/fraud). The
 * risk score of a card is the one a test's own call to setRiskScore gave its number, else 0. The
 * bundle imports this package from the portal's classpath, so a test's static call reaches the
 * class the running bundle uses.
 */
public class FraudControlStandIn extends StandInFactory<FraudControlStandIn.FraudControl> {

    public static final String REF = "standInFraudControl";

    private static final Map<String, Float> scores = new ConcurrentHashMap<String, Float>();

    /** A test's hook: the risk score of the card number. */
    public static void setRiskScore(String creditCardNumber, float score) {
        scores.put(creditCardNumber, score);
    }

    public FraudControlStandIn() {
        super(REF);
    }

    @Override
    public ConnectorType getConnectorType() {
        return ConnectorType.CREDITCARD_FRAUD_CONTROL;
    }

    @Override
    public FraudControl initialize(ServiceInstanceConfiguration configuration) {
        return new FraudControl(configuration);
    }

    /** The fraud check connector of the service instance. */
    public static class FraudControl extends StandInConnector implements Connector, CreditCardFraudControlService {


        FraudControl(ServiceInstanceConfiguration configuration) {
            super(configuration);
        }

        @Override
        public AccountLifeCycleHandler getAccountLifeCycleHandler() {
            return null;
        }

        @Override
        public UserLifeCycleHandler getUserLifeCycleHandler() {
            return null;
        }

        @Override
        public float getRiskScore(Tenant tenant, String ipAddress, CreditCard creditCard) {
            Float score = creditCard.getCreditCardNumber() == null ? null : scores.get(creditCard.getCreditCardNumber());
            return score == null ? 0 : score;
        }
    }
}
