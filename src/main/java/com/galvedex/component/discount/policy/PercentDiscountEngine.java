/*
 * Applies a percentage campaign promotion to an invoice. DiscountHelper finds the promotion for
 * the service period, and only a PERCENTAGE promotion with a positive percent off is used. The
 * percent is rounded to the tenant currency's fraction digits, and the discount is that share of
 * the invoice amount. Outside preview mode it adds a DISCOUNT line item and reduces the invoice
 * totals. Unlike the fixed-amount engine, it records no promotion usage.
 */
package com.galvedex.component.discount.policy;

import com.galvedex.model.CampaignPromotion;
import com.galvedex.model.Invoice;
import com.galvedex.model.InvoiceItem;
import com.galvedex.utils.BillingActivityWriter;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class PercentDiscountEngine extends DiscountEngine {
  PercentDiscountEngine() {
  }

  @Override
  public BigDecimal compute(Invoice invoice, List<InvoiceItem> invoiceItemsToBeProcessed,
      Date serviceStart, Date serviceEnd, boolean previewMode) {

    DiscountHelper discountHelper = new DiscountHelper(invoice, serviceStart, serviceEnd);
    CampaignPromotion promotion = discountHelper.getPromotion();

    BigDecimal discountAmount = BigDecimal.ZERO;
    if (promotion != null && promotion.getDiscountType() == CampaignPromotion.DiscountType.PERCENTAGE) {
      if (promotion.getPercentOff() != null
          && promotion.getPercentOff()
              .compareTo(BigDecimal.ZERO) > 0) {
        BigDecimal percentOff = promotion.getPercentOff();

        int tenantCurrencyPrecision = invoice.getTenant()
            .getCurrency()
            .getCurrency()
            .getDefaultFractionDigits();

        // The percent is rounded, not the discount, and the rounded value also appears in the line
        // item's label. For example, with 2 fraction digits, 12.345 becomes 12.35 under HALF_UP.
        percentOff = percentOff.setScale(tenantCurrencyPrecision,
            BigDecimal.ROUND_HALF_UP);

        InvoiceItem discountItem = null;

        // invoice total
        BigDecimal totalAmount = invoice.getAmount();

        discountAmount = computePromotionPercentDiscount(invoice,
            totalAmount, percentOff, previewMode);
        // Preview mode returns the amount and leaves the invoice's items and totals untouched.
        if (!previewMode) {
          discountItem = new InvoiceItem(invoice, discountAmount, null,
              InvoiceItem.ChargeType.DISCOUNT, serviceStart, serviceEnd, null,
              null, null, null, "Discount @ " + percentOff + "%");

          invoice.getInvoiceItems()
              .add(discountItem);

          invoice.setDiscountAmount(invoice.getDiscountAmount().add(discountAmount));

          invoice.setSubTotal(invoice.getSubTotal().subtract(discountAmount));

          invoice.setAmount(invoice.getAmount().subtract(discountAmount));

          invoice.setAmountDue(invoice.getAmountDue().subtract(discountAmount));
        }
      }
    } else {
      discountAmount = BigDecimal.ZERO;
    }

    return discountAmount;
  }

  /**
   * Returns amount × percent / 100, with the scale taken from the operands: 250.00 × 15.00 =
   * 3750.0000, then / 100 = 37.5000. The billing log line is written only outside preview mode,
   * and a zero amount gives zero before anything is logged.
   */
  private BigDecimal computePromotionPercentDiscount(Invoice invoice, BigDecimal totalQualifiedSpent,
      BigDecimal percentageDiscount, boolean previewMode) {

    if (totalQualifiedSpent.compareTo(BigDecimal.ZERO) == 0) {
      return BigDecimal.ZERO;
    }

    BigDecimal discount = BigDecimal.ZERO;

    if (!previewMode) {
      BillingActivityWriter.writeln("\n Promotion Discounts percentage@ "
          + percentageDiscount + "\n");
    }
    discount = totalQualifiedSpent.multiply(percentageDiscount)
        .divide(BigDecimal.valueOf(100));

    return discount;
  }
}
