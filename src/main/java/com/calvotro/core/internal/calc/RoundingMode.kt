package com.calvotro.core.internal.calc

/**
 * The rounding modes [Decimal] and [Price] take are those of java.math.
 */
typealias RoundingMode = java.math.RoundingMode
