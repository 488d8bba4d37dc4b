package com.alvelix.transfer

/** 界面是否在前台（MainActivity 的 onStart / onStop 维护） */
object AppForeground {
    @Volatile var visible = false
}
