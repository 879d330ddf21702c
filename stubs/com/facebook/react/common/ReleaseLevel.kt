// Stand-in for React Native's ReleaseLevel, which needs a device's JavaScript engine to mean anything.
package com.facebook.react.common

enum class ReleaseLevel { STABLE }
