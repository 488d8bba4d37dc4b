/*
 * Returns the activity's own view model store when invoked, so view models are scoped to that
 * activity.
 */
package com.alvelix.transfer

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProducer(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
