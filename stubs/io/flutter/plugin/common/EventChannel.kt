/*
 * Stand-in for Flutter's EventChannel, which no registry here serves: only the members that
 * SpeechCapture uses.
 */
package io.flutter.plugin.common

class EventChannel {

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)

        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)

        fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?)
    }
}
