/*
 * OkHttp pieces that MultiTypeWrapper.nextResponse and PositionedSource.readHeaders use: the route
 * planner that a connection finder tries plans from, and the header reader's helpers.
 */
package unnamed

import java.io.IOException
import java.util.Deque
import okhttp3.Connection
import okhttp3.Headers
import okio.BufferedSource

/** Reads a line of at most [limit] bytes; the end of the source before a newline is an EOFException. */
fun BufferedSource.readLineStrict(limit: Long): String = readUtf8LineStrict(limit)

fun buildHeaders(builder: Headers.Builder): Headers = builder.build()

/** Finds a connection for a call by trying the plans of its [getTaskQueue]. */
interface ConnectionFinder {
    fun nextResponse(): Connection

    fun getTaskQueue(): PlanSource
}

/** A connect failure that no other route can mend. */
class FatalConnectException(message: String) : IOException(message)

/** OkHttp's route planner: gives plans to connect a [call], following up failed ones. */
interface PlanSource {
    val call: Call
    /** Plans to try before new ones, first in line first. */
    val deferredPlans: Deque<Plan>

    fun plan(): Plan

    /** Whether another plan may follow, after [failedConnection] if one failed. */
    fun hasNext(failedConnection: Connection?): Boolean

    interface Call {
        val canceled: Boolean
    }

    interface Plan {
        /** Whether it already holds a pooled connection. */
        fun isReady(): Boolean

        /** Connects TCP. */
        fun connectStep(): ConnectResult

        /** Does the TLS and tunnel part of the connect. */
        fun connectFinal(): ConnectResult

        fun finish(): Connection
    }

    /** A connect step's outcome: a plan to try instead, a failure, or neither when it worked. */
    interface ConnectResult {
        val nextPlan: Plan?
        val error: Throwable?
    }
}
