package com.pelvaro.cpbm.billing.export.stream.result;

import com.pelvaro.cpbm.billing.export.model.StreamResult;
import com.pelvaro.cpbm.billing.export.transform.model.SalesLedgerCreditRecord;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One batch of DailyPaymentAndCreditStream: the payment and credit entries in export form.
 */
@XmlRootElement(name = "DailyPaymentsAndCredits")
@XmlAccessorType(XmlAccessType.FIELD)
public class DailyPaymentAndCreditStreamResult implements StreamResult {

    /**
     * Final with no setter; JAXB fills the list through the field when unmarshalling.
     */
    @XmlElement(name = "SalesLedgerCreditRecord")
    private final List<SalesLedgerCreditRecord> salesLedgerCreditRecords = new ArrayList<SalesLedgerCreditRecord>();

    // JAXB needs this no-argument constructor.
    public DailyPaymentAndCreditStreamResult() {

    }

    // Converts each record to its export form, in list order.
    public DailyPaymentAndCreditStreamResult(List<com.galvedex.model.billing.SalesLedgerCreditRecord> records) {
        // A null list throws NullPointerException; an empty one gives a root element with no
        // SalesLedgerCreditRecord children.
        for (com.galvedex.model.billing.SalesLedgerCreditRecord record : records) {
            salesLedgerCreditRecords.add(new SalesLedgerCreditRecord(record));
        }
    }

}
