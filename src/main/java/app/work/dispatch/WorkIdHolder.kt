/*
 * Wraps one WorkSpecId in a read-only property, adding no behaviour.
 */
package app.work.dispatch

import state.WorkSpecId

class WorkIdHolder(val workId: WorkSpecId)
