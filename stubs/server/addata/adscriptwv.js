// Stand-in for the ad SDK's web-view script, which cannot be had: the ad server stand-in serves it
// in place of the page's //cdn.adserver.example/adscript.js. A page includes it as
// <script src="https://cdn.adserver.example/adscript.js" data-media="demo-media" data-slot="banner-slot" data-format="0">.
// It talks to the SDK through /_/_fivewv_/_<url-encoded JSON> requests that the SDK's
// WebViewRequestInterceptor answers, "_" being the message type: 1 the ad request and media ids,
// 3 load an ad from the cache, 4 an ad event (2 impression, 3 viewable impression, 11 click),
// 8 release. It shows the ad's first resource, served by the SDK from its cache.
(function () {
  var tag = document.currentScript;
  var slot = tag.getAttribute('data-slot'), format = +(tag.getAttribute('data-format') || 0);
  var loader = 'wv-' + slot + '-' + Date.now();
  function message(body) { return '/_/_fivewv_/_' + encodeURIComponent(JSON.stringify(body)); }
  function send(body) { return fetch(message(body)).then(function (r) { return r.json(); }); }
  function event(ad, type) {
    fetch(message({_: 4, t: type, sl: slot, af: format, ldr: loader, iid: ad.iid, v: 0, its: ad.its, pt: 0}));
  }
  send({_: 1}).then(function (env) {
    return env.webViewMediaIds.indexOf(tag.getAttribute('data-media')) < 0 ? {errorCode: 0}
        : send({_: 3, sl: slot, af: format, ldr: loader});
  }).then(function (ad) {
    if (ad.errorCode !== undefined) {
      return;
    }
    ad.its = Date.now();
    var link = document.createElement('a'), image = new Image();
    image.src = ad.rs[0].s.src;
    link.href = '#';
    link.onclick = function () { event(ad, 11); return false; };
    link.appendChild(image);
    tag.parentNode.insertBefore(link, tag);
    event(ad, 2);
    var timer = setInterval(function () {
      if (window.five__document_viewable) {
        clearInterval(timer);
        event(ad, 3);
      }
    }, 200);
    window.addEventListener('pagehide', function () { fetch(message({_: 8, iid: ad.iid})); });
  });
})();
