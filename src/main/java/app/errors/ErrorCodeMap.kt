/*
 * Holds a fixed, ordered table that maps each r_2 error constant to an a_2 instance built from an
 * integer code.
 */
package app.errors

import S1.a_2
import u5.r_2

abstract class ErrorCodeMap {
    companion object {
        /**
         * linkedMapOf keeps insertion order, so iteration starts with UNKNOWN_ERR and follows the
         * listed order.
         */
        @JvmField
        val errorMap = linkedMapOf(
            r_2.UNKNOWN_ERR to a_2(26),
            r_2.ABORT_ERR to a_2(0),
            r_2.ATTESTATION_NOT_PRIVATE_ERR to a_2(16),
            r_2.CONSTRAINT_ERR to a_2(1),
            r_2.DATA_ERR to a_2(3),
            r_2.INVALID_STATE_ERR to a_2(10),
            r_2.ENCODING_ERR to a_2(4),
            r_2.NETWORK_ERR to a_2(12),
            r_2.NOT_ALLOWED_ERR to a_2(14),
            r_2.NOT_SUPPORTED_ERR to a_2(17),
            r_2.SECURITY_ERR to a_2(22),
            r_2.TIMEOUT_ERR to a_2(24)
        )
    }
}
