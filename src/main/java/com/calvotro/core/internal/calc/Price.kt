package com.calvotro.core.internal.calc

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 *
 * [Price] is an abstraction of a [Decimal] thats uses RoundingMode.HALF_UP which represents an money amount with
 * fixed scale (number of digits after the decimal point).
 */
class Price : Decimal {

  internal constructor(cents: Long) : super(cents, 2)

  internal constructor(amountString: String?) : super(amountString!!)

  constructor(value: Double, scale: Int) : super(value, scale)

  constructor(value: Price?, scale: Int) : super(value!!, scale)

  constructor(value: Decimal?, newScale: Int) : super(value!!, newScale)

  /**
   * Rounds with HALF_UP at scale 0 after multiplying by 100, so fractional cents round to whole
   * cents rather than truncate.
   */
  val cents: Long
    get() = this.multiply(HUNDRED, 0, RoundingMode.HALF_UP).longValue()

  /**
   * {@inheritDoc}
   */
  override fun multiply(factor: Decimal): Price {
    // The result keeps the larger operand scale, e.g. a scale 2 price times a scale 7 decimal
    // gives scale 7.
    return Price(value * factor.value, scale.coerceAtLeast(factor.scale))
  }

  /**
   * {@inheritDoc}
   */
  override fun multiply(factor: Decimal, newScale: Int, newRoundingMode: RoundingMode?): Price =
      when (newRoundingMode) {
        RoundingMode.HALF_UP -> Price(value * factor.value, newScale)
        // UP rounding is applied by roundUp before construction; any mode other than HALF_UP and
        // UP is rejected.
        RoundingMode.UP -> Price(roundUp(value * factor.value, newScale), newScale)
        else -> throw IllegalArgumentException()
      }

  /**
   * {@inheritDoc}
   */
  override fun divide(divisor: Decimal, newScale: Int, newRoundingMode: RoundingMode?): Price {
    // Only HALF_UP is accepted; any other mode, including null, throws IllegalArgumentException.
    require(newRoundingMode == RoundingMode.HALF_UP)
    return Price(value / divisor.value, newScale)
  }

  /**
   * {@inheritDoc}
   */
  override fun divide(divisor: Decimal): Price {
    return divideFixedScale(this, divisor)
  }

  /**
   * Returns the sum of `this` and `p`, with `p` rounded to the nearest cent.
   */
  fun add(p: Price): Price {
    // Only p is rounded to cents; this keeps its own scale, so the sum can still carry fractional
    // cents.
    return addFractionalCents(round(p))
  }

  /**
   * Returns the sum of `this` and `price`, but not rounded.
   */
  fun addFractionalCents(price: Price?): Price {
    return Price(value + price!!.value, scale.coerceAtLeast((price.scale)))
  }

  /**
   * Returns the difference of `this` and `p`, with `p` rounded to the nearest cent.  Does NOT return the
   * absolute value.
   */
  fun subtract(p: Price): Price {
    return subtractFractionalCents(round(p))
  }

  /**
   * Returns the difference of `this` and `price`, but not rounded.  Does NOT return the
   * absolute value.
   */
  fun subtractFractionalCents(price: Price?): Price {
    return Price(value - price!!.value, scale.coerceAtLeast((price.scale)))
  }

  override fun setScale(newScale: Int, newRoundingMode: RoundingMode): Price {
    if (newRoundingMode != RoundingMode.HALF_UP) {
      throw IllegalArgumentException("RoundingMode.HALF_UP is the only accepted rounding mode")
    }
    // Returns the same instance when the scale already matches.
    return if (scale == newScale) this else Price(this, newScale)
  }

  fun isLessThan(other: Price?): Boolean {
    return this < other!!
  }

  fun isGreaterThan(other: Price?): Boolean {
    return this > other!!
  }

  companion object {

    /**
     * The decimal value of 100.
     */
    @JvmField
    val HUNDRED: Decimal = Decimal(100)

    /**
     * The decimal value of 0.
     */
    @JvmField
    val ZERO = Price(0)

    /**
     * Returns the quotient of `dividend` and `divisor` with a scale of 7 digits.
     */
    @JvmStatic
    fun divideFixedScale(dividend: Price, divisor: Decimal?): Price {
      return dividend.divide(divisor!!, 7, RoundingMode.HALF_UP)
    }

    /**
     * Returns a new [Price] instance using the specified `price` rounded to the nearest cent.
     */
    @JvmStatic
    fun round(price: Price): Price {
      return price.round()
    }

  }

  /**
   * Returns `this` rounded to the nearest cent.
   */
  fun round(): Price {
    return setScale(2, RoundingMode.HALF_UP)
  }
}
