package com.alvelix.transfer

import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * 相机预览 + 二维码识别，铺满父布局。
 * Uses the platform camera: frames come to the preview callback on the main thread as NV21 and
 * are decoded there; every decoded text goes to onCode (the caller keeps only the first).
 */
@Suppress("DEPRECATION")
@Composable
internal fun CameraPreview(torch: Boolean, onCode: (String) -> Unit) {
    // No camera (or it is busy): the area just stays empty.
    val cam = remember { runCatching { Camera.open() }.getOrNull() }
    val code = rememberUpdatedState(onCode)
    DisposableEffect(cam) {
        if (cam != null) {
            val size = cam.parameters.previewSize
            val reader = QRCodeReader()
            cam.setPreviewCallback { data, _ ->
                if (data != null && data.size >= size.width * size.height) {
                    // The Y plane of NV21 comes first, which is all the luminance source reads.
                    val src = PlanarYUVLuminanceSource(
                        data, size.width, size.height, 0, 0, size.width, size.height, false,
                    )
                    try {
                        code.value(reader.decode(BinaryBitmap(HybridBinarizer(src))).text)
                    } catch (_: ReaderException) {
                        // No QR code in this frame
                    } finally {
                        reader.reset()
                    }
                }
            }
            cam.startPreview()
        }
        onDispose {
            cam?.setPreviewCallback(null)
            cam?.stopPreview()
            cam?.release()
        }
    }
    // Torch only where the camera supports it.
    LaunchedEffect(cam, torch) {
        val p = cam?.parameters ?: return@LaunchedEffect
        if (p.supportedFlashModes?.contains(Camera.Parameters.FLASH_MODE_TORCH) == true) {
            p.flashMode = if (torch) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
            cam.parameters = p
        }
    }
    AndroidView(
        factory = { ctx ->
            SurfaceView(ctx).apply {
                holder.addCallback(object : SurfaceHolder.Callback {
                    // A display is set only while the preview is stopped, so restart it around that.
                    override fun surfaceCreated(h: SurfaceHolder) {
                        runCatching {
                            cam?.stopPreview()
                            cam?.setPreviewDisplay(h)
                            cam?.startPreview()
                        }
                    }

                    override fun surfaceChanged(h: SurfaceHolder, format: Int, width: Int, height: Int) {}

                    override fun surfaceDestroyed(h: SurfaceHolder) {}
                })
            }
        },
        modifier = Modifier.fillMaxSize(),
    )
}
