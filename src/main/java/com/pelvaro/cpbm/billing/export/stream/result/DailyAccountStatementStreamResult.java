package com.pelvaro.cpbm.billing.export.stream.result;

import com.pelvaro.cpbm.billing.export.model.StreamResult;
import com.pelvaro.cpbm.billing.export.transform.model.AccountStatement;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One batch of DailyAccountStatementStream: the statements in export form.
 */
@XmlRootElement(name = "DailyAccountStatements")
@XmlAccessorType(XmlAccessType.FIELD)
public class DailyAccountStatementStreamResult implements StreamResult {

    /**
     * Final with no setter; JAXB fills the list through the field when unmarshalling.
     */
    @XmlElement(name = "AccountStatement")
    private final List<AccountStatement> accountStatements = new ArrayList<AccountStatement>();

    // JAXB needs this no-argument constructor.
    public DailyAccountStatementStreamResult() {

    }

    // Converts each record to its export form, in list order.
    public DailyAccountStatementStreamResult(List<com.galvedex.model.billing.AccountStatement> records) {
        // A null list throws NullPointerException; an empty one gives a root element with no
        // AccountStatement children.
        for (com.galvedex.model.billing.AccountStatement record : records) {
            accountStatements.add(new AccountStatement(record));
        }
    }

}
