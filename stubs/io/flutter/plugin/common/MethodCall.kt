// Stands in for Flutter's embedding, which no registry here serves: only the members called.
package io.flutter.plugin.common

class MethodCall(val arguments: Any?)
