/*
 * Video page support, run once the page is ready. It makes the page's video fill the window and
 * play, and watches it while the global videoTestActive is true (the player sets it to false when
 * the page stops): a paused video is played again, a stalled video is reloaded, and a video that
 * stays stalled reloads the whole page. Each page reload waits longer before the next one; the
 * player counts page loads in nvPageReloadCount. With SHOW_DEBUG_BOX a box shows the video state.
 *
 * Called by the player: __onPlayVideo() and __onReloadVideo().
 *
 * The script is run as a javascript: URL, where line breaks are dropped and percent signs are
 * decoded, so every statement ends with a semicolon, comments are block comments only, and no
 * percent sign is used.
 */
var videoTestActive = true;

(function () {
    var CHECK_MS = 1000;
    var STALL_RELOAD_CHECKS = 10;
    var reloadCount = window.nvPageReloadCount || 0;
    var pageReloadChecks = 30 * (reloadCount + 1);
    var showDebug = typeof SHOW_DEBUG_BOX !== 'undefined' && SHOW_DEBUG_BOX;

    var lastTime = -1;
    var stalledChecks = 0;
    var checksSinceReload = 0;
    var videoReloads = 0;
    var debugBox = null;

    function findVideo() {
        var videos = document.getElementsByTagName('video');
        return videos.length ? videos[0] : null;
    }

    function fillWindow(video) {
        if (video.__nvStyled) {
            return;
        }
        video.__nvStyled = true;
        document.documentElement.style.background = 'black';
        document.body.style.margin = '0';
        document.body.style.background = 'black';
        document.body.style.overflow = 'hidden';
        video.style.position = 'fixed';
        video.style.left = '0';
        video.style.top = '0';
        video.style.width = window.innerWidth + 'px';
        video.style.height = window.innerHeight + 'px';
        video.style.objectFit = 'contain';
        video.style.background = 'black';
        video.style.zIndex = '2147483646';
        video.controls = false;
        video.autoplay = true;
        video.loop = true;
    }

    function play(video) {
        var result = video.play();
        if (result && result.catch) {
            result.catch(function (e) {
                console.log('VideoPage play failed: ' + e);
            });
        }
    }

    function updateDebugBox(video) {
        if (!showDebug) {
            return;
        }
        if (!debugBox) {
            debugBox = document.createElement('div');
            debugBox.style.position = 'fixed';
            debugBox.style.left = '4px';
            debugBox.style.top = '4px';
            debugBox.style.padding = '4px';
            debugBox.style.zIndex = '2147483647';
            debugBox.style.background = 'rgba(0,0,0,0.6)';
            debugBox.style.color = 'white';
            debugBox.style.font = '12px monospace';
            debugBox.style.whiteSpace = 'pre';
            document.body.appendChild(debugBox);
        }
        debugBox.textContent = video ?
            'time ' + video.currentTime.toFixed(1) +
            ' paused ' + video.paused +
            ' ready ' + video.readyState +
            ' network ' + video.networkState +
            '\nstalled ' + stalledChecks +
            ' video reloads ' + videoReloads +
            ' page reloads ' + reloadCount :
            'no video, page reloads ' + reloadCount;
    }

    window.__onPlayVideo = function () {
        var video = findVideo();
        if (video) {
            fillWindow(video);
            play(video);
        }
    };

    window.__onReloadVideo = function () {
        var video = findVideo();
        if (video) {
            videoReloads++;
            checksSinceReload = 0;
            video.load();
            play(video);
        }
    };

    function check() {
        if (!videoTestActive) {
            return;
        }
        var video = findVideo();
        if (video) {
            fillWindow(video);
            if (video.paused && !video.ended) {
                play(video);
            }
            if (video.currentTime === lastTime) {
                stalledChecks++;
                checksSinceReload++;
            } else {
                stalledChecks = 0;
                checksSinceReload = 0;
            }
            lastTime = video.currentTime;
            if (stalledChecks >= pageReloadChecks) {
                videoTestActive = false;
                window.location.reload();
                return;
            }
            if (checksSinceReload >= STALL_RELOAD_CHECKS) {
                window.__onReloadVideo();
            }
        }
        updateDebugBox(video);
        setTimeout(check, CHECK_MS);
    }

    window.addEventListener('resize', function () {
        var video = findVideo();
        if (video && video.__nvStyled) {
            video.style.width = window.innerWidth + 'px';
            video.style.height = window.innerHeight + 'px';
        }
    });

    window.__onPlayVideo();
    check();
})();
