/*
 * Holds a single Model value, read through currentValue and replaced through write.
 */
package com.elnezo.cuebiqsdk.sdk2.storage

import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError
import com.elnezo.cuebiqsdk.kotlinfeat.QTry

internal interface Storage<Model> {
    fun write(value: Model): QTry<Unit, ElnezoError>
    val currentValue: Model
    /**
     * Builds the new value from currentValue with f and returns whatever write returns.
     */
    fun modify(
            f: Model.() -> Model
    ) : QTry<Unit, ElnezoError> =
            write(currentValue.f())
}
