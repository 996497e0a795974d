/*
 * Applies the tenant's standing discount percentage, which is kept in the tenant's extra
 * information and is separate from any campaign promotion. If the percentage is positive, the
 * discount is that share of the invoice amount. Renewal invoices get it only when DiscountHelper
 * allows renewals to be discounted. Outside preview mode it writes the percentage to the billing
 * activity log, adds a DISCOUNT line item and subtracts the amount from the subtotal, amount and
 * amount due.
 */
package com.galvedex.component.discount.policy;

import com.galvedex.model.Invoice;
import com.galvedex.model.InvoiceItem;
import com.galvedex.model.Tenant;
import com.galvedex.utils.BillingActivityWriter;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class NonPromotionalDiscountEngine extends DiscountEngine {
  NonPromotionalDiscountEngine() {
  }

  private final Logger logger = Logger.getLogger(NonPromotionalDiscountEngine.class);
  
  @Override
  public BigDecimal compute(Invoice invoice, List<InvoiceItem> invoiceItemsToBeProcessed,
      Date serviceStart, Date serviceEnd, boolean previewMode) {

    Tenant tenant = invoice.getTenant();

    BigDecimal discountAmount = BigDecimal.ZERO;
    // A missing extra-information record, a missing percentage, or a percentage of zero or less
    // all skip the discount, and the method returns zero.
    if (tenant.getTenantExtraInformation() != null
        && tenant.getTenantExtraInformation()
            .getDiscountPercent() != null
        && tenant.getTenantExtraInformation()
            .getDiscountPercent()
            .compareTo(BigDecimal.ZERO) > 0) {
      BigDecimal percentageDiscount = tenant.getTenantExtraInformation()
          .getDiscountPercent();

      DiscountHelper discountHelper = new DiscountHelper(true);
      InvoiceItem discountItem = null;
      // renewal invoices are only discounted when the helper allows it
      if(invoice.getType().equals(Invoice.Type.Renewal) && !discountHelper.renewalCanBeDiscounted()) {
        // When a renewal is refused, the log entry is the only effect and the returned discount
        // stays zero.
        logger.debug("Renewal Cannot be Discounted for invoice id:"+invoice.getId()+" Service Start Date:"+serviceStart.toString()+" Service End Date:"+serviceEnd);
      } else {
        BigDecimal totalAmount = invoice.getAmount();

        discountAmount = computeNonPromotionPercentDiscount(totalAmount, percentageDiscount);
        // Preview mode returns the computed amount without logging it or changing the invoice.
        if (!previewMode) {
          BillingActivityWriter.writeln("\n non-promotional Discounts percentage@ "
              + percentageDiscount + "\n");
          discountItem = new InvoiceItem(invoice, discountAmount, null,
              InvoiceItem.ChargeType.DISCOUNT, serviceStart, serviceEnd, null,
              null, null, null, "Discount @ " + percentageDiscount
                  + "%");
          invoice.getInvoiceItems()
              .add(discountItem);

          invoice.setDiscountAmount(invoice.getDiscountAmount().add(discountAmount));

          invoice.setSubTotal(invoice.getSubTotal().subtract(discountAmount));

          invoice.setAmount(invoice.getAmount().subtract(discountAmount));

          invoice.setAmountDue(invoice.getAmountDue().subtract(discountAmount));
        }
      }
    }

    return discountAmount;
  }

  /**
   * Computes amount × percent / 100 with no rounding, so the scale follows the inputs: 200.00 at
   * 10 gives 2000.00 / 100 = 20.00. A zero amount gives zero directly.
   */
  private BigDecimal computeNonPromotionPercentDiscount(
      BigDecimal totalQualifiedSpent, BigDecimal percentageDiscount) {

    if (totalQualifiedSpent.compareTo(BigDecimal.ZERO) == 0) {
      return BigDecimal.ZERO;
    }

    return totalQualifiedSpent.multiply(percentageDiscount)
        .divide(BigDecimal.valueOf(100));
  }

}
