// The page half of the AmarNative bridge, injected first into every trusted page and popup. It
// posts JSON messages to the app, resolves each request with the credentialResult reply that
// echoes its id, sends window.print() and blob:/data: downloads to the app, and hands scanned
// codes to the page. A second injection into the same document does nothing.
(function () {
  if (window.__amarBridge || !window.AmarNative) return;
  var pending = {};
  var next = 1;
  function send(message) {
    AmarNative.postMessage(JSON.stringify(message));
  }
  function request(message) {
    return new Promise(function (resolve) {
      message.id = String(next++);
      pending[message.id] = resolve;
      send(message);
    });
  }
  AmarNative.addEventListener('message', function (event) {
    var reply;
    try { reply = JSON.parse(event.data); } catch (e) { return; }
    if (reply.type === 'credentialResult' && pending[reply.id]) {
      pending[reply.id](reply);
      delete pending[reply.id];
    }
  });
  window.print = function () { send({ type: 'print' }); };
  // The app fetches only trusted https URLs itself, so blob: and data: links are read here.
  document.addEventListener('click', function (event) {
    var link = event.target.closest && event.target.closest('a[download]');
    if (!link || !/^(blob|data):/.test(link.href)) return;
    event.preventDefault();
    fetch(link.href).then(function (response) { return response.blob(); }).then(function (blob) {
      var reader = new FileReader();
      reader.onload = function () {
        send({ type: 'download', base64: String(reader.result).split(',')[1] || '',
          name: link.getAttribute('download') || 'download', mime: blob.type });
      };
      reader.readAsDataURL(blob);
    });
  }, true);
  // The page hears a scanned code as an 'amarscan' event whose detail holds target and value.
  window.__amarApplyScan = function (target, value) {
    document.dispatchEvent(new CustomEvent('amarscan', { detail: { target: target, value: value } }));
  };
  window.__amarBridge = {
    send: send,
    request: request,
    scan: function (target) { send({ type: 'scan', target: target }); },
    printHtml: function (html) { send({ type: 'printHtml', html: html }); }
  };
})();
