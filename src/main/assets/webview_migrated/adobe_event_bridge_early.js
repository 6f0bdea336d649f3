/*
 * Injected when a migrated page starts loading, before its own scripts run: defines the
 * adobeDPS.Gesture.navigationChangedSignal that those scripts and the viewer use. The full event
 * bridge (adobe_event_bridge.js) follows when the page has finished loading.
 */
(function (window) {
    var adobeDPS = window.adobeDPS = window.adobeDPS || {};
    var gesture = adobeDPS.Gesture = adobeDPS.Gesture || {};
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
})(window);
