/*
 * Scrolls the page down and up for ever. Settings come from the global __nvAutoScroll, set just
 * before this script: element (a selector; "body" scrolls the whole page), downDelay and upDelay
 * (seconds to wait at the top before going down, and at the bottom before going up), downSpeed
 * and upSpeed (pixels per second).
 *
 * The script is run as a javascript: URL, where line breaks are dropped and percent signs are
 * decoded, so every statement ends with a semicolon, comments are block comments only, and no
 * percent sign is used.
 */
(function () {
    var conf = window.__nvAutoScroll;
    if (!conf) {
        return;
    }
    if (window.__nvAutoScrollTimer) {
        clearInterval(window.__nvAutoScrollTimer);
    }

    var TICK_MS = 40;

    function scroller() {
        var el = conf.element ? document.querySelector(conf.element) : null;
        if (!el || el === document.body || el === document.documentElement) {
            el = document.scrollingElement || document.documentElement || document.body;
        }
        return el;
    }

    function maxScroll(el) {
        return Math.max(0, el.scrollHeight - el.clientHeight);
    }

    var state = 'waitDown';
    var waitUntil = Date.now() + conf.downDelay * 1000;
    var position = scroller().scrollTop;
    var last = Date.now();

    window.__nvAutoScrollTimer = setInterval(function () {
        var now = Date.now();
        var seconds = (now - last) / 1000;
        last = now;
        var el = scroller();
        var max = maxScroll(el);
        if (state === 'waitDown' || state === 'waitUp') {
            if (now >= waitUntil) {
                state = state === 'waitDown' ? 'down' : 'up';
                position = el.scrollTop;
            }
            return;
        }
        if (state === 'down') {
            position = Math.min(max, position + conf.downSpeed * seconds);
            el.scrollTop = Math.round(position);
            if (position >= max) {
                state = 'waitUp';
                waitUntil = now + conf.upDelay * 1000;
            }
        } else {
            position = Math.max(0, position - conf.upSpeed * seconds);
            el.scrollTop = Math.round(position);
            if (position <= 0) {
                state = 'waitDown';
                waitUntil = now + conf.downDelay * 1000;
            }
        }
    }, TICK_MS);
})();
