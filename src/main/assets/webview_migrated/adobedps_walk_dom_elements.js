/*
 * Walks from a touched element up through its ancestors to find one that can still scroll in the
 * direction of a move, so the event bridge reports that move as used by the page and the viewer
 * does not turn the page. With no such element it asks the viewer (api15CanScroll) whether the
 * page itself scrolls that way.
 */
(function (window, document) {
    var adobeDPS = window.adobeDPS = window.adobeDPS || {};
    var nativeOverlay = window._adobedps_native_overlay;

    function canScrollElement(element, deltaX, deltaY) {
        var style = window.getComputedStyle(element);
        if (Math.abs(deltaX) > Math.abs(deltaY)) {
            if (!/(auto|scroll)/.test(style.overflowX) || element.scrollWidth <= element.clientWidth) { return false; }
            return deltaX > 0 ? element.scrollLeft + element.clientWidth < element.scrollWidth : element.scrollLeft > 0;
        }
        if (!/(auto|scroll)/.test(style.overflowY) || element.scrollHeight <= element.clientHeight) { return false; }
        return deltaY > 0 ? element.scrollTop + element.clientHeight < element.scrollHeight : element.scrollTop > 0;
    }

    adobeDPS.walkDomElements = {
        canScrollFrom: function (element, deltaX, deltaY) {
            if (deltaX === 0 && deltaY === 0) { return false; }
            for (var node = element; node && node.nodeType === 1 && node !== document.documentElement && node !== document.body; node = node.parentNode) {
                if (canScrollElement(node, deltaX, deltaY)) { return true; }
            }
            if (nativeOverlay && nativeOverlay.api15CanScroll) {
                return nativeOverlay.api15CanScroll(Math.round(window.pageXOffset), Math.round(window.pageYOffset),
                    Math.round(deltaX), Math.round(deltaY)) === true;
            }
            return false;
        }
    };
})(window, document);
