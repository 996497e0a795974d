package com.pelvaro.cpbm.billing.export.stream.result;

import com.pelvaro.cpbm.billing.export.model.StreamResult;
import com.pelvaro.cpbm.billing.export.transform.model.PaymentTransaction;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One batch of DailyPaymentFailureStream: the failed payments in export form.
 */
@XmlRootElement(name = "DailyPaymentFailures")
@XmlAccessorType(XmlAccessType.FIELD)
public class DailyPaymentFailureStreamResult implements StreamResult {

    /**
     * Final with no setter; JAXB fills the list through the field when unmarshalling.
     */
    @XmlElement(name = "PaymentTransaction")
    private final List<PaymentTransaction> paymentTransactions = new ArrayList<PaymentTransaction>();

    // JAXB needs this no-argument constructor.
    public DailyPaymentFailureStreamResult() {

    }

    // Converts each record to its export form, in list order.
    public DailyPaymentFailureStreamResult(List<com.galvedex.model.billing.PaymentTransaction> records) {
        // A null list throws NullPointerException; an empty one gives a root element with no
        // PaymentTransaction children.
        for (com.galvedex.model.billing.PaymentTransaction record : records) {
            paymentTransactions.add(new PaymentTransaction(record));
        }
    }

}
