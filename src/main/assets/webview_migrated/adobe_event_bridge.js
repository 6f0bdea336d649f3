/*
 * Event bridge, injected by DpsSystemWebViewClient when a page has finished loading.
 * - Defines adobeDPS.Gesture.navigationChangedSignal, which the viewer dispatches with the new
 *   state whenever page script changes viewer navigation.
 * - Gives page script adobeDPS.Gesture calls that go to the viewer's adobeDPSHTMLNative object.
 * - Reports touch events to _adobedps_native_overlay.jsEvent so the viewer can decide whether a
 *   swipe scrolls the page or turns it.
 * Safe to inject more than once.
 */
(function (window, document) {
    var adobeDPS = window.adobeDPS = window.adobeDPS || {};
    var gesture = adobeDPS.Gesture = adobeDPS.Gesture || {};
    var nativeNavigation = window.adobeDPSHTMLNative;
    var nativeOverlay = window._adobedps_native_overlay;

    if (!gesture.navigationChangedSignal) {
        var handlers = [];
        gesture.navigationChangedSignal = {
            add: function (handler) { handlers.push(handler); },
            remove: function (handler) {
                var index = handlers.indexOf(handler);
                if (index >= 0) { handlers.splice(index, 1); }
            },
            dispatch: function (isEnabled) {
                var current = handlers.slice();
                for (var i = 0; i < current.length; i++) { current[i](isEnabled); }
            }
        };
    }

    if (nativeNavigation) {
        gesture.disableNavigation = function () { return nativeNavigation.setViewerNavigationEnabled(false); };
        gesture.enableNavigation = function () { return nativeNavigation.setViewerNavigationEnabled(true); };
        gesture.isNavigationEnabled = function () { return nativeNavigation.isViewerNavigationEnabled(); };
        gesture.toggleNavigationUI = function () { return nativeNavigation.toggleNavigationUI(); };
        gesture.relinquishCurrentGesture = function () { return nativeNavigation.relinquishCurrentGesture(); };
        adobeDPS.setApiVersion = function (version, revision) {
            return nativeNavigation.onSetApiVersion(String(version), String(revision || ""));
        };
    }

    if (!nativeOverlay || window.__adobedpsEventBridgeInstalled) {
        return;
    }
    window.__adobedpsEventBridgeInstalled = true;

    var lastX = 0;
    var lastY = 0;

    function report(event, deltaX, deltaY) {
        var consumed = event.defaultPrevented === true;
        // A scrollable element under the finger takes the move itself (adobedps_walk_dom_elements.js).
        if (!consumed && event.type === "touchmove" && adobeDPS.walkDomElements) {
            consumed = adobeDPS.walkDomElements.canScrollFrom(event.target, deltaX, deltaY);
        }
        nativeOverlay.jsEvent(event.type,
            Math.round(window.pageXOffset), Math.round(window.pageYOffset),
            Math.round(deltaX), Math.round(deltaY), consumed);
    }

    // Listeners on window in the bubble phase run after the page's own handlers, so
    // defaultPrevented tells whether the page used the event.
    window.addEventListener("touchstart", function (event) {
        var touch = event.touches[0];
        if (touch) { lastX = touch.clientX; lastY = touch.clientY; }
        report(event, 0, 0);
    }, false);

    window.addEventListener("touchmove", function (event) {
        var touch = event.touches[0];
        var deltaX = 0;
        var deltaY = 0;
        if (touch) {
            // Positive deltas mean the content would move right or down.
            deltaX = lastX - touch.clientX;
            deltaY = lastY - touch.clientY;
            lastX = touch.clientX;
            lastY = touch.clientY;
        }
        report(event, deltaX, deltaY);
    }, false);

    window.addEventListener("touchend", function (event) { report(event, 0, 0); }, false);
    window.addEventListener("touchcancel", function (event) { report(event, 0, 0); }, false);
})(window, document);
