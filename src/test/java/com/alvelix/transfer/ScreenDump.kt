/*
 * Reads what a Robolectric-hosted activity shows. texts walks the view tree from the decor view
 * and, at each Compose root, walks its unmerged semantics tree depth first. It lists every node
 * that carries text, indented by depth and followed by its bounds in the root. png draws the decor
 * view into an ARGB_8888 bitmap of its current size and writes it out as a PNG.
 */
package com.alvelix.transfer

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File

/** Helpers usable from any Robolectric test: list the texts on screen, draw the window into a PNG. */
object ScreenDump {
    fun texts(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        fun walkSemantics(n: SemanticsNode, depth: Int) {
            // A node with several text values joins them with the default ", " separator.
            val texts = n.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
            if (texts != null) out += "  ".repeat(depth) + texts + "  @" + n.boundsInRoot
            n.children.forEach { walkSemantics(it, depth + 1) }
        }
        fun walkViews(v: View) {
            // The unmerged tree keeps child texts as separate lines instead of folding them into
            // their parents.
            if (v is RootForTest) walkSemantics(v.semanticsOwner.unmergedRootSemanticsNode, 0)
            if (v is ViewGroup) for (i in 0 until v.childCount) walkViews(v.getChildAt(i))
        }
        walkViews(activity.window.decorView)
        return out
    }

    fun png(activity: Activity, file: File): File {
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // The parent folder is created first, so a fresh target folder does not make the write
        // fail.
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
