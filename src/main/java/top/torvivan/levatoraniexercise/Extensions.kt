/*
 * Loops over a JSONArray by index and passes each element to the block as a JSONObject.
 */
package top.torvivan.levatoraniexercise

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
fun JSONArray.forEach(block: (JSONObject) -> Unit) {
    for (n in 0 until length()) {
        block.invoke(this.getJSONObject(n))
    }
}
