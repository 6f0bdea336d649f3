/*
 * Sends links that would open a new window to the viewer (_adobedps_native_overlay.openInNewWindow):
 * window.open(url) and clicks on links with target="_blank". The viewer routes navto:/goto: links,
 * opens file and http links in the app and hands anything else to another app.
 */
(function (window, document) {
    var nativeOverlay = window._adobedps_native_overlay;
    if (!nativeOverlay || window.__adobedpsNewWindowsInstalled) {
        return;
    }
    window.__adobedpsNewWindowsInstalled = true;

    window.open = function (url) {
        if (url) {
            var anchor = document.createElement("a");
            anchor.href = url;
            nativeOverlay.openInNewWindow(anchor.href);
        }
        return null;
    };

    document.addEventListener("click", function (event) {
        var node = event.target;
        while (node && node.nodeName !== "A") { node = node.parentNode; }
        if (node && node.href && (node.getAttribute("target") || "").toLowerCase() === "_blank") {
            event.preventDefault();
            nativeOverlay.openInNewWindow(node.href);
        }
    }, false);
})(window, document);
