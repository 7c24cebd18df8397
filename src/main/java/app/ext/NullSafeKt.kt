/*
 * Each helper runs a block only when every argument is non-null and returns null otherwise.
 * letAll4 and letAll3 nest into the next smaller helper.
 */
package app.ext

fun <T1: Any, T2: Any, T3: Any, T4: Any, R: Any> letAll4(
    p1: T1?,
    p2: T2?,
    p3: T3?,
    p4: T4?,
    block: (T1, T2, T3, T4) -> R?
): R? = letAll3(p1, p2, p3) { t1, t2, t3 ->
    p4?.let { block(t1, t2, t3, it) }
}

fun <T1: Any, T2: Any, T3: Any, R: Any> letAll3(
    p1: T1?,
    p2: T2?,
    p3: T3?,
    block: (T1, T2, T3) -> R?
): R? = letAll2(p1, p2) { t1, t2 ->
    p3?.let { block(t1, t2, it) }
}

/**
 * For example, letAll2(1, null) { a, b -> a + b } returns null without calling the block.
 */
fun <T1: Any, T2: Any, R: Any> letAll2(
    p1: T1?,
    p2: T2?,
    block: (T1, T2) -> R?
): R? = p1?.let { item -> p2?.let { block(item, it) } }
