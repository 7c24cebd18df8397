/*
 * Pairs an Android Paint with the Serializable marker interface.
 */
package paint.state

import android.graphics.Paint
import java.io.Serializable

/**
 * Serializable brush object
 */
class SerializablePaint() : Paint(), Serializable {
    constructor(flags: Int) : this() {}
}
