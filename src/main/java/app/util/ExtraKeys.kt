/*
 * Builds string keys for extras from a name prefix, an optional class simple name and the extra
 * name.
 */
package app.util

class ExtraKeys {
    companion object Keys {
        var prefix = ""
            private set

        fun <T> buildKey(
            extraName: String, clazz: Class<T>? = null,
            packageName: String = prefix
        ): String {
            // A non-blank prefix wins over packageName; e.g. blank prefix, packageName "a", class
            // User and name "ID" give "a_User_EXTRA_ID", and a null class gives "a__EXTRA_ID".
            val name = if (prefix.isNotBlank()) prefix else packageName
            return "${name}_${clazz?.simpleName ?: ""}_EXTRA_$extraName"
        }
    }
}
