package app.eventtracking

import androidx.annotation.RestrictTo
import crashguard.CrashGuard
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashSet
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Auto event rule class.
 *
 * The rule consists of a key, a value, and keywords.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class EventFilterRule private constructor(
    private val name: String,
    private val keywords: List<String>,
    private val value: String,
) {

    fun getKeywords(): List<String>? {
        if (CrashGuard.isCrashing(this)) return null
        return try {
            // Returns a copy, so callers cannot change this rule's keywords.
            ArrayList(keywords)
        } catch (th: Throwable) {
            CrashGuard.handleThrowable(th, this)
            null
        }
    }

    fun getName(): String? {
        if (CrashGuard.isCrashing(this)) return null
        return try {
            name
        } catch (th: Throwable) {
            CrashGuard.handleThrowable(th, this)
            null
        }
    }

    fun getValue(): String? {
        if (CrashGuard.isCrashing(this)) return null
        return try {
            value
        } catch (th: Throwable) {
            CrashGuard.handleThrowable(th, this)
            null
        }
    }

    companion object {
        /**
         * Set of all auto event rules.
         */
        private val allRules: MutableSet<EventFilterRule> = CopyOnWriteArraySet<EventFilterRule>()

        fun getAllRules(): MutableSet<EventFilterRule>? {
            if (CrashGuard.isCrashing(EventFilterRule::class.java)) return null
            return try {
                allRules
            } catch (th: Throwable) {
                CrashGuard.handleThrowable(th, EventFilterRule::class.java)
                null
            }
        }

        /**
         * Clear [allRules] and fill it with the rules parsed from the json string.
         *
         * @param rulesFromServer A json string of rules set from the server.
         */
        fun updateRules(rulesFromServer: String) {
            try {
                // Cleared before parsing, so a string that is not a JSON object leaves no rules at
                // all.
                getAllRules()!!.clear()
                parseRules(JSONObject(rulesFromServer))
            } catch (e: JSONException) {
                // Malformed rules leave the set empty.
            }
        }

        private fun parseRules(rulesJSON: JSONObject) {
            val it = rulesJSON.keys()
            while (it.hasNext()) {
                val key = it.next()
                // Entries whose value is not a JSON object are skipped.
                val ruleJson = rulesJSON.optJSONObject(key) ?: continue
                val keywords = ruleJson.optString("k")
                val value = ruleJson.optString("v")
                // optString returns an empty string for a missing "k", so such rules are dropped;
                // a missing "v" becomes an empty value.
                if (keywords.isEmpty()) continue
                // Keywords are split on commas without trimming: "buy, pay" gives "buy" and "
                // pay".
                getAllRules()!!.add(
                    EventFilterRule(
                        name = key,
                        keywords = keywords.split(","),
                        value = value
                    )
                )
            }
        }

        /**
         * Get rule names from [allRules],
         *
         * @return A set of the rule names.
         */
        fun getRuleNames(): Set<String?> {
            val ruleNames = HashSet<String?>()
            for (rule in getAllRules()!!) {
                ruleNames.add(rule.getName())
            }
            return ruleNames
        }


        /**
         * Get a copy of the rules set in [allRules].
         *
         * @return A set of the rules
         */
        fun getRules(): Set<EventFilterRule> {
            // A snapshot copy; later updateRules calls do not change the returned set.
            return HashSet(getAllRules()!!)
        }

    }
}
