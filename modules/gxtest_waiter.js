// Readiness check of a GeneXus page, run by Webdriver.waitGeneXus on every poll through executeScript.
// GeneXus pages run their server events through XMLHttpRequest (and fetch). On its first run in a
// page this script wraps XMLHttpRequest.prototype.send and window.fetch once, counting each request
// up when it starts and down on loadend (after the page's own answer handler) or when it settles.
// The page is ready when the document has loaded and no such request is pending.
if (!window.gxtestPendingRequests) {
    var pending = window.gxtestPendingRequests = { count: 0 };
    var originalSend = XMLHttpRequest.prototype.send;
    XMLHttpRequest.prototype.send = function () {
        pending.count++;
        this.addEventListener('loadend', function () { pending.count--; });
        return originalSend.apply(this, arguments);
    };
    if (window.fetch) {
        var originalFetch = window.fetch;
        window.fetch = function () {
            pending.count++;
            return originalFetch.apply(this, arguments).finally(function () { pending.count--; });
        };
    }
}
return document.readyState === 'complete' && window.gxtestPendingRequests.count === 0;
