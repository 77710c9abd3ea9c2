/*
 * Reads raw values from an order and its line items and returns values in usable ranges: a null
 * input gets a default with no warning, and an out-of-range value is replaced and reported through
 * the logger. Amounts go through validatePositiveAmount and percents through validatePercent or
 * validatePercents. Price, split percent and unit quantity have their own defaults. The init block
 * rejects a null order and supplies a logger, so every getter can call log.warn.
 */
package com.calvotro.core.internal.calc

import com.calvotro.core.internal.calc.Calc.LineItem
import com.calvotro.core.internal.calc.Calc.Logger
import com.calvotro.core.internal.calc.Calc.Order
import kotlin.jvm.JvmOverloads

internal class Validator @JvmOverloads constructor(order: Order?, log: Logger? = null) {

  private val order: Order
  private val log: Logger

  /**
   * [Price] for this [LineItem].
   * null [Price] for this [LineItem] will default to zero.
   */
  fun getPrice(line: LineItem): Price {
    // A null price gives zero with no warning. A negative price is kept only when the line allows
    // negative prices, so -5.00 on a line that does not allow them becomes ZERO and logs a
    // warning.
    val p = line.getPrice() ?: return Price.ZERO
    if (!line.allowNegativePrice() && p.isLessThan(Price.ZERO)) {
      log.warn("Negative line item price: $p.  Using 0 instead.")
      return Price.ZERO
    }
    return p
  }

  /**
   * Split percent for this [LineItem].
   * null/invalid split percent default is 100%.
   */
  fun getSplitPercent(line: LineItem): Decimal {
    var percent = line.getSplitPercent()
    if (percent == null) {
      percent = Decimal.HUNDRED
    }

    // The bounds are inclusive, so 0 and 100 pass. Any value outside them falls back to 100, not
    // to the nearest bound: -10 becomes 100, where validatePercent would give 0.
    if (percent.compareTo(Decimal.ZERO) < 0 || percent.compareTo(Decimal.HUNDRED) > 0) {
      log.warn("Split percent value out of range: $percent.  Using 100%.")
      percent = Decimal.HUNDRED
    }
    return percent
  }

  /**
   * Unit quantity for this [LineItem].
   * null unit quantity for this [LineItem] will default to 1.0.
   */
  fun getUnitQuantity(line: LineItem): Decimal {
    var quantity = line.getUnitQuantity()
    // A null quantity returns ONE at once and skips the sign check. A negative quantity becomes
    // zero, so the result is never below zero.
    if (quantity == null) {
      return Decimal.ONE
    } else if (quantity.compareTo(Decimal.ZERO) < 0) {
      log.warn("Negative unit quantity: $quantity.  Using 0.")
      quantity = Decimal.ZERO
    }
    return quantity
  }

  fun getModification(line: LineItem): Price {
    return validatePositiveAmount(line.getModification(), "line item modification")
  }

  /**
   * The default is ZERO, so a null element becomes 0 with no warning, and the list keeps its size
   * and order.
   */
  fun getOrderPercentDiscounts(): Collection<Decimal> {
    return validatePercents(order.percentDiscounts, Decimal.ZERO, "order percent discount")
  }

  fun getLinePercentDiscounts(line: LineItem): Collection<Decimal> {
    return validatePercents(line.getPercentDiscounts(), Decimal.ZERO, "line item percent discount")
  }

  fun getOrderAmountDiscount(): Price {
    return validatePositiveAmount(order.amountDiscount, "order amount discount")
  }

  fun getLineAmountDiscount(line: LineItem): Price {
    return validatePositiveAmount(line.getAmountDiscount(), "line item amount discount")
  }

  fun getComboDiscount(): Price {
    return validatePositiveAmount(order.comboDiscount, "order combo discount")
  }

  fun getPercentServiceCharge(): Decimal {
    return validatePercent(order.percentServiceCharge, Decimal.ZERO, "percent service charge")
  }

  /**
   * Values are clamped to the nearest bound: -5 gives 0 and 120 gives 100. A null percent returns
   * defaultPercent without a warning.
   */
  fun validatePercent(percent: Decimal?, defaultPercent: Decimal, name: String): Decimal {
    if (percent == null) {
      return defaultPercent
    } else if (percent < Decimal.ZERO) {
      log.warn("Negative $name: $percent.  Using 0.")
      return Decimal.ZERO
    } else if (percent > Decimal.HUNDRED) {
      log.warn("$name is greater than 100: $percent.  Using 100.")
      return Decimal.HUNDRED
    }
    return percent
  }

  fun validatePercents(percents: Collection<Decimal?>?, defaultPercent: Decimal, name: String): Collection<Decimal> {
    // A null or empty collection gives an empty list.
    if (percents == null || percents.isEmpty()) {
      return emptyList()
    }
    val validatedPercents = ArrayList<Decimal>(percents.size)
    for (p in percents) {
      validatedPercents.add(validatePercent(p, defaultPercent, name))
    }
    return validatedPercents
  }

  /**
   * Zero passes unchanged, since only an amount strictly below zero is replaced.
   */
  fun validatePositiveAmount(amount: Price?, name: String): Price {
    if (amount == null) {
      return Price.ZERO
    } else if (amount.isLessThan(Price.ZERO)) {
      log.warn("$name cannot be negative: $amount.  Using 0.")
      return Price.ZERO
    }
    return amount
  }

  init {
    // The order parameter is nullable, so a null order is rejected here before the non-null field
    // is set.
    if (order == null) {
      throw NullPointerException("order cannot be null")
    }
    this.order = order
    // Without a supplied logger, warnings are discarded.
    this.log = log ?: object : Logger {
      override fun warn(warning: String?) {}
    }
  }
}
