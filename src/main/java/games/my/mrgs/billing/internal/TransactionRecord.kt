/*
 * Holds a transaction id with its user id and time, and converts to and from a JSONObject under
 * three fixed keys. Equality and hashing depend only on the two ids.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.MRGS
import org.json.JSONException
import org.json.JSONObject

private const val J_TRANSACTION_ID = "transaction"
private const val J_TRANSACTION_TIME = "transactionTime"
private const val J_USER_ID = "userId"

class TransactionRecord @JvmOverloads constructor(
    val transactionId: String,
    val userId: String,
    val transactionTime: Long = MRGS.timeUnix().toLong()
) {

    /**
     * Missing keys do not throw: the ids become empty strings and the time becomes 0.
     */
    constructor(jsonObject: JSONObject) : this(
        transactionId = jsonObject.optString(J_TRANSACTION_ID, ""),
        userId = jsonObject.optString(J_USER_ID, ""),
        transactionTime = jsonObject.optLong(J_TRANSACTION_TIME)
    )

    /**
     * transactionTime is left out, so the same transaction recorded at different times counts as
     * equal. hashCode uses the same two fields to stay consistent with this.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || TransactionRecord::class.java != other.javaClass) return false
        val that = other as TransactionRecord
        return transactionId == that.transactionId && userId == that.userId
    }

    override fun hashCode(): Int {
        var result = transactionId.hashCode()
        result = 31 * result + userId.hashCode()
        return result
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().apply {
        put(J_TRANSACTION_ID, transactionId)
        put(J_USER_ID, userId)
        put(J_TRANSACTION_TIME, transactionTime)
    }
}
