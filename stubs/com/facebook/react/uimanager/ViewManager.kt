// Stand-in for React Native's ViewManager, which needs a device's JavaScript engine to render.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
