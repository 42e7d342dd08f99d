package app.tellerel.ime

import java.io.File

/** 删除某个远程方案，成功返回 null，否则返回错误信息。 */
internal fun removeRemote(scheme: SchemeCatalog.Scheme, root: File): String? =
    RemoteCatalog.remove(root, scheme.id)
