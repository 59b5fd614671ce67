/*
 * The SDK's MRAID script, served by CustomWebViewClient for https://mobile-sdk.example/...mraid.js.
 * The creative's calls go to the native bridge (window.mraid_bridge); the native side calls back
 * through the functions below by javascript: URLs (setState, fireEvent, exposureChange, ...).
 */
(function () {
  var bridge = function () { return window.mraid_bridge; };
  var listeners = {};
  var state = 'loading', viewable = false;
  var expandProperties = { width: -1, height: -1, useCustomClose: false, isModal: true };
  var resizeProperties = null, orientationProperties = { allowOrientationChange: true, forceOrientation: 'none' };
  var defaultPosition = { x: 0, y: 0, width: 0, height: 0 }, absoluteScreenSize = null;
  var appOrientation = null, placement = null, placementEffect = 'none';
  var str = function (v) { return v === undefined || v === null ? null : String(v); };
  var json = function (s) { try { return s ? JSON.parse(s) : null; } catch (e) { return null; } };

  function fire(name, args) {
    (listeners[name] || []).slice().forEach(function (l) {
      try { l.apply(null, args); } catch (e) { bridge() && bridge().logMessage('listener error: ' + e); }
    });
  }

  var mraid = window.mraid = {
    getVersion: function () { return '3.0'; },
    addEventListener: function (name, l) { (listeners[name] = listeners[name] || []).push(l); },
    removeEventListener: function (name, l) {
      if (!l) { delete listeners[name]; return; }
      listeners[name] = (listeners[name] || []).filter(function (x) { return x !== l; });
    },
    getState: function () { return state; },
    isViewable: function () { return viewable; },
    getPlacementType: function () {
      var t = window.visxEnv && window.visxEnv.creative && window.visxEnv.creative.placementType;
      return t ? String(t).toLowerCase() : 'inline';
    },
    // Features the bridge offers; the device checks (e.g. the storage permission) are made natively.
    supports: function (f) { return ['calendar', 'storePicture', 'inlineVideo', 'location'].indexOf(f) >= 0; },

    // Commands, forwarded to the bridge.
    open: function (url) { bridge().open(str(url)); },
    openInBrowser: function (url) { bridge().openInBrowser(str(url)); },
    openInAppView: function (url) { bridge().openInAppView(str(url)); },
    close: function () { bridge().close(); },
    unload: function () { bridge().unload(); },
    expand: function () { bridge().expand(); },
    resize: function () { bridge().resize(); },
    useCustomClose: function () { bridge().useCustomClose(); },
    playVideo: function (uri) { bridge().playVideo(str(uri)); },
    logMessage: function (s) { bridge().logMessage(str(s)); },
    storePicture: function (url, message, allow, deny) {
      if (message === undefined) bridge().storePicture(str(url));
      else bridge().storePicture(str(url), str(message), str(allow), str(deny));
    },
    createCalendarEvent: function (p) {
      p = p || {};
      bridge().createCalendarEvent(str(p.id), str(p.description), str(p.location), str(p.summary), str(p.start), str(p.end),
        str(p.status), str(p.transparency), p.recurrence ? JSON.stringify(p.recurrence) : null, str(p.reminder));
    },
    getExpandProperties: function () { return expandProperties; },
    setExpandProperties: function (p) {
      for (var k in p) expandProperties[k] = p[k];
      bridge().setExpandProperties(str(expandProperties.width), str(expandProperties.height), str(expandProperties.useCustomClose));
    },
    getResizeProperties: function () { return resizeProperties; },
    setResizeProperties: function (p) {
      resizeProperties = p;
      bridge().setResizeProperties(str(p.width), str(p.height), str(p.customClosePosition), str(p.offsetX), str(p.offsetY), str(p.allowOffscreen));
    },
    getOrientationProperties: function () { return orientationProperties; },
    setOrientationProperties: function (p) {
      for (var k in p) orientationProperties[k] = p[k];
      bridge().setOrientationProperties(str(orientationProperties.allowOrientationChange), str(orientationProperties.forceOrientation));
    },
    setCloseButtonPosition: function (pos) { bridge().setCloseButtonPosition(str(pos)); },
    setExitApplicationAlertData: function (active, title, text, cancel, ok) {
      bridge().setExitApplicationAlertData(str(active), str(title), str(text), str(cancel), str(ok));
    },
    setLandingPageURLs: function (urls) { bridge().setLandingPageURLs([].concat(urls).join('|')); },

    // Queries, answered by the bridge.
    getCurrentPosition: function () { return json(bridge().getCurrentPosition()); },
    getDefaultPosition: function () { return defaultPosition; },
    getMaxSize: function () { return json(bridge().getMaxSize()); },
    getScreenSize: function () { return json(bridge().getScreenSize()); },
    getCurrentAppOrientation: function () { return appOrientation || json(bridge().getCurrentAppOrientation()); },
    getLocation: function () { var l = bridge().getLocation(); return l === '-1' ? -1 : json(l); },
    // The native side calls this once the ad is ready; the bridge hands back what the page measured.
    getAbsoluteScreenSize: function () {
      if (!absoluteScreenSize) {
        absoluteScreenSize = json(bridge().getAbsoluteScreenSize(JSON.stringify({ width: screen.width, height: screen.height })));
      }
      return absoluteScreenSize;
    },
    getPlacementDimensions: function () { return placement; },
    getPlacementEffect: function () { return placementEffect; },

    // The SDK's own extensions (visx...), forwarded to the bridge.
    initAudioVolumeChangeEvent: function () { bridge().initAudioVolumeChange(); },
    visxEnableOnScrollEvent: function () { bridge().visxEnableOnScrollEvent(); },
    visxSetPlacementDimension: function (w, h, vw, vh) { bridge().visxSetPlacementDimension(str(w), str(h), str(vw), str(vh)); },
    visxSetPlacementEffect: function (e, w, h, vw, vh) { bridge().visxSetPlacementEffect(str(e), str(w), str(h), str(vw), str(vh)); },
    visxClosePlacement: function () { bridge().visxClosePlacement(); },
    visxClearPlacement: function () { bridge().visxClearPlacement(); },
    visxRefreshPlacement: function () { bridge().visxRefreshPlacement(); },
    visxVideoWasUnmuted: function () { bridge().visxVideoWasUnmuted(); },
    visxVideoWasMuted: function () { bridge().visxVideoWasMuted(); },
    visxVideoWasCanceled: function () { bridge().visxVideoWasCanceled(); },
    visxVideoFinished: function () { bridge().visxVideoFinished(); },
    visxOnAdViewable: function () { bridge().visxOnAdViewable(); },
    visxShowAdvertisementMessageAbove: function (label) { bridge().visxShowAdvertisementMessageAbove(str(label)); },
    visxShowAdvertisementMessageBelow: function (html) { bridge().visxShowAdvertisementMessageBelow(str(html)); },
    visxShowBrandedTakeoverSticky: function (html, w, h, animation, direction) { bridge().visxShowBrandedTakeoverSticky(str(html), str(w), str(h), str(animation), str(direction)); },
    visxHideBrandedTakeoverSticky: function (animation, direction) { bridge().visxHideBrandedTakeoverSticky(str(animation), str(direction)); },
    visxSetStickyProperties: function (threshold, w, h, position, mode) { bridge().visxSetStickyProperties(str(threshold), str(w), str(h), str(position), str(mode)); },
    visxToSticky: function () { bridge().visxToSticky(); },
    visxCloseSticky: function () { bridge().visxCloseSticky(); },

    // Called by the native side.
    setState: function (s) { if (s !== state) { state = s; fire('stateChange', [s]); } },
    fireEvent: function (name, data) {
      data = data || {};
      if (name === 'error' || name === 'warning') fire(name, [data.message, data.action]);
      else if (name === 'sizeChange') fire(name, [data.width, data.height]);
      else fire(name, [data]);
    },
    exposureChange: function (percent, rect, occlusion) {
      non_mraid.setViewable(percent > 0);
      fire('exposureChange', [percent, rect, occlusion]);
    },
    audioVolumeChange: function (volume) { fire('audioVolumeChange', [volume]); },
    setCurrentAppOrientation: function (orientation, locked) { appOrientation = { orientation: orientation, locked: locked === '1' }; },
    initPlacementDimensions: function (w, h, vw, vh) { placement = { width: w, height: h, viewportWidth: vw, viewportHeight: vh }; },
    initPlacementEffect: function (e) { placementEffect = e; fire('placementEffect', [e]); },
    visxOnScroll: function (total, visible, offset, delta) { fire('visxOnScroll', [total, visible, offset, delta]); }
  };

  var non_mraid = window.non_mraid = {
    setViewable: function (v) { if (v !== viewable) { viewable = v; fire('viewableChange', [v]); } },
    setDefaultPosition: function (s) { defaultPosition = json(s) || defaultPosition; }
  };
})();
