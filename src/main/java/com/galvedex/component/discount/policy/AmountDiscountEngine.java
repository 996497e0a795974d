/*
 * Applies a fixed-amount promotion to an invoice. It looks up the active campaign promotion and
 * the tenant's promotion for the service period through DiscountHelper. The discount is the
 * smaller of the invoice amount and the promotion's unused balance. Outside preview mode it adds a
 * DISCOUNT line item, lowers the invoice totals, and reports the amount taken to the inherited
 * promotionService.
 */
package com.galvedex.component.discount.policy;

import com.galvedex.model.CampaignPromotion;
import com.galvedex.model.Invoice;
import com.galvedex.model.InvoiceItem;
import com.galvedex.model.TenantPromotion;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class AmountDiscountEngine extends DiscountEngine {
  AmountDiscountEngine() {
  }

  @Override
  public BigDecimal compute(Invoice invoice, List<InvoiceItem> invoiceItemsToBeProcessed,
      Date serviceStart, Date serviceEnd, boolean previewMode) {
    BigDecimal totalDiscount = BigDecimal.ZERO;

    DiscountHelper discountHelper = new DiscountHelper(invoice, serviceStart, serviceEnd);
    CampaignPromotion promotion = discountHelper.getPromotion();
    TenantPromotion tenantPromotion = discountHelper.getTenantPromotion();

    // Only a FIXED_AMOUNT promotion with a positive unused balance takes part; any other case
    // returns zero and leaves the invoice unchanged.
    if (promotion != null
        && promotion.getDiscountType() == CampaignPromotion.DiscountType.FIXED_AMOUNT
        && tenantPromotion.getUnusedDiscount() != null
        && tenantPromotion.getUnusedDiscount()
            .compareTo(BigDecimal.ZERO) > 0) {
      BigDecimal maxAmountOff = tenantPromotion.getUnusedDiscount();

      if (maxAmountOff != null && maxAmountOff.compareTo(BigDecimal.ZERO) > 0) {

        InvoiceItem discountItem = null;

        // invoice total
        BigDecimal totalAmount = invoice.getAmount();

        // the discount cannot exceed the invoice total or the
        // remaining unused discount of the promotion
        totalDiscount = computeMaxDiscountAmount(invoice,
            totalAmount, maxAmountOff, previewMode);

        // In preview mode the discount is computed and returned, but the invoice and the promotion
        // balance are left as they are.
        if (!previewMode) {
          discountItem = new InvoiceItem(invoice, totalDiscount, null,
              InvoiceItem.ChargeType.DISCOUNT, serviceStart, serviceEnd, null,
              null, null, null, "Amount Discount");
          invoice.getInvoiceItems()
              .add(discountItem);

          invoice.setDiscountAmount(invoice.getDiscountAmount().add(totalDiscount));

          invoice.setAmount(invoice.getAmount().subtract(totalDiscount));

          invoice.setAmountDue(invoice.getAmountDue().subtract(totalDiscount));

          invoice.setSubTotal(invoice.getSubTotal().subtract(totalDiscount));

          // Reports the amount taken after the invoice totals have been adjusted, so the recorded
          // figure matches the line item added above.
          promotionService.discountTakenForPromotion(tenantPromotion, totalDiscount);
        }
      }
    } else {
      totalDiscount = BigDecimal.ZERO;
    }

    return totalDiscount;
  }

  /**
   * Caps the discount at the invoice amount: a total of 80 with 100 unused gives 80, and a total
   * of 120 with 100 unused gives 100. A zero total gives zero.
   */
  private BigDecimal computeMaxDiscountAmount(Invoice invoice,
      BigDecimal totatCharges, BigDecimal maxAmountOff, boolean previewMode) {

    if (totatCharges.compareTo(BigDecimal.ZERO) == 0) {
      return BigDecimal.ZERO;
    }

    BigDecimal nonRenewalDiscount = maxAmountOff;
    if (totatCharges.compareTo(maxAmountOff) < 0) {
      nonRenewalDiscount = totatCharges;
    }

    return nonRenewalDiscount;
  }

}
