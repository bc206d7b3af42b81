/*
 * Checks how a single event parameter named p matches one input value, for each type and
 * operation. The helper builds the parameter and maps each input to the result of match on a
 * one-entry map. Each assertion therefore lists the expected result for each input, in order.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.internal.EventParam
import com.obnenor.gandalf.model.internal.match
import org.junit.Assert.assertEquals
import org.junit.Test

class EventParamTest {

    private fun param(type: String, operation: String, value: Any?, valueFrom: Int? = null, valueTo: Int? = null) =
        EventParam("p", type, operation, value, valueFrom, valueTo)

    private fun EventParam.matches(vararg inputs: Any?) = inputs.map { match(mapOf("p" to it)) }

    @Test
    fun `numbers compare by their rule and a period counts from its start`() {
        assertEquals(listOf(false, true, true), param("int", ">=", 3.0).matches(2L, 3L, 7.9))
        // With value 5 and range 3 to 10, 3 and 8 match (8 is 3 + 5); 4 is off the step, and 13,
        // though 10 past 3, lies beyond the upper bound 10.
        assertEquals(listOf(true, false, true, false), param("int", "//", 5.0, valueFrom = 3, valueTo = 10).matches(3, 4, 8, 13))
        // A zero period is expected to match only the start value 2, not 4.
        assertEquals(listOf(true, false), param("int", "//", 0.0, valueFrom = 2).matches(2, 4))
        // The entry x in the list is not expected to stop 3 from matching.
        assertEquals(listOf(true, false), param("int_counter", "in", "1,x,3").matches(3, 2))
        assertEquals(listOf(false, true), param("float", "<", 1.5).matches(1.5, 1.49))
    }

    @Test
    fun `strings, choices, dates and booleans`() {
        assertEquals(listOf(true, false), param("string", "match", "^vip").matches("vip_gold", "not_vip"))
        assertEquals(listOf(false, true), param("choice", "notin", listOf("a", "b")).matches("a", "c"))
        assertEquals(listOf(true, false), param("date", ">", "2024-01-01").matches("2024-06-01", 0L))
        assertEquals(listOf(true, false), param("datetime", "=", 1.0).matches(1500L, 2000L))
        // isnot true matches false only; the string "false" is not taken as the boolean.
        assertEquals(listOf(true, false, false), param("bool", "isnot", true).matches(false, true, "false"))
    }

    @Test
    fun `a missing value or an unknown type or operation never matches`() {
        assertEquals(listOf(false), param("int", "!=", 1.0).matches(null))
        assertEquals(listOf(false), param("int", "~", 1.0).matches(1))
        assertEquals(listOf(false), param("list", "in", "1").matches(1))
    }
}
