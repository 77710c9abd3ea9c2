package com.calvotro.core.internal.calc

import com.calvotro.core.internal.Lists
import com.calvotro.core.internal.Maps
import java.math.RoundingMode

/**
 * Calculates the monetary values related to a given order.
 *
 * This handles combining totals of the line items and using those subtotals to correctly apply the discounts,
 * and taxes.
 *
 * @constructor
 * @param order The order to calculate monetary values of
 * @param logger A logger that can be provided to capture errors that may have occurred during calculations.
 */
class Calc @JvmOverloads constructor(
    order: Order?,
    logger: Logger? = null
) {
    private val log: Logger
    private val order: Order
    private val validator: Validator

    init {
        // A null order fails at construction rather than at the first calculation.
        if (order == null) {
            throw NullPointerException("order cannot be null")
        }
        // A missing logger is replaced by a no-op one, so log is never null after construction.
        log = logger ?: NoLog()
        this.order = order
        validator = Validator(order, log)
    }

    /**
     * @param line A line item of the current order to check monetary value of.
     * @return The extended price of this line (Quantity * unit price).
     */
    fun getExtendedPrice(line: LineItem?): Price {
        // A null line fails here with a NullPointerException.
        val price = validator.getPrice(line!!)
        val unitQuantity = validator.getUnitQuantity(line)
        val splitPercent = validator.getSplitPercent(line)
        // In order to ensure that split is reflected accurately in the
        // "total" of the line item, we must perform calculations without losing any fractional cents
        // in the middle of the routine.
        return price
            .multiply(unitQuantity)    // now get percentage of that quantity
            .multiply(divideFixedScale(splitPercent, HUNDRED))
            .round()
    }

    /**
     * @param line A line item of the current order to check monetary value of.
     * @return The extended price of this line plus the line modifications.
     */
    fun getPriceWithModifications(line: LineItem): Price {
        return getPrice(line, true, false)
    }

    /**
     * @param line A line item of the current order to check monetary value of.
     * @return The extended price of this line plus the line modifications minus line item discounts.
     */
    fun getPriceWithModificationsAndDiscounts(line: LineItem): Price {
        return getPrice(line, true, true)
    }

    private fun getPrice(line: LineItem, withModifications: Boolean, withDiscounts: Boolean): Price {
        val extendedPrice = getExtendedPrice(line)
        // A negative extended price is returned as is, with no modifications or discounts applied.
        if (extendedPrice.isLessThan(Price.ZERO)) {
            return extendedPrice
        }
        val splitPercent = validator.getSplitPercent(line)
        var price = extendedPrice
        val splitRatio = divideFixedScale(splitPercent, HUNDRED)
        //Add Modifications
        if (withModifications) {
            price = price.add(validator.getModification(line).multiply(splitRatio).round())
        }
        //Subtract Discounts
        if (withDiscounts) {
            // Line amount discounts and modifications are scaled by the split ratio and rounded
            // before they are combined.
            var amountDiscount = validator.getLineAmountDiscount(line).multiply(splitRatio).round()
            amountDiscount = amountDiscount.add(validator.getLinePercentDiscounts(line)
                .map { it: Decimal ->
                    val percentEachLine = divideFixedScale(it, HUNDRED)
                    // Percent discounts are taken from the price after modifications but before
                    // the amount discount, and each is rounded on its own. 10% and 5% on 20.00
                    // give 2.00 + 1.00 = 3.00.
                    price.multiply(percentEachLine).round()
                }
                .fold(Price.ZERO, Price::add))
            //If the discounts exceed the current total, return 0.
            if (amountDiscount.isGreaterThan(price)) {
                return Price.ZERO
            }
            price = price.subtract(amountDiscount)
        }
        return price
    }

    /**
     * @return The Line item sum of all prices of line items including modification
     * and discounts for refunded items. Respects mixed split lines. Rounds per line.
     */
    val lineSubtotalBeforeRefunds: Price
        get() = getLineSubtotal(true)

    /**
     * @return The Line item sum of all prices of line items including modification
     * and discounts, respects mixed split lines. Ignores the discounts that when
     * removed separately from the total amount takes it below zero.
     * Rounds per line item.
     */
    fun getLineSubtotal(): Price {
        return getLineSubtotal(false)
    }

    private fun getLineSubtotal(withRefunds: Boolean): Price {
        val lineItemSubtotal = getLineSubtotal(order.getLineItems(), withRefunds)
        // The combo discount comes off once, after all lines have been summed.
        return lineItemSubtotal.subtract(validator.getComboDiscount())
    }

    /**
     * @param lineItems Line items for the subtotal calculation.
     * @return The lineItems sum of all prices of line items including modification
     * and discounts for refunded items. Respects mixed split lines. Rounds per line.
     */
    fun getLineSubtotalBeforeRefunds(lineItems: Collection<LineItem>?): Price {
        return getLineSubtotal(lineItems, true)
    }

    /**
     * @param lineItems The line items for the subtotal calculation
     * @return The Line item sum of all prices of line items including modification
     * and discounts, respects mixed split lines. Ignores the discounts that when
     * removed separately from the total amount takes it below zero.
     * Rounds per line item.
     */
    fun getLineSubtotal(lineItems: Collection<LineItem>?): Price {
        return getLineSubtotal(lineItems, false)
    }

    private fun getLineSubtotal(
        lineItems: Collection<LineItem>?,
        includeRefundedLineItems: Boolean
    ): Price {
        if (lineItems == null) {
            return Price.ZERO
        }
        var subTotal = Price.ZERO
        for (lineItem in lineItems) {
            // Order fee lines are kept out of every line subtotal and are added to the total
            // separately.
            if (isNotRefundedOrExchanged(lineItem, includeRefundedLineItems) && !lineItem.isOrderFee()) {
                subTotal = subTotal.add(getPriceWithModificationsAndDiscounts(lineItem))
            }
        }
        return subTotal
    }

    /**
     * @param lineItems The line items for the subtotal calculation
     * @return Line item sum of all prices with the line item discounts not applied.
     * Rounds per line item.
     */
    fun getLineSubtotalWithoutDiscounts(lineItems: Collection<LineItem>?): Price {
        return getLineSubtotalWithoutDiscounts(lineItems, false)
    }

    private fun getLineSubtotalWithoutDiscounts(
        lineItems: Collection<LineItem>?,
        includeRefundedLineItems: Boolean
    ): Price {
        if (lineItems == null) {
            return Price.ZERO
        }
        var subTotal = Price.ZERO
        for (lineItem in lineItems) {
            if (isNotRefundedOrExchanged(lineItem, includeRefundedLineItems) && !lineItem.isOrderFee()) {
                subTotal = subTotal.add(getPriceWithModifications(lineItem))
            }
        }
        return subTotal
    }

    private fun getDiscountMultiplier(includeRefundedLineItems: Boolean): Decimal {
        val lineSubtotal = getLineSubtotal(order.getLineItems(), includeRefundedLineItems)
        // A zero or negative subtotal gets the neutral multiplier 1, which also keeps the division
        // below from running with a zero divisor.
        if (lineSubtotal.compareTo(Decimal.ZERO) <= 0) {
            return Decimal.ONE
        }
        // The collection overload of getLineSubtotal does not take off the combo discount, so here
        // it is taken off through the multiplier together with the order amount discount.
        var discountAmount = validator.getOrderAmountDiscount().add(validator.getComboDiscount())
        val lineSubtotalBeforeRefunds = getLineSubtotalBeforeRefunds(order.getLineItems())
        val refundAmount = lineSubtotalBeforeRefunds.subtract(lineSubtotal)
        if (refundAmount.isGreaterThan(Price.ZERO)) {
            // A refund shrinks the amount and combo discounts in proportion to the refunded share
            // of the pre-refund subtotal. With a pre-refund subtotal of 100.00, 60.00 left after
            // refunds and a 10.00 discount, 10.00 - (40.00 / 100.00) × 10.00 = 6.00 is kept.
            discountAmount = discountAmount.subtract(
                refundAmount.divide(lineSubtotalBeforeRefunds)
                    .multiply(discountAmount)
            )
        }
        var discounts = discountAmount
        discounts = discounts.add(validator.getOrderPercentDiscounts().map(
            fun(it: Decimal): Price {
                val percentEach = divideFixedScale(it, HUNDRED)
                // Each order percent discount is taken from the refund-adjusted subtotal and
                // rounded on its own, so percentages add up rather than compound.
                return lineSubtotal.multiply(percentEach).round()
            })
            .fold(Price.ZERO, Price::add))
        // Discounts larger than the subtotal give a multiplier of 0, so the discounted subtotal
        // becomes zero rather than negative.
        if (discounts.isGreaterThan(lineSubtotal)) {
            return Decimal.ZERO
        }
        discounts = lineSubtotal.subtract(discounts)
        // The multiplier is (subtotal - discounts) / subtotal at 7 digits. With a 50.00 subtotal,
        // a 5.00 amount discount and a 10% discount, 40.00 / 50.00 gives 0.8000000.
        return divideFixedScale(discounts, lineSubtotal)
    }


    /**
     * @return A decimal (0..1) to multiply line item subtotals by to get their subtotals after discounting order
     * wide discounts.
     * Fractional cents result.
     */
    val discountMultiplier: Decimal
        get() = getDiscountMultiplier(false)

    /**
     * @return Order discounts and charges as an adjustment to the order total.
     * Rounds the result.
     */
    val discountedSubtotal: Price
        get() = getDiscountedSubtotal(order.getLineItems())

    /**
     * @param lineItems order line
     * @return Order discounts and charges as an adjustment to the order total.
     * Rounds the result.
     */
    fun getDiscountedSubtotal(lineItems: Collection<LineItem>?): Price {
        return getDiscountedSubtotal(lineItems, false, false)
    }

    /**
     * @return Order discounts and charges as an adjustment to the order total
     * that includes refunded line items in the denominator. Rounds the result.
     */
    val discountedSubtotalBeforeRefunds: Price
        get() = getDiscountedSubtotal(order.getLineItems(), true, false)

    /**
     * @param lineItems order line
     * @return Order discounts and charges as an adjustment to the order total
     * that includes refunded line items in the denominator. Does not round the result.
     */
    fun getDiscountedSubtotalBeforeRefundsFractionalCents(lineItems: Collection<LineItem>?): Price {
        return getDiscountedSubtotal(lineItems, true, true)
    }

    private fun getDiscountedSubtotal(
        lineItems: Collection<LineItem>?,
        includeRefundedLineItems: Boolean,
        fractionalCents: Boolean
    ): Price {
        val lineSubtotal = getLineSubtotal(lineItems, includeRefundedLineItems)
        // The multiplier ignores the lineItems argument and always covers every line of the order.
        val discountMultiplier = getDiscountMultiplier(includeRefundedLineItems)
        // The subtotal of the given lines is multiplied by the order-wide multiplier and rounded
        // once, unless fractional cents are requested.
        val discountedSubtotal = lineSubtotal.multiply(discountMultiplier)
        return if (fractionalCents) discountedSubtotal else discountedSubtotal.round()
    }

    /**
     * @return An itemized list of the tax for each tax line of the order.
     * Rounds the tax for each tax line.
     */
    fun getTaxSummaries(): List<TaxSummary> {
        return getTaxSummaries(order.getLineItems())
    }

    /**
     * @param lineItems order line
     * @return An itemized list of the tax for each tax line of the order.
     * Rounds the tax for each tax line including refunded line items.
     */
    fun getTaxSummariesBeforeRefunds(lineItems: Collection<LineItem>?): List<TaxSummary> {
        return getTaxSummaries(lineItems, true, false)
    }

    /**
     * @param lineItems order line
     * @return An itemized list of the tax for each tax line of the order.
     * Rounds the tax for each tax line.
     */
    fun getTaxSummaries(lineItems: Collection<LineItem>?): List<TaxSummary> {
        return getTaxSummaries(lineItems, false, false)
    }

    private fun getTaxSummaries(
        lineItems: Collection<LineItem>?,
        includeRefundedLineItems: Boolean,
        fractionalCents: Boolean
    ): List<TaxSummary> {
        val taxRateSummaries: MutableList<TaxSummary> = Lists.newArrayList()
        // A null or empty list, or a tax-removed order, gives an empty list.
        if (lineItems == null || lineItems.isEmpty() || order.isTaxRemoved) {
            return taxRateSummaries
        }

        // Note: this class will _not_ track state between runs of this method.
        val lineItemsByTaxRate = groupByTaxRate(lineItems)

        // Special case for REP-917 -- VAT line items with multiple tax rates.
        if (isVatWithMultipleRatesPerItem(lineItems, includeRefundedLineItems)) {
            return getTaxSummariesMultipleVatRatesPerItem(lineItems, includeRefundedLineItems, fractionalCents)
        }
        for ((taxRate, taxLineItems) in lineItemsByTaxRate) {
            // find the number of line items split in sale
            var numOfLineItems = Decimal.ZERO
            for (item in taxLineItems) {
                if (isNotRefundedOrExchanged(item, includeRefundedLineItems) && !item.isOrderFee()) {
                    // Split lines count by their ratio, so one whole line and one 50% line make
                    // 1.5. A 0.50 flat tax then totals 0.75 for the rate.
                    numOfLineItems = numOfLineItems.add(getSplitRatio(item))
                }
            }
            // The multiplier inside getDiscountedSubtotal is always worked out over the whole
            // order, so order-wide discounts reach each tax group in proportion to its share.
            val subtotal = getDiscountedSubtotal(taxLineItems, includeRefundedLineItems, fractionalCents)
            val summary = getTaxSummaryInternal(
                taxRate, subtotal, order.isVat,
                numOfLineItems, fractionalCents
            )
            taxRateSummaries.add(summary)
        }
        return taxRateSummaries
    }

    /**
     * See: REP-917
     */
    private fun isVatWithMultipleRatesPerItem(
        lineItems: Iterable<LineItem>, includeRefundedLineItems: Boolean
    ): Boolean {
        if (order.isVat) {
            for (item in lineItems) {
                // A single counted line with more than one rate sends the whole VAT order down the
                // per-line path.
                if (isNotRefundedOrExchanged(item, includeRefundedLineItems) && item.getTaxRates().size > 1) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Calculates tax summaries for VAT order where a line item has multiple tax rates.
     *
     * See: REP-917
     */
    private fun getTaxSummariesMultipleVatRatesPerItem(
        lineItems: Iterable<LineItem>, includeRefundedLineItems: Boolean, fractionalCents: Boolean
    ): List<TaxSummary> {
        val taxRateToSummary: MutableMap<TaxRate, TaxSummary> = HashMap(2)
        for (lineItem in lineItems) {
            if (isNotRefundedOrExchanged(lineItem, includeRefundedLineItems) && !lineItem.isOrderFee()) {
                val discountedSubtotal = getDiscountedSubtotal(setOf(lineItem), includeRefundedLineItems, fractionalCents)
                // The net strips all of the line's taxes at once. The same net and gross are then
                // added to the summary of every rate on the line.
                val netPrice = getPriceWithoutVat(lineItem, discountedSubtotal, fractionalCents)
                for (taxRate in lineItem.getTaxRates()) {
                    var summary = taxRateToSummary[taxRate]
                    if (summary == null) {
                        summary = TaxSummary(Price.ZERO, Price.ZERO, Price.ZERO, taxRate)
                    }
                    // net and gross of this TaxSummary represent the total values for the summary.
                    var net = if (fractionalCents) {
                        summary.net.addFractionalCents(netPrice)
                    } else {
                        summary.net.add(netPrice)
                    }
                    var tax: Price
                    if (isPercent(taxRate)) {
                        // calc based on rate of the accumulated net amount for this tax rate.
                        tax = calcPercentTax(net, taxRate, fractionalCents)
                    } else {
                        // add the flat tax of this line item for this tax rate.
                        tax = summary.tax.add(calcFlatTax(discountedSubtotal, taxRate, lineItem))
                    }

                    // now update the summary in the map
                    summary = TaxSummary(
                        summary.gross.add(discountedSubtotal),
                        net,
                        tax,
                        taxRate
                    )
                    taxRateToSummary[taxRate] = summary
                }
            }
        }
        // The results come from a HashMap, so the order of the summaries is unspecified.
        return ArrayList(taxRateToSummary.values)
    }

    /**
     * @return The amount of the service charge for this order.
     * Rounds the result for the percentage modifier.
     */
    val serviceCharge: Price
        get() = getServiceCharge(order.getLineItems())

    /**
     * @param lines Line item values are calculated by.
     * @return The amount of the service charge for this order.
     * Rounds the result for the percentage modifier.
     */
    fun getServiceCharge(lines: Collection<LineItem>?): Price {
        return getPercentageChargeAmount(lines, validator.getPercentServiceCharge())
    }

    private fun getPercentageChargeAmount(lines: Collection<LineItem>?, percentCharge: Decimal): Price {
        // Percent charges are based on the discounted subtotal including refunded lines. They are
        // rounded once after dividing, so 40.00 at 18% gives 7.20.
        return (getDiscountedSubtotal(lines, true, false)
            .multiply(percentCharge)
                .divide(HUNDRED)).round()
    }

    /**
     * @param additionalCharge the additional charge to calculate
     * @param lines Line item values are calculated by.
     * @return The amount of the additionalCharge for this order.
     * Rounds the result for the percentage modifier.
     */
    fun getAdditionalCharge(
        additionalCharge: AdditionalCharge,
        lines: Collection<LineItem>? = order.getLineItems()
    ): Price {
        // A percent takes precedence over a fixed amount when both are set.
        if (additionalCharge.percentDecimal != null) {
            return getPercentageChargeAmount(
                lines,
                validator.validatePercent(
                    additionalCharge.percentDecimal,
                    Decimal.ZERO,
                    "additional charge with type " + additionalCharge.type
                )
            )
        }
        val amount = additionalCharge.amount
        return if (amount != null) {
            // A negative fixed amount is treated as zero, and a missing amount also gives zero.
            if (amount.isLessThan(Price.ZERO)) Price.ZERO else amount
        } else {
            Price.ZERO
        }
    }

    /**
     * @param lines Line item values are calculated by.
     * @return Sum of all tax amounts, including refunded items.
     * Rounds the result.
     */
    fun getTaxBeforeRefunds(lines: Collection<LineItem>?): Price {
        return getTax(lines, true, false)
    }

    /**
     * [.getTaxBeforeRefunds]
     *
     * @param lines Line item values are calculated by.
     * @return Sum of all tax amounts, including refunded items.
     * Does not round the result.
     */
    fun getTaxBeforeRefundsFractionalCents(lines: Collection<LineItem>?): Price {
        return getTax(lines, true, true)
    }

    /**
     * @return Sum of all tax amounts, excluding refunded items.
     * Rounds the result.
     */
    fun getTax(): Price {
        return getTax(order.getLineItems())
    }

    /**
     * @param lines Line item values are calculated by.
     * @return Sum of all tax amounts, excluding refunded items.
     * Rounds the result.
     */
    fun getTax(lines: Collection<LineItem>?): Price {
        return getTax(lines, false, false)
    }

    private fun getTax(
        lines: Collection<LineItem>?, includeRefundedLineItems: Boolean,
        fractionalCents: Boolean
    ): Price {
        var total = Price.ZERO
        for (summary in getTaxSummaries(lines, includeRefundedLineItems, fractionalCents)) {
            total = if (fractionalCents) {
                total.addFractionalCents(summary.tax)
            } else {
                total.add(summary.tax)
            }
        }
        return total
    }

    /**
     * @return Upfront total prior to any split refunds.
     * Note: Tax is included in the total if we are not dealing with a VAT order.
     * Rounds the result.
     */
    val totalBeforeRefunds: Price
        get() = getTotal(order.getLineItems(), true)

    /**
     * @param lineItems order line
     * @return Upfront total prior to any split refunds.
     * Note: Tax is included in the total if we are not dealing with a VAT order.
     * Rounds the result.
     */
    fun getTotalBeforeRefunds(lineItems: Collection<LineItem>?): Price {
        return getTotal(lineItems, true)
    }

    /**
     * @return Upfront total of current order.
     * Note: Tax is included in the total if we are not dealing with a VAT order.
     * Rounds the result.
     */
    fun getTotal(): Price {
        return getTotal(order.getLineItems())
    }

    /**
     * @param lines Line item values are calculated by.
     * @return Upfront total of current order.
     * Note: Tax is included in the total if we are not dealing with a VAT order.
     * Rounds the result.
     */
    fun getTotal(lines: Collection<LineItem>?): Price {
        return getTotal(lines, false)
    }

    private fun getTotal(lines: Collection<LineItem>?, includeRefundedLineItems: Boolean):
            Price {
        // The Line item subtotal has the discounts applied
        val lineSubtotal = getDiscountedSubtotal(lines, includeRefundedLineItems, false)
        // Tax is only added for non VAT orders
        val tax = if (order.isVat) Price.ZERO else getTax(lines, includeRefundedLineItems,
            false)
        // Add Service charge, as getServiceCharge reports it
        val serviceChargeAmount = getServiceCharge(lines)
        var additionalChargeTotal = Price.ZERO
        val additionalCharges = order.additionalCharges
        if (additionalCharges != null) {
            for (additionalCharge in additionalCharges) {
                additionalChargeTotal = additionalChargeTotal.add(getAdditionalCharge(additionalCharge, lines))
            }
        }
        return lineSubtotal
            .add(orderFee)
            .add(tax)
            .add(serviceChargeAmount)
            .add(additionalChargeTotal)
    }

    /**
     * @param payment The amount to get payment details for.
     * @return The derived details for paying (paymentReceived) this order.
     * Rounds the resulting amounts for tax and services
     */
    fun getPaymentDetails(payment: Price): PaymentDetails {
        return getPaymentDetails(payment, order.getLineItems())
    }

    /**
     * @param paymentIn The amount to get payment details for.
     * @param lines Line item values are calculated by.
     * @return The derived details for paying (paymentReceived) this order.
     * Rounds the resulting amounts for tax and services
     */
    fun getPaymentDetails(paymentIn: Price, lines: Collection<LineItem>?): PaymentDetails {
        var payment = paymentIn
        // A negative payment is logged and treated as zero. A payment above the total is capped at
        // the total below.
        if (payment.isLessThan(Price.ZERO)) {
            log.warn("Attempted to get payment details for negative amount: $payment.  " +
                    "Using 0 instead.")
            payment = Price.ZERO
        }
        val taxSummaries = getTaxSummaries(lines)
        val serviceCharge = getServiceCharge(lines)
        val additionalChargeSummaries = getAdditionalChargeSummaries(lines)
        val total = getTotal(lines)
        if (payment.isGreaterThan(total)) {
            log.warn("Attempted to overpay.  Calculating payment details based on a payment of " +
                    total + " instead of " + payment)
            payment = total
        }

        // adjust payments so all components are less than or equal to whole.
        val paymentRatio = if (total == Price.ZERO) {
            Decimal.ONE
        } else {
            divideFixedScale(payment, total)
        }
        val adjustedTaxSummaries: MutableList<TaxSummary> = ArrayList()
        for (taxSummary in taxSummaries) {
            // Gross and tax are each scaled and rounded independently.
            val gross = taxSummary.gross.multiply(paymentRatio).round()
            val tax = taxSummary.tax.multiply(paymentRatio).round()
            // Net is derived from the rounded gross and tax, so gross always equals net plus tax.
            // At a 0.5 ratio, 21.70 gross and 1.70 tax become 10.85, 0.85 and 10.00.
            val net = gross.subtract(tax)
            val summary = TaxSummary(
                gross, net, tax,
                taxSummary.taxRate
            )
            adjustedTaxSummaries.add(summary)
        }
        val adjustedAdditionalChargeSummaries: MutableList<AdditionalChargeSummary> = ArrayList()
        for (additionalChargeSummary in additionalChargeSummaries) {
            val charge = additionalChargeSummary.charge.multiply(paymentRatio).round()
            adjustedAdditionalChargeSummaries.add(AdditionalChargeSummary(charge,
                additionalChargeSummary.additionalCharge))
        }
        // The service charge and additional charges are scaled by the same ratio and rounded each
        // on its own.
        val adjustedServiceCharge = serviceCharge.multiply(paymentRatio).round()
        return PaymentDetails(
            adjustedTaxSummaries, adjustedServiceCharge,
            adjustedAdditionalChargeSummaries
        )
    }

    /**
     * @param lineItems Line item values are calculated by.
     * @return Additional Charge amounts for each additionalCharge.
     * Rounds the resulting amounts for percentages
     */
    fun getAdditionalChargeSummaries(lineItems: Collection<LineItem>? = order.getLineItems()): List<AdditionalChargeSummary> {
        val additionalCharges = order.additionalCharges ?: emptyList()
        val additionalChargeSummaries: MutableList<AdditionalChargeSummary> = ArrayList(additionalCharges.size)
        for (additionalCharge in additionalCharges) {
            additionalChargeSummaries.add(AdditionalChargeSummary(
                getAdditionalCharge(additionalCharge, lineItems),
                additionalCharge
            ))
        }
        return additionalChargeSummaries
    }

    /**
     * @param orderFeeLineItem - line item of the order with line item type order fee
     * @return The amount of the order fee for this line item.
     * Rounds the result.
     */
    fun getOrderFeePrice(orderFeeLineItem: LineItem): Price {
        // A line that is not an order fee is logged and yields zero.
        if (!orderFeeLineItem.isOrderFee()) {
            log.warn("Attempted to get order fee for isOrderFee : " + orderFeeLineItem.isOrderFee() +
                    " line item")
            return Price.ZERO
        }
        // A fee without a percentage is its own unit price. A percentage fee applies to the
        // discounted subtotal including refunded lines and is rounded once.
        return if (orderFeeLineItem.getPercentage() == null) orderFeeLineItem.getPrice() else {
            val percent = validator.validatePercent(orderFeeLineItem.getPercentage(), Decimal.ZERO, "Order Fee")
            getDiscountedSubtotal(order.getLineItems(), true, false)
                .multiply(percent)
                .divide(HUNDRED)
                .round()
        }
    }

    /**
     * @return The amount of Order Fee for this order. Sum of prices for order fee line items
     * Rounds the result as prices are in +/- cents
     */
    val orderFee: Price
        get() {
            var orderFeePrice = Price.ZERO
            val lineItems = order.getLineItems<LineItem>() ?: return orderFeePrice
            for (lineItem in lineItems) {
                if (lineItem.isOrderFee()) {
                    orderFeePrice = orderFeePrice.add(getOrderFeePrice(lineItem))
                }
            }
            return orderFeePrice
        }

    class TaxSummary constructor(
        @JvmField val gross: Price,
        @JvmField val net: Price,
        @JvmField val tax: Price,
        @JvmField val taxRate: TaxRate
    )

    interface Order {
        /**
         * @return {@code true} if the order is tax removed.
         */
        val isTaxRemoved: Boolean


        /**
         * @return {@code true} if the order amount includes tax.
         */
        val isVat: Boolean

        /**
         * @return The list of line items for this order.
         */
        fun <T : LineItem?> getLineItems(): Collection<T>?

        /**
         * @return The Amount discount on the entire order.
         */
        val amountDiscount: Price?

        /**
         * @return The list of Percentage discounts on the entire order.
         */
        val percentDiscounts: Collection<Decimal>?

        /**
         * @return The Combo discount on the entire order.
         */
        val comboDiscount: Price?

        /**
         * @return The Decimal percentage service charge on the order.
         */
        val percentServiceCharge: Decimal?

        /**
         * @return The Price tip on the order.
         */
        val tip: Price?

        val additionalCharges: List<AdditionalCharge>?
    }

    interface Logger {
        fun warn(warning: String?)
    }

    /**
     * Logger that discards all warnings.
     */
    private class NoLog : Logger {
        override fun warn(warning: String?) {}
    }

    interface TaxRate {
        /**
         * @return The rate of the tax as a value between 0 to 100.
         */
        val rate: Decimal?

        /**
         * @return The name of the tax rate.
         */
        val name: String

        /**
         * @return The flat tax amount to apply.  Should not be used in conjunction with
         * [.getRate].
         */
        val flatTaxAmount: Price?
        val id: String?

        val rateAsLong: Long?

        /**
         * Indicates special tax rate handling.
         */
        val taxType: String?
    }

    /**
     * Returns a pre-tax amount for lineItem given the price and the flat tax amount field of the lineItem
     *
     * @param lineItem to pre-tax
     * @return The pre tax amount. Rounds the result.
     */
    fun getPriceWithoutVat(lineItem: LineItem): Price {
        // Both checks throw IllegalArgumentException, the first for a negative price and the
        // second when flat taxes exceed the price.
        require(!lineItem.getPrice().isLessThan(Price.ZERO)) { "Line Item price should not be negative" }
        val preTaxPrice = getPriceWithoutVat(lineItem, lineItem.getPrice(), false)
        //TODO: Assert no fractional cents
        require(!preTaxPrice.isLessThan(Price.ZERO)) { "Flat tax on Line Item shouldn't be greater than Line Item price itself" }
        return preTaxPrice
    }

    /**
     * Returns a price with VAT and or Flat Taxes added to it
     *
     * @param lineItem to add tax to
     * @return the price of the Line item with taxes added
     */
    fun getPriceWithVat(lineItem: LineItem): Price {
        // A negative price throws IllegalArgumentException.
        require(!lineItem.getPrice().isLessThan(Price.ZERO)) { "Line Item price should not be negative" }
        return getPriceWithVat(lineItem, lineItem.getPrice())
    }

    interface AdditionalCharge {
        val id: String?

        /**
         * @return Standard additional charge type
         */
        val type: String
        val amount: Price?
        val percentDecimal: Decimal?
    }

    class AdditionalChargeSummary constructor(
        @JvmField val charge: Price,
        @JvmField val additionalCharge: AdditionalCharge
    )

    class PaymentDetails constructor(
        @JvmField val taxSummaries: List<TaxSummary>, @JvmField val serviceCharge: Price, @JvmField val additionalChargeSummaries: List<AdditionalChargeSummary>
    )

    interface LineItem {
        /**
         * @return True if the line item is an order fee.
         */
        fun isOrderFee(): Boolean

        /**
         * @return True if the line item is refunded.
         */
        fun isRefunded(): Boolean

        /**
         * @return True if the line item is exchanged.
         */
        fun isExchanged(): Boolean

        /**
         * @return The fixed point decimal unit quantity of the line item.
         */
        fun getUnitQuantity(): Decimal?

        /**
         * @return The Amount discounts on the entire line item.
         */
        fun getAmountDiscount(): Price?

        /**
         * @return The list of Percentage discounts on the entire line item.
         */
        fun getPercentDiscounts(): Collection<Decimal?>?

        /**
         * @return The price of 1 of this item for this line.
         */
        fun getPrice(): Price

        /**
         * @return The percentage of an order fee line item.
         */
        fun getPercentage(): Decimal?

        /**
         * @return The list of taxes to apply.
         */
        fun getTaxRates(): Collection<TaxRate>

        /**
         * @return The modification for this line in its entirety.
         * Per item amounts are not applicable.
         */
        fun getModification(): Price?

        /**
         * @return The split percentage to apply to this line.
         */
        fun getSplitPercent(): Decimal?

        /**
         * @return true if a negative price is allowed on this line.
         */
        fun allowNegativePrice(): Boolean
    }

    companion object {
        @JvmField
        val HUNDRED = Decimal(100L)

        /**
         * Divides with a fixed scale of 7 digits, rounding half up.
         */
        @JvmStatic
        fun divideFixedScale(dividend: Decimal?, divisor: Decimal?): Decimal {
            // Both arguments must be non-null. For example, 15 / 100 gives 0.1500000.
            return dividend!!.divide(divisor!!, 7, RoundingMode.HALF_UP)
        }

        /**
         * Removes the flat taxes and the summed percentage taxes from a price that includes them.
         */
        @JvmStatic
        private fun getPriceWithoutVat(lineItem: LineItem, priceWithVat: Price, fractionalCents: Boolean): Price {
            var percentTotal = Decimal.ZERO
            var price = priceWithVat
            for (taxRate in lineItem.getTaxRates()) {
                if (isPercent(taxRate)) {
                    percentTotal = percentTotal.add(taxRate.rate!!)
                    continue
                }
                price = price.subtract(calcFlatTax(priceWithVat, taxRate, lineItem))
            }
            if (percentTotal != Decimal.ZERO) {
                // Flat taxes have already been taken off, each worked out from the full taxed
                // price. The remainder is divided by (100 + summed percent) / 100, so 12.00 at 20%
                // gives 12.00 / 1.2 = 10.00.
                price = price.divide(HUNDRED.add(percentTotal).divide(HUNDRED))
                if (!fractionalCents) {
                    price = price.round()
                }
            }
            return price
        }

        /**
         * Adds the summed percentage taxes and then the flat taxes to a price without tax.
         */
        @JvmStatic
        private fun getPriceWithVat(lineItem: LineItem, priceWithoutVat: Price): Price {
            var percentTotal = Decimal.ZERO
            for (taxRate in lineItem.getTaxRates()) {
                if (isPercent(taxRate)) {
                    percentTotal = percentTotal.add(taxRate.rate!!)
                }
            }
            var price = if (percentTotal != Decimal.ZERO) {
                // Percent taxes are summed and applied once, then rounded. Flat taxes are added
                // after that and are worked out from the untaxed price. For 10.00 at 20% with a
                // 0.50 flat tax this gives 12.00 + 0.50 = 12.50.
                priceWithoutVat.multiply(HUNDRED.add(percentTotal).divide(HUNDRED)).round()
            } else {
                priceWithoutVat
            }
            for (taxRate in lineItem.getTaxRates()) {
                if (!isPercent(taxRate)) {
                    price = price.add(calcFlatTax(priceWithoutVat, taxRate, lineItem))
                }
            }
            return price
        }

        private fun isNotRefundedOrExchanged(lineItem: LineItem, includeRefundedLineItems: Boolean): Boolean {
            // Exchanged lines are always excluded. Refunded lines are included only when the flag
            // is set.
            return !lineItem.isExchanged() && (includeRefundedLineItems || !lineItem.isRefunded())
        }

        private fun isPercent(taxRate: TaxRate): Boolean {
            // Only a rate equal to zero with a non-null, non-zero flat amount counts as flat.
            // Every other rate, including a null rate, takes the percent path.
            return Decimal.ZERO != taxRate.rate || taxRate.flatTaxAmount == null ||
                    Price.ZERO == taxRate.flatTaxAmount
        }

        private fun calcPercentTax(priceWithoutTax: Price, taxRate: TaxRate, fractionalCents: Boolean): Price {
            val tax = priceWithoutTax.multiply(taxRate.rate!!).divide(HUNDRED)
            return if (!fractionalCents) tax.round() else tax
        }

        private fun calcFlatTax(price: Price, taxRate: TaxRate, lineItem: LineItem): Price {
            return calcFlatTax(price, taxRate, getSplitRatio(lineItem))
        }

        private fun getSplitRatio(lineItem: LineItem): Decimal {
            return if (lineItem.getSplitPercent() == null) {
                Decimal.ONE
            } else {
                // A null split percent means the whole line, a ratio of 1.
                divideFixedScale(lineItem.getSplitPercent(), Decimal.HUNDRED)
            }
        }

        /**
         * Flat tax scaled by the number of line items, with the sign of the given price.
         */
        private fun calcFlatTax(price: Price, taxRate: TaxRate, numLineItems: Decimal): Price {
            // The flat amount is scaled by the item count or split ratio and takes the sign of the
            // price. A 0.50 flat tax at a 50% split gives 0.25, or -0.25 when the price is
            // negative.
            val flatTax: Decimal = taxRate.flatTaxAmount!!
                .multiply(numLineItems)
                .multiply(if (price.cents < 0L) -1L else 1L)
            return Price(flatTax, 2).round()
        }

        private fun getTaxSummaryInternal(
            taxRate: TaxRate,
            subtotal: Price,
            isVat: Boolean,
            numOfLineItems: Decimal,
            fractionalCents: Boolean
        ): TaxSummary {
            val percent = isPercent(taxRate)
            var tax: Price = if (isVat && percent) {
                // the subtotal already includes the tax
                subtotal.multiply(taxRate.rate!!).divide(HUNDRED.add(taxRate.rate!!))
            } else if (percent) {
                calcPercentTax(subtotal, taxRate, fractionalCents)
            } else {
                calcFlatTax(subtotal, taxRate, numOfLineItems)
            }
            // The VAT branch is unrounded up to this point, so this is where all branches get
            // rounded unless fractional cents are requested.
            if (!fractionalCents) {
                tax = tax.round()
            }
            val gross: Price
            val net: Price
            // Under VAT the subtotal is the gross and net is what remains after tax. Otherwise the
            // subtotal is the net and the tax is added on top.
            if (isVat) {
                gross = subtotal
                net = subtotal.subtractFractionalCents(tax)
            } else {
                gross = subtotal.addFractionalCents(tax)
                net = subtotal
            }
            return TaxSummary(gross, net, tax, taxRate)
        }

        @Deprecated("This deprecated because of REP-1510. This method does not work if you have a VAT line item with 2 or more tax rates.\n                There are places, unfortunately, in our code base that have to do deal with lacking a tax paid datum in payment_tax_rate or credit_tax_rate or refund_tax_rate.\n                These are any transactions that occurred before the release of REP-917.\n                In those cases, this method still has to be used, even though it's wrong for a small percentage of VAT cases.\n                It's ok for the identical {@link #getTaxSummaryInternal(TaxRate, Price, boolean, Decimal, boolean)} to be used from {@link #getTaxSummaries(Collection)}\n                because it handles the 'VAT item with multiple rates' case separately.\n    ")
        @JvmStatic
        fun getTaxSummary(taxRate: TaxRate, discountedSubtotal: Price, isVat: Boolean): TaxSummary {
            // The item count is fixed at 1 and the result is always rounded.
            return getTaxSummaryInternal(taxRate, discountedSubtotal, isVat, Decimal.ONE, false)
        }

        @JvmStatic
        fun groupByTaxRate(lineItems: Collection<LineItem>?): Map<TaxRate, List<LineItem>> {
            val lineItemsByTaxRate: MutableMap<TaxRate, MutableList<LineItem>> = Maps.newHashMap()
            if (lineItems == null) {
                return lineItemsByTaxRate
            }
            for (lineItem in lineItems) {
                // The tax rates are copied before they are iterated.
                for (taxRate in ArrayList(lineItem.getTaxRates())) {
                    var taxLineItems = lineItemsByTaxRate[taxRate]
                    if (taxLineItems == null) {
                        taxLineItems = Lists.newArrayList()
                        lineItemsByTaxRate[taxRate] = taxLineItems
                    }
                    taxLineItems.add(lineItem)
                }
            }
            return lineItemsByTaxRate
        }

        @JvmStatic
        fun checkIfTaxRateIsFlatTax(taxRate: TaxRate): Boolean {
            if (taxRate.flatTaxAmount != null) {
                // Only a positive flat amount with a rate of exactly zero counts as flat. A null
                // rate returns false.
                if (taxRate.flatTaxAmount!!.cents > 0L && Decimal.ZERO == taxRate.rate) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun checkIfTaxRateIsNoTaxApplied(taxRate: TaxRate): Boolean {
            // The name must match exactly, case included, and the rate must be zero with no
            // non-zero flat amount.
            return "NO_TAX_APPLIED" == taxRate.name && Decimal.ZERO == taxRate.rate &&
                    (taxRate.flatTaxAmount == null || Price.ZERO == taxRate.flatTaxAmount)
        }
    }
}
