/*
 * Wraps a BigDecimal in an immutable number: each operator and method builds a new Decimal from
 * the BigDecimal result and leaves both operands unchanged. The plain operators keep BigDecimal's
 * exact scale rules, while the overloads that take a scale and a rounding mode round the result.
 * Equality and ordering both go through compareTo, and hashCode strips trailing zeros so that
 * equal values hash alike.
 */
package com.calvotro.core.internal.calc

import java.math.BigDecimal
import java.math.MathContext

/**
 * An exact decimal number backed by a [BigDecimal]. The constructors that take a scale round
 * HALF_UP. Two Decimals are equal when their numeric values are, whatever their scales, so
 * 0 equals 0.00 and a [Price] equals a Decimal of the same amount.
 */
open class Decimal : Comparable<Decimal> {
    private val bigDecimal: BigDecimal

    private constructor(bigDecimal: BigDecimal) {
        this.bigDecimal = bigDecimal
    }

    /**
     * The value unscaledValue / 10^scale, so (1234, 2) is 12.34.
     */
    @JvmOverloads
    constructor(unscaledValue: Long, scale: Int = 0) : this(BigDecimal.valueOf(unscaledValue, scale))

    constructor(value: String) : this(BigDecimal(value))

    /**
     * BigDecimal.valueOf reads the double through its shortest decimal text, so 2.675 at scale 2
     * becomes 2.68, not 2.67.
     */
    constructor(value: Double, scale: Int) : this(BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP))

    constructor(value: Decimal, scale: Int) : this(value.bigDecimal.setScale(scale, RoundingMode.HALF_UP))

    val scale: Int
        get() = bigDecimal.scale()

    /**
     * This number, for the exact operators below.
     */
    val value: Decimal
        get() = this

    /**
     * The scale of a product is the sum of the scales, so 1.5 × 2.25 is 3.375; plus and minus take
     * the larger of the two scales.
     */
    operator fun times(d: Decimal): Decimal = Decimal(bigDecimal.multiply(d.bigDecimal))

    /**
     * Divides to 34 significant digits, so 108.875 / 100 gives 1.08875.
     */
    operator fun div(d: Decimal): Decimal = Decimal(bigDecimal.divide(d.bigDecimal, MathContext.DECIMAL128))

    operator fun plus(d: Decimal): Decimal = Decimal(bigDecimal.add(d.bigDecimal))

    operator fun minus(d: Decimal): Decimal = Decimal(bigDecimal.subtract(d.bigDecimal))

    open fun multiply(factor: Decimal): Decimal = this * factor

    open fun multiply(factor: Decimal, newScale: Int, newRoundingMode: RoundingMode?): Decimal =
        Decimal(bigDecimal.multiply(factor.bigDecimal).setScale(newScale, newRoundingMode))

    fun multiply(factor: Long): Decimal = this * Decimal(factor)

    open fun divide(divisor: Decimal): Decimal = this / divisor

    /**
     * With a scale and a rounding mode, the quotient is cut at that scale, so 10 / 3 at scale 2
     * with HALF_UP gives 3.33. A zero divisor throws ArithmeticException.
     */
    open fun divide(divisor: Decimal, newScale: Int, newRoundingMode: RoundingMode?): Decimal =
        Decimal(bigDecimal.divide(divisor.bigDecimal, newScale, newRoundingMode))

    open fun setScale(newScale: Int, newRoundingMode: RoundingMode): Decimal =
        Decimal(bigDecimal.setScale(newScale, newRoundingMode))

    fun add(d: Decimal): Decimal = this + d

    /**
     * toLong drops any fraction, so 12.99 gives 12.
     */
    fun longValue(): Long = bigDecimal.toLong()

    /**
     * Rounds x away from zero to the given scale.
     */
    protected fun roundUp(x: Decimal, scale: Int): Decimal = Decimal(x.bigDecimal.setScale(scale, RoundingMode.UP))

    override fun compareTo(other: Decimal): Int = bigDecimal.compareTo(other.bigDecimal)

    override fun equals(other: Any?): Boolean = other is Decimal && compareTo(other) == 0

    override fun hashCode(): Int = bigDecimal.stripTrailingZeros().hashCode()

    override fun toString(): String = bigDecimal.toPlainString()

    companion object {
        @JvmField
        val ZERO = Decimal(0)

        @JvmField
        val ONE = Decimal(1)

        @JvmField
        val HUNDRED = Decimal(100)
    }
}
