// Answers the app's unsaved-work and back questions for the main view. A form holds unsaved work
// from the user's first change to one of its fields until it is submitted.
(function () {
  if (window.__amarHasUnsavedChanges) return;
  var dirty = [];
  function mark(event) {
    var form = event.target.form;
    if (event.isTrusted && form && dirty.indexOf(form) < 0) dirty.push(form);
  }
  document.addEventListener('input', mark, true);
  document.addEventListener('change', mark, true);
  document.addEventListener('submit', function (event) {
    dirty = dirty.filter(function (form) { return form !== event.target; });
  }, true);
  window.__amarHasUnsavedChanges = function () { return dirty.length > 0; };
  // Back first closes an open details menu; false lets the app go back.
  window.__amarEmeraldBack = function () {
    var menu = document.querySelector('details[open]');
    if (!menu) return false;
    menu.open = false;
    return true;
  };
})();
