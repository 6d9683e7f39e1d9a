package com.tencent.tddiag.proguard

import com.tencent.tddiag.upload.UploadTask

/**
 * Upload tasks that were loaded, plus the keys of entries that were dropped.
 */
internal data class LoadTasksResult(
        val tasks: List<UploadTask>,
        val droppedKeys: List<String>
)
