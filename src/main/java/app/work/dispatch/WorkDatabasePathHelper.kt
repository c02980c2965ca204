/*
 * Holds a log tag and the suffixes of SQLite companion files.
 */
package app.work.dispatch

import worker.WorkLog

object WorkDatabasePathHelper {

    val logTag: String = WorkLog.tagWithPrefix("WrkDbPathHelper")

    val journalSuffixes: Array<String> = arrayOf("-journal", "-shm", "-wal")
}
