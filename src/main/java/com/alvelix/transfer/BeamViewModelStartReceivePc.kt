/*
 * Downloads a URL into a directory, feeding progress to the model and stopping once the model's
 * session moves past my.
 */
package com.alvelix.transfer

import com.alvelix.transfer.core.Api
import java.io.File
import java.io.IOException

internal fun downloadPc(model: BeamViewModel, url: String, dir: File, name: String, my: Int) {
    Api.download(
        url,
        resolveInside(dir, name),
        { cur, total ->
            model.publish(cur, total)
        },
        // cancelled once a newer session has started
        { my != model.session },
    )
}

private fun resolveInside(dir: File, name: String): File {
    val base = dir.canonicalFile
    val target = File(dir, name).canonicalFile
    // Rejects names such as "../x" that resolve outside dir, and names resolving to dir itself.
    if (target == base || !target.toPath().startsWith(base.toPath())) {
        throw IOException("Invalid file name: $name")
    }
    return File(dir, name)
}
