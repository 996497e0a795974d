package com.galvedex.component.rate.filter;

import com.galvedex.model.Invoice;
import com.galvedex.model.InvoiceItem;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * A discount or tax step run over an invoice's items for its service period.
 */
public interface RateAdjuster {

    /**
     * Returns the amount computed; in preview mode the invoice is expected to be left unchanged.
     */
    BigDecimal compute(Invoice invoice, List<InvoiceItem> invoiceItemsToBeProcessed, Date serviceStart, Date serviceEnd,
            boolean previewMode);
}
