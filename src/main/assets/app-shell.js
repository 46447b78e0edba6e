// A slim bar whose back, refresh and print buttons ask the app, and refreshState messages that
// block pull-to-refresh while the user is in an inner scroller that is not at its top or a
// dialog is open (the app sees only the document's own scroll).
(function () {
  if (!window.__amarBridge || document.getElementById('amarShell')) return;
  var send = window.__amarBridge.send;
  var bar = document.createElement('div');
  bar.id = 'amarShell';
  [['back', 'পিছনে'], ['refresh', 'রিফ্রেশ'], ['print', 'প্রিন্ট']].forEach(function (item) {
    var button = document.createElement('button');
    button.type = 'button';
    button.textContent = item[1];
    button.addEventListener('click', function () { send({ type: 'appAction', action: item[0] }); });
    bar.appendChild(button);
  });
  document.body.insertBefore(bar, document.body.firstChild);
  var scroller = null;
  var last = null;
  function innerScroller(node) {
    for (; node && node !== document.body && node !== document.documentElement; node = node.parentElement) {
      if (/auto|scroll/.test(getComputedStyle(node).overflowY) && node.scrollHeight > node.clientHeight) return node;
    }
    return null;
  }
  function report() {
    var blocked = !!document.querySelector('dialog[open]') || !!(scroller && scroller.scrollTop > 0);
    if (blocked === last) return;
    last = blocked;
    send({ type: 'refreshState', blocked: blocked });
  }
  document.addEventListener('touchstart', function (event) {
    scroller = innerScroller(event.target);
    report();
  }, true);
  document.addEventListener('scroll', report, true);
  new MutationObserver(report).observe(document.documentElement,
    { subtree: true, attributes: true, attributeFilter: ['open'] });
  report();
})();
