/*
 * Parses a split challenge string into typed fields and offers an integer mixing function over
 * them. fromComponents screens the list so that init can index components 2 through 9 without
 * going out of bounds.
 */
package com.evreren.mobile_sdk.token

internal class ChallengeToken(
    components: List<String>
) {

    companion object {
        /**
         * Only the count and the version are checked here, so a non-numeric field still makes init
         * throw NumberFormatException.
         */
        fun fromComponents(components: List<String>): ChallengeToken? {
            // Only version "2" challenges carrying all ten components are accepted
            if (components.size >= 2 && components[1] == "2") {
                if (components.size >= 10) {
                    return ChallengeToken(components)
                } else {
                    return null
                }
            } else {
                return null
            }
        }
    }

    val timestamp: Long
    val label: String
    val seedA: Int
    val seedB: Int
    val opA: Int
    val opB: Int
    val opC: Int
    val rounds: Int

    init {
        timestamp = components[2].toLong()
        label = components[3]
        seedA = components[4].toInt()
        seedB = components[5].toInt()
        opA = components[6].toInt()
        opB = components[7].toInt()
        opC = components[8].toInt()
        rounds = components[9].toInt()
    }

    fun mix(x: Int, y: Int, d: Int, m: Int): Int {
        // The last digit of m picks the divisor, with 0 meaning 10; for example d=7 and m=23 give
        // selector 7 % 3 = 1, so the result is x + y². A negative d can make the selector
        // negative, which returns -1, and all the arithmetic wraps silently on Int overflow.
        val selector = d % if (m % 10 == 0) 10 else m % 10
        val x2 = x * x
        val y2 = y * y
        return when (selector) {
            0 -> x2 + y
            1 -> x + y2
            2 -> x2 * y
            3 -> x xor y
            4 -> x - y2
            5 -> (x + 783) * (x + 783) + y2
            6 -> (x xor y) + y
            7 -> x2 - y2
            8 -> x * y
            9 -> y * x - x
            else -> -1
        }
    }
}
