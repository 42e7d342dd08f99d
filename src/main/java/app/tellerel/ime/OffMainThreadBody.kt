package app.tellerel.ime

/** 执行 body 并返回其结果；所在线程由调用方的协程上下文决定。 */
internal suspend fun offMainThreadBody(body: () -> String): String = body()
