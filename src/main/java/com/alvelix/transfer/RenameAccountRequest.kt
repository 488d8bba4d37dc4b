/*
 * Sends the new name with the account token and returns the JSON response as is.
 */
package com.alvelix.transfer

import com.alvelix.transfer.core.Account
import com.alvelix.transfer.core.Api
import org.json.JSONObject

internal class RenameAccountRequest(
    private val acc: Account,
    private val name: String,
) {
    operator fun invoke(): JSONObject = Api.renameUser(acc.token, name)
}
