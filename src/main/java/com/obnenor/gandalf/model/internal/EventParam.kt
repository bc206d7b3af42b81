/*
 * Decides whether an event's input map satisfies one EventParam condition. match looks up the
 * param's name, then dispatches on its type string to a private matcher. That matcher casts both
 * the input and the param's value to the expected kind and applies the operation string. A failed
 * cast, unknown type or unknown operation yields false rather than throwing. int_counter reuses
 * the array and int matchers, choosing between them by operation.
 */
package com.obnenor.gandalf.model.internal

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Shared formatter used by matchDate to turn a numeric input, read as epoch milliseconds, into the
 * same yyyy-MM-dd form as the target strings.
 */
val dateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)


fun EventParam.match(input: Map<String, Any?>): Boolean {
    // A missing key and a key mapped to null both fail here, before the type is looked at.
    val inputValue = input[name] ?: return false
    return when (type) {
        "array" -> matchArray(inputValue)
        "int" -> matchInt(inputValue)
        "int_counter" -> matchIntCounter(inputValue)
        "string" -> matchString(inputValue)
        "choice" -> matchChoice(inputValue)
        "float" -> matchFloat(inputValue)
        "date" -> matchDate(inputValue)
        "datetime" -> matchDateTime(inputValue)
        "bool" -> matchBool(inputValue)
        else -> false
    }
}


private fun EventParam.matchBool(rawInput: Any?): Boolean {
    val input = (rawInput as? Boolean) ?: return false
    val targetValue = (value as? Boolean) ?: return false
    return when (operation) {
        "is" -> input == targetValue
        "isnot" -> input != targetValue
        else -> false
    }
}

private fun EventParam.matchInt(rawInput: Any?): Boolean {
    // toInt truncates fractions, so an input of 2.9 compared with "=" against 2 matches.
    val input = (rawInput as? Number)?.toInt() ?: return false
    val targetValue = (value as? Number)?.toInt() ?: return false

    return when (operation) {
        "//" -> input.matchPosition(targetValue, valueFrom, valueTo)
        "=" -> input == targetValue
        "!=" -> input != targetValue
        ">" -> input > targetValue
        "<" -> input < targetValue
        ">=" -> input >= targetValue
        "<=" -> input <= targetValue
        else -> false
    }
}

/**
 * True when the value lies on the sequence start, start+period, start+2*period and so on, never
 * above valueTo; start defaults to period. With period 3 and no bounds, 3, 6 and 9 match but 0 and
 * 4 do not; with period 0 only the start itself matches, and the modulo is never reached.
 */
private fun Int.matchPosition(period: Int, valueFrom: Int?, valueTo: Int?): Boolean {
    if (valueTo != null) {
        if (this > valueTo) return false
    }
    val intValueFrom = valueFrom ?: period
    return this == intValueFrom || (this > intValueFrom && period != 0 && ((this - intValueFrom) % period) == 0)
}

private fun EventParam.matchFloat(rawInput: Any?): Boolean {
    val input = (rawInput as? Number)?.toFloat() ?: return false
    val targetValue = (value as? Number)?.toFloat() ?: return false

    return when (operation) {
        "=" -> input == targetValue
        "!=" -> input != targetValue
        ">" -> input > targetValue
        "<" -> input < targetValue
        ">=" -> input >= targetValue
        "<=" -> input <= targetValue
        else -> false
    }
}

private fun EventParam.matchString(rawInput: Any?): Boolean {
    val input = (rawInput as? String) ?: return false
    val targetValue = (value as? String) ?: return false

    return when (operation) {
        "=" -> input == targetValue
        "!=" -> input != targetValue
        "match" -> {
            // Partial match, so pattern "ab" matches "xaby"; an invalid pattern makes the Regex
            // constructor throw.
            Regex(targetValue).containsMatchIn(input)
        }
        else -> false
    }
}

private fun EventParam.matchChoice(rawInput: Any?): Boolean {
    val input = (rawInput as? String) ?: return false
    val values = (value as? List<String>) ?: return false

    return when (operation) {
        "in" -> values.contains(input)
        "notin" -> !values.contains(input)
        else -> false
    }
}

private fun EventParam.matchDate(rawInput: Any?): Boolean {
    val targetValue = (value as? String) ?: return false
    // Numbers are formatted into date strings, while strings are compared as given.
    val input = when (rawInput) {
        is Number -> dateFormatter.format(rawInput.toLong())
        is String -> rawInput
        else -> return false
    }

    // Plain string comparison; zero-padded yyyy-MM-dd strings sort in calendar order, so the
    // ordering operators work.
    return when (operation) {
        "=" -> input == targetValue
        "!=" -> input != targetValue
        ">" -> input > targetValue
        "<" -> input < targetValue
        ">=" -> input >= targetValue
        "<=" -> input <= targetValue
        else -> false
    }
}

private fun EventParam.matchDateTime(rawInput: Any?): Boolean {
    val targetValue = (value as? Number)?.toLong() ?: return false
    // Only the input is divided by 1000, using integer division, so 1500999 becomes 1500 and
    // equals a target of 1500.
    val input = (rawInput as? Number)?.toLong()?.div(1000) ?: return false

    return when (operation) {
        "=" -> input == targetValue
        "!=" -> input != targetValue
        ">" -> input > targetValue
        "<" -> input < targetValue
        ">=" -> input >= targetValue
        "<=" -> input <= targetValue
        else -> false
    }
}

private fun EventParam.matchArray(rawInput: Any?): Boolean {
    val input = (rawInput as? Number)?.toInt() ?: return false
    // The target is a comma-separated list and entries that fail to parse are dropped, so "1,2,
    // 3,x" gives [1, 2] because " 3" keeps its space.
    val values = (value as? String)?.split(",")?.mapNotNull { it.toIntOrNull() } ?: return false

    return when (operation) {
        "in" -> values.contains(input)
        "notin" -> !values.contains(input)
        else -> false
    }
}

private fun EventParam.matchIntCounter(rawInput: Any?): Boolean {
    // The operation alone decides whether the value is treated as an id list or as a single
    // integer.
    val isArrayOperation = listOf("in", "notin").any { operation == it }
    val isIntOperation = listOf("=", "//", ">", "<", ">=", "<=", "!=").any { operation == it }
    return when {
        isArrayOperation -> matchArray(rawInput)
        isIntOperation -> matchInt(rawInput)
        else -> false
    }
}
