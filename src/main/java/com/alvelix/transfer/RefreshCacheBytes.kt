/*
 * Returns the size dirSize reports for the app cache directory.
 */
package com.alvelix.transfer

internal class RefreshCacheBytes(private val viewModel: BeamViewModel) {
    operator fun invoke(): Long = dirSize(viewModel.ctx.cacheDir)
}
