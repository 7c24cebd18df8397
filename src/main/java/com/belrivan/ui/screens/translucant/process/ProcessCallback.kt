/*
 * Callback reporting a changed VoomieMakeModel or a chosen, possibly null, file path.
 */
package com.belrivan.ui.screens.translucant.process

import com.belrivan.model.VoomieMakeModel

interface ProcessCallback {
    fun onModelChanged(voomieModel: VoomieMakeModel)
    fun onPathChosen(filePath: String?)
}
